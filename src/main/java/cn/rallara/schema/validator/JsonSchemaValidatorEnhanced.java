/*
 * Validates data against a JSON Schema like the basic validator, but can first rewrite string
 * values into the integers, numbers or booleans the schema asks for. When coercion is on, validate
 * walks the data alongside the schema's properties and items through the coercion methods. That
 * walk builds new object and array nodes while reusing untouched child nodes, and the networknt
 * schema then checks this coerced tree, not the original. The strict flag decides whether a string
 * that cannot be converted aborts with an exception or is kept for the schema to judge.
 */
package cn.rallara.schema.validator;

import cn.rallara.schema.exception.SchemaValidationException;
import cn.rallara.schema.utils.SchemaValidationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 增强版JSON Schema验证器，支持字符串到数字、布尔值的自动类型转换
 */
public class JsonSchemaValidatorEnhanced implements SchemaValidator {

    private static final ObjectMapper objectMapper = new ObjectMapper();
    static final String SCHEMA_NAME = "$schema";
    
    // 类型转换配置
    private final boolean enableTypeCoercion;
    /**
     * When true, a failed string conversion throws an exception naming the field; when false, the
     * original string is kept and passed on to validation.
     */
    private final boolean strictNumberConversion;
    
    // 构造函数 - 默认启用类型转换
    public JsonSchemaValidatorEnhanced() {
        this(true, false); // 默认启用自动转换，宽松模式
    }
    
    // 构造函数 - 可配置
    public JsonSchemaValidatorEnhanced(boolean enableTypeCoercion, boolean strictNumberConversion) {
        this.enableTypeCoercion = enableTypeCoercion;
        this.strictNumberConversion = strictNumberConversion;
    }

    /**
     * Same rule as the basic validator: $schema must be present and name a supported draft.
     */
    private static SpecVersion.VersionFlag parseVersion(JsonNode jsonNode) throws SchemaValidationException {
        if (jsonNode.hasNonNull(SCHEMA_NAME)) {
            return SchemaValidationUtils.getVersionFlagFromUri(jsonNode.get(SCHEMA_NAME).asText());
        }
        throw new SchemaValidationException("Invalid JSON Schema, missing: " + SCHEMA_NAME);
    }

    private JsonSchema getJsonSchema(JsonNode schemaNode) throws SchemaValidationException {
        SpecVersion.VersionFlag version = parseVersion(schemaNode);
        JsonSchemaFactory schemaFactory = JsonSchemaFactory.getInstance(version);
        return schemaFactory.getSchema(schemaNode);
    }

    @Override
    public void validate(JsonNode schemaNode, Object data) throws SchemaValidationException {
        JsonNode dataNode = convertJsonNode(data);
        
        // 如果启用类型转换，先进行类型转换
        if (enableTypeCoercion) {
            // Coercion runs before the schema is compiled, so a strict conversion error is thrown
            // ahead of any missing or unsupported $schema error.
            dataNode = performTypeCoercion(schemaNode, dataNode);
        }
        
        Set<ValidationMessage> validationResult = getJsonSchema(schemaNode).validate(dataNode);
        List<String> messages = validationResult.stream()
                .map(ValidationMessage::getMessage)
                .collect(Collectors.toList());
        if (!messages.isEmpty()) {
            throw new SchemaValidationException("JSON validation failed: " + Arrays.toString(messages.toArray()))
                    .append(messages);
        }
    }

    /**
     * A String is read as JSON text, as in the basic validator, so a bare word fails to parse.
     */
    private JsonNode convertJsonNode(Object data) throws SchemaValidationException {
        if (data instanceof String) {
            try {
                return objectMapper.readTree((String) data);
            } catch (Exception e) {
                throw new SchemaValidationException("JSON validation failed: " + e.getMessage());
            }
        }
        return objectMapper.valueToTree(data);
    }

    @Override
    public void validate(String schemaJson, Object data) throws SchemaValidationException {
        validate(convertJsonNode(schemaJson), data);
    }
    
    /**
     * 执行类型转换，将字符串格式的数字、布尔值转换为正确的类型
     */
    private JsonNode performTypeCoercion(JsonNode schemaNode, JsonNode dataNode) throws SchemaValidationException {
        // Only objects and arrays are walked; a top-level scalar such as the text "5" is returned
        // unchanged even under an integer schema, because the root schema's type is never
        // consulted here.
        if (dataNode.isObject()) {
            return performObjectTypeCoercion(schemaNode, (ObjectNode) dataNode);
        }
        if (dataNode.isArray()) {
            return performArrayTypeCoercion(schemaNode, (ArrayNode) dataNode);
        }
        return dataNode;
    }
    
    /**
     * 对象类型转换（包括嵌套对象）
     */
    private ObjectNode performObjectTypeCoercion(JsonNode schemaNode, ObjectNode dataNode) throws SchemaValidationException {
        // Keys are copied in the data's own order, and fields the schema defines but the data
        // lacks are not added.
        ObjectNode result = objectMapper.createObjectNode();
        JsonNode properties = schemaNode.get("properties");
        
        if (properties == null || !properties.isObject()) {
            return dataNode; // 没有属性定义，直接返回
        }
        
        // 遍历数据中的字段
        Iterator<Map.Entry<String, JsonNode>> fields = dataNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String fieldName = field.getKey();
            JsonNode fieldValue = field.getValue();
            
            JsonNode fieldSchema = properties.get(fieldName);
            if (fieldSchema != null) {
                JsonNode convertedValue = convertFieldValue(fieldSchema, fieldValue, fieldName);
                result.set(fieldName, convertedValue);
            } else {
                // 字段在Schema中没有定义，保持原值
                result.set(fieldName, fieldValue);
            }
        }
        
        return result;
    }
    
    /**
     * 数组类型转换
     */
    private ArrayNode performArrayTypeCoercion(JsonNode schemaNode, ArrayNode dataNode) throws SchemaValidationException {
        // Every element is matched against the one items schema; scalars go through
        // convertFieldValue with the name array_item, which only appears in strict-mode error
        // text.
        ArrayNode result = objectMapper.createArrayNode();
        JsonNode itemsSchema = schemaNode.get("items");
        
        if (itemsSchema == null) {
            return dataNode; // 没有items定义，直接返回
        }
        
        for (JsonNode item : dataNode) {
            if (item.isObject() || item.isArray()) {
                // 嵌套的对象或数组需要递归处理
                result.add(performTypeCoercion(itemsSchema, item));
            } else {
                JsonNode convertedItem = convertFieldValue(itemsSchema, item, "array_item");
                result.add(convertedItem);
            }
        }
        
        return result;
    }
    
    /**
     * 转换单个字段值
     */
    private JsonNode convertFieldValue(JsonNode fieldSchema, JsonNode fieldValue, String fieldName) throws SchemaValidationException {
        if (fieldValue.isNull()) {
            return fieldValue; // null值不需要转换
        }
        
        JsonNode typeNode = fieldSchema.get("type");
        if (typeNode == null) {
            return fieldValue; // 没有类型定义，保持原值
        }
        
        // The type is read with asText, so a union such as ["integer","null"] gives empty text and
        // the value passes through unconverted.
        String expectedType = typeNode.asText();
        
        // 处理嵌套对象
        if ("object".equals(expectedType) && fieldValue.isObject()) {
            return performObjectTypeCoercion(fieldSchema, (ObjectNode) fieldValue);
        }
        
        // 处理嵌套数组
        if ("array".equals(expectedType) && fieldValue.isArray()) {
            return performArrayTypeCoercion(fieldSchema, (ArrayNode) fieldValue);
        }
        
        // 处理基础类型转换
        if (fieldValue.isTextual()) {
            String stringValue = fieldValue.asText();
            
            try {
                switch (expectedType) {
                    case "integer":
                        // For example "42" under integer becomes IntNode 42, and " 3.5 " under
                        // number becomes DoubleNode 3.5.
                        return new IntNode(parseInteger(stringValue));
                    case "number":
                        return new DoubleNode(parseDouble(stringValue));
                    case "boolean":
                        return BooleanNode.valueOf(parseBoolean(stringValue));
                    default:
                        // string类型或其他类型，保持原值
                        return fieldValue;
                }
            } catch (NumberFormatException e) {
                // parseBoolean also throws NumberFormatException, so strict mode rejects a string
                // like yes for a boolean field as well as bad numbers; a value beyond int such as
                // 3000000000 also counts as unconvertible.
                if (strictNumberConversion) {
                    throw new SchemaValidationException(
                        String.format("Field '%s' cannot be converted from string '%s' to %s", 
                            fieldName, stringValue, expectedType));
                } else {
                    // 宽松模式：转换失败时保持原值
                    return fieldValue;
                }
            }
        }
        
        // Non-text values, such as a number where the schema expects a string, are returned as
        // they are.
        return fieldValue;
    }
    
    /**
     * 解析字符串为整数
     */
    private int parseInteger(String value) throws NumberFormatException {
        // Input is trimmed, so " 42 " gives 42. A value with a dot is parsed as a double first:
        // "1.0" becomes 1 and "1.5e1" becomes 15, while "1.5" is refused. Exponent forms without a
        // dot, like "1e3", reach Integer.parseInt and fail.
        if (value == null || value.trim().isEmpty()) {
            throw new NumberFormatException("Empty string cannot be converted to integer");
        }
        
        String trimmed = value.trim();
        
        // 支持小数部分为零的写法（如1.0）
        if (trimmed.contains(".")) {
            double doubleVal = Double.parseDouble(trimmed);
            if (doubleVal == Math.floor(doubleVal)) {
                // Passing through a long and its text lets Integer.parseInt reject whole values
                // outside the int range, such as 1.0e10, with NumberFormatException.
                return Integer.parseInt(String.valueOf((long) doubleVal));
            } else {
                throw new NumberFormatException("String with decimal part cannot be converted to integer: " + value);
            }
        }
        
        return Integer.parseInt(trimmed);
    }
    
    /**
     * 解析字符串为浮点数
     */
    private double parseDouble(String value) throws NumberFormatException {
        if (value == null || value.trim().isEmpty()) {
            throw new NumberFormatException("Empty string cannot be converted to number");
        }
        
        // After trimming, Double.parseDouble also accepts exponent forms, so "1e3" gives 1000.0.
        return Double.parseDouble(value.trim());
    }
    
    /**
     * 解析字符串为布尔值
     */
    private boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        
        // Matching is trimmed and case-insensitive, so " TRUE " gives true; any other text throws
        // NumberFormatException, which convertFieldValue handles like a failed number.
        String trimmed = value.trim().toLowerCase();
        if (trimmed.equals("true") || trimmed.equals("false")) {
            return Boolean.parseBoolean(trimmed);
        }
        
        throw new NumberFormatException("String with invalid boolean value: " + value);
    }
}
