/*
 * Builds one proto3 message descriptor at runtime from a map. The optional key messageName names
 * the message, and the key fields maps each field name to properties such as type and required.
 * Fields are numbered 1, 2, 3 and so on in the order the fields map is iterated, and each field
 * gets a scalar type from setFieldType. The file is then compiled with no dependencies, and the
 * message is looked up by its name. Any error is logged and rethrown as SchemaValidationException.
 */
package cn.rallara.schema.validator.protobuf;

import cn.rallara.schema.exception.SchemaValidationException;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Protobuf模式加载器，从Map加载Protobuf定义
 */
@Slf4j
public class ProtobufSchemaLoader {

    /**
     * 从Map中加载Protobuf模式定义
     *
     * @param schemaData Protobuf模式数据，包含字段定义等信息
     * @return 描述消息结构的Descriptor对象
     * @throws Exception 当加载或解析Protobuf模式失败时抛出异常
     */
    public static Descriptors.Descriptor loadFromMap(Map<String, Object> schemaData) throws Exception {
        try {
            // 构建 FileDescriptorProto
            DescriptorProtos.FileDescriptorProto.Builder fileBuilder =
                    DescriptorProtos.FileDescriptorProto.newBuilder();
            // Each call builds its own FileDescriptor with no dependencies, so reusing this file
            // name across calls causes no clash.
            fileBuilder.setName("dynamic.proto");
            fileBuilder.setSyntax("proto3");

            // 获取消息名称
            DescriptorProtos.DescriptorProto.Builder messageBuilder =
                    DescriptorProtos.DescriptorProto.newBuilder();
            // The default applies only when the key is absent. A key present with a null value
            // passes null to setName, and a value that is not a String fails the cast; both errors
            // end in the catch below.
            messageBuilder.setName((String) schemaData.getOrDefault("messageName", "DynamicMessage"));

            // 添加字段定义
            if (schemaData.containsKey("fields")) {
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> fields = (Map<String, Map<String, Object>>) schemaData.get("fields");

                // Numbers follow the iteration order of the map. For a map that Jackson produces,
                // that is the JSON key order: {"id":…, "name":…} gives id=1 and name=2, so
                // reordering the keys renumbers the fields.
                int fieldNumber = 1;
                for (Map.Entry<String, Map<String, Object>> field : fields.entrySet()) {
                    String fieldName = field.getKey();
                    Map<String, Object> fieldProps = field.getValue();

                    DescriptorProtos.FieldDescriptorProto.Builder fieldBuilder =
                            DescriptorProtos.FieldDescriptorProto.newBuilder()
                                    .setName(fieldName)
                                    .setNumber(fieldNumber++);

                    // 设置字段是否为必填
                    boolean isRequired = Boolean.TRUE.equals(fieldProps.get("required"));
                    // Only an actual Boolean true makes the field required. The string "true", a
                    // missing key or any other value leaves it optional.
                    fieldBuilder.setLabel(isRequired ?
                            DescriptorProtos.FieldDescriptorProto.Label.LABEL_REQUIRED :
                            DescriptorProtos.FieldDescriptorProto.Label.LABEL_OPTIONAL);

                    // 设置字段类型
                    String type = (String) fieldProps.get("type");
                    // A missing type key passes null here, and the call to toLowerCase then throws
                    // NullPointerException, which is caught below.
                    setFieldType(fieldBuilder, type);

                    messageBuilder.addField(fieldBuilder.build());
                }
            }

            fileBuilder.addMessageType(messageBuilder.build());

            // 构建 FileDescriptor
            DescriptorProtos.FileDescriptorProto fileProto = fileBuilder.build();
            // An empty dependency array is enough because setFieldType only ever sets scalar
            // types, so nothing refers to another file.
            Descriptors.FileDescriptor fileDescriptor =
                    Descriptors.FileDescriptor.buildFrom(fileProto, new Descriptors.FileDescriptor[0]);

            // No package is set on the file, so the plain message name given above is enough to
            // find the type.
            return fileDescriptor.findMessageTypeByName(messageBuilder.getName());
        } catch (Exception e) {
            // IllegalArgumentException from setFieldType and errors from descriptor validation
            // also arrive here and leave as SchemaValidationException.
            log.error("Failed to load Protobuf schema from map", e);
            throw new SchemaValidationException("Failed to load Protobuf schema: " + e.getMessage(), e);
        }
    }

    /**
     * 设置Protobuf字段类型
     * 根据字符串类型描述，为Proto字段构建器设置相应的类型枚举值
     *
     * @param fieldBuilder FieldDescriptorProto.Builder 用于构建Proto字段描述的对象
     * @param type         待设置的字段类型描述，如"int32"、"string"等
     * @throws IllegalArgumentException 当提供了不支持的字段类型时抛出异常
     */
    private static void setFieldType(DescriptorProtos.FieldDescriptorProto.Builder fieldBuilder, String type) {
        // Lowercasing lets "INT32", "Int32" and "int32" all match.
        switch (type.toLowerCase()) {
            case "int32":
                fieldBuilder.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT32);
                break;
            case "int64":
                fieldBuilder.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT64);
                break;
            case "float":
                fieldBuilder.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_FLOAT);
                break;
            case "double":
                fieldBuilder.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_DOUBLE);
                break;
            case "bool":
            // Both spellings map to the same boolean type.
            case "boolean":
                fieldBuilder.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_BOOL);
                break;
            case "string":
                fieldBuilder.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_STRING);
                break;
            default:
                // Any other name, for example "bytes" or "uint32", is rejected, and this aborts
                // the whole schema load.
                throw new IllegalArgumentException("Unsupported field type: " + type);
        }
    }
}
