/*
 * Checks data against a Protobuf message definition that is supplied as a map of fields. Both
 * validate overloads first turn the schema into a Map, either by converting a JsonNode or by
 * parsing a JSON string, and then call doValidate. doValidate gets a descriptor from
 * ProtobufSchemaLoader, copies the data into a DynamicMessage builder through ProtobufConverter,
 * and then builds the message. Failures on that path reach the caller as
 * SchemaValidationException.
 */
package cn.rallara.schema.validator;

import cn.rallara.schema.exception.SchemaValidationException;
import cn.rallara.schema.validator.protobuf.ProtobufConverter;
import cn.rallara.schema.validator.protobuf.ProtobufSchemaLoader;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;

import java.util.Map;

/**
 * Protobuf模式验证器
 */
public class ProtobufSchemaValidator implements SchemaValidator {

    /**
     * One static mapper is used by every instance and call, and it is not reconfigured after it is
     * created.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 预处理Protobuf模式
     *
     * @param schemaData 模式数据
     * @return Protobuf描述符
     * @throws SchemaValidationException 预处理失败时抛出
     */
    private static Descriptors.Descriptor loadDescriptors(Map<String, Object> schemaData) throws SchemaValidationException {
        try {
            return ProtobufSchemaLoader.loadFromMap(schemaData);
        } catch (Exception e) {
            // This also re-wraps the SchemaValidationException that the loader throws itself, so
            // the final message carries both the loader's prefix and this one.
            throw new SchemaValidationException("Protobuf validation failed: " + e.getMessage(), e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void validate(JsonNode schema, Object data) throws SchemaValidationException {
        // A schema node that is not a JSON object makes convertValue throw
        // IllegalArgumentException here, outside any catch block.
        Map<String, Object> schemaMap = objectMapper.convertValue(schema, Map.class);
        doValidate(schemaMap, data);
    }

    /**
     * 将JSON字符串转换为Map
     * 此方法用于将输入的JSON字符串解析为Map类型，以便后续处理
     *
     * @param json 待转换的JSON字符串
     * @return 转换后的Map对象
     * @throws SchemaValidationException 当JSON处理过程中出现错误时抛出
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fromJsonToMap(String json) throws SchemaValidationException {
        try {
            return objectMapper.readValue(json, Map.class);
        } catch (JsonMappingException e) {
            throw new SchemaValidationException("Protobuf validation failed: " + e.getMessage(), e);
        } catch (JsonProcessingException e) {
            throw new SchemaValidationException("Protobuf validation failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void validate(String schemaJson, Object data) throws SchemaValidationException {
        Map<String, Object> schema = this.fromJsonToMap(schemaJson);
        doValidate(schema, data);
    }

    /**
     * 执行实际的Protobuf数据验证
     *
     * @param schema 模式数据
     * @param data   待验证的数据
     * @throws SchemaValidationException 数据不符合Protobuf模式时抛出
     */
    @SuppressWarnings("unchecked")
    private static void doValidate(Map<String, Object> schema, Object data) throws SchemaValidationException {
        Descriptors.Descriptor descriptor = loadDescriptors(schema);

        // The descriptor is loaded before this try block, so schema errors keep the wrapping from
        // loadDescriptors and do not pass through the catch below.
        try {
            // 使用 DynamicMessage 构建消息进行验证
            DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);

            // 将数据转换为 Map 并填充到消息构建器中
            Map<String, Object> dataMap = objectMapper.convertValue(data, Map.class);
            ProtobufConverter.fillBuilder(builder, dataMap);

            // 尝试构建消息，如果数据不符合schema会抛出异常
            builder.build();

        } catch (Exception e) {
            // Errors from converting the data, from ProtobufConverter and from build() get the
            // same prefix as schema errors, so callers can only tell them apart by the message or
            // the cause.
            throw new SchemaValidationException("Protobuf validation failed: " + e.getMessage(), e);
        }
    }
}
