/*
 * Copies a map of Jackson-read values into a DynamicMessage builder, one entry at a time. Each
 * entry is looked up by name on the builder's descriptor, converted to the Java type that setField
 * expects, and then set. The first unknown name or mismatched value throws
 * IllegalArgumentException and stops the loop, and fields set before it stay on the builder.
 */
package cn.rallara.schema.validator.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;

import java.util.Map;

/**
 * 将 Jackson 读出的数据 Map 填充到 Protobuf 消息构建器中
 */
public class ProtobufConverter {

    /**
     * 按字段名设置每个值，并转换为字段描述符要求的 Java 类型
     *
     * @throws IllegalArgumentException 字段不存在或值与字段类型不符时抛出
     */
    public static void fillBuilder(DynamicMessage.Builder builder, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Descriptors.FieldDescriptor field = builder.getDescriptorForType().findFieldByName(entry.getKey());
            if (field == null) {
                throw new IllegalArgumentException("Unknown field: " + entry.getKey());
            }
            builder.setField(field, convertValue(field, entry.getValue()));
        }
    }

    private static Object convertValue(Descriptors.FieldDescriptor field, Object value) {
        // INT takes only Integer. LONG widens Integer too, so 7 becomes 7L. FLOAT and DOUBLE take
        // any Number, so 19 becomes 19.0. Other Java types, such as enum, bytes and message, fall
        // to default and are rejected.
        Object converted = switch (field.getJavaType()) {
            case INT -> value instanceof Integer ? value : null;
            case LONG -> value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : null;
            case FLOAT -> value instanceof Number ? ((Number) value).floatValue() : null;
            case DOUBLE -> value instanceof Number ? ((Number) value).doubleValue() : null;
            case BOOLEAN -> value instanceof Boolean ? value : null;
            case STRING -> value instanceof String ? value : null;
            default -> null;
        };
        // A null value fails every instanceof check, so it is rejected here with the field name in
        // the message.
        if (converted == null) {
            throw new IllegalArgumentException("Field '" + field.getName() + "' cannot take value: " + value);
        }
        return converted;
    }
}
