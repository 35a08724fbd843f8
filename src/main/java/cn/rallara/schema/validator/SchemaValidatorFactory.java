package cn.rallara.schema.validator;

import cn.rallara.schema.exception.SchemaValidationException;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模式验证器工厂
 */
public class SchemaValidatorFactory {
    /**
     * Both maps are filled once in the constructor and only read afterwards, so concurrent lookups
     * need no extra locking.
     */
    private final Map<SchemaType, SchemaValidator> schemaValidatorMap = new ConcurrentHashMap<>();
    private final Map<SchemaType, SchemaValidator> enhancedSchemaValidatorMap = new ConcurrentHashMap<>();
    /**
     * This flag only picks the map for plain validate. The WithTypeCoercion methods always use the
     * enhanced map.
     */
    private final boolean useEnhancedValidator;

    /**
     * 构造函数 - 默认创建非增强验证器
     */
    public SchemaValidatorFactory() {
        this(false);
    }

    /**
     * 构造函数
     *
     * @param useEnhancedValidator 是否启用类型转换增强功能
     */
    public SchemaValidatorFactory(boolean useEnhancedValidator) {
        this.useEnhancedValidator = useEnhancedValidator;
        initializeValidators();
    }

    private void initializeValidators() {
        // 初始化标准验证器
        schemaValidatorMap.put(SchemaType.JSON, new JsonSchemaValidator());
        schemaValidatorMap.put(SchemaType.PROTOBUF, new ProtobufSchemaValidator());

        // 初始化增强版验证器
        enhancedSchemaValidatorMap.put(SchemaType.JSON, new JsonSchemaValidatorEnhanced());
        // Protobuf暂时不支持类型转换增强，使用默认的
        enhancedSchemaValidatorMap.put(SchemaType.PROTOBUF, new ProtobufSchemaValidator());
    }

    /**
     * 验证模式定义是否有效
     *
     * @param type       模式类型
     * @param jsonSchema 模式定义
     * @param data       待验证的数据
     * @throws SchemaValidationException 验证失败时抛出异常
     */
    public void validate(SchemaType type, JsonNode jsonSchema, Object data) throws SchemaValidationException {
        // A null type makes ConcurrentHashMap.get throw NullPointerException.
        SchemaValidator validator = getValidator(type);
        validator.validate(jsonSchema, data);
    }

    /**
     * 验证模式定义是否有效
     *
     * @param type       模式类型
     * @param jsonSchema 模式定义（字符串形式）
     * @param data       待验证的数据
     * @throws SchemaValidationException 验证失败时抛出异常
     */
    public void validate(SchemaType type, String jsonSchema, Object data) throws SchemaValidationException {
        SchemaValidator validator = getValidator(type);
        validator.validate(jsonSchema, data);
    }

    /**
     * 验证模式定义是否有效（使用增强的类型转换功能）
     *
     * @param type       模式类型
     * @param jsonSchema 模式定义
     * @param data       待验证的数据
     * @throws SchemaValidationException 验证失败时抛出异常
     */
    public void validateWithTypeCoercion(SchemaType type, JsonNode jsonSchema, Object data) throws SchemaValidationException {
        SchemaValidator validator = getEnhancedValidator(type);
        validator.validate(jsonSchema, data);
    }

    /**
     * 验证模式定义是否有效（使用增强的类型转换功能）
     *
     * @param type       模式类型
     * @param jsonSchema 模式定义（字符串形式）
     * @param data       待验证的数据
     * @throws SchemaValidationException 验证失败时抛出异常
     */
    public void validateWithTypeCoercion(SchemaType type, String jsonSchema, Object data) throws SchemaValidationException {
        SchemaValidator validator = getEnhancedValidator(type);
        validator.validate(jsonSchema, data);
    }

    /**
     * 验证模式定义是否有效（使用严格的类型转换功能）
     *
     * @param type       模式类型
     * @param jsonSchema 模式定义
     * @param data       待验证的数据
     * @throws SchemaValidationException 验证失败时抛出异常
     */
    public void validateWithStrictTypeCoercion(SchemaType type, JsonNode jsonSchema, Object data) throws SchemaValidationException {
        // A new validator is created on each call, not taken from the maps.
        SchemaValidator validator = createStrictEnhancedValidator(type);
        validator.validate(jsonSchema, data);
    }

    /**
     * 验证模式定义是否有效（使用严格的类型转换功能）
     *
     * @param type       模式类型
     * @param jsonSchema 模式定义（字符串形式）
     * @param data       待验证的数据
     * @throws SchemaValidationException 验证失败时抛出异常
     */
    public void validateWithStrictTypeCoercion(SchemaType type, String jsonSchema, Object data) throws SchemaValidationException {
        SchemaValidator validator = createStrictEnhancedValidator(type);
        validator.validate(jsonSchema, data);
    }

    private SchemaValidator getValidator(SchemaType type) {
        // 根据配置决定使用哪个验证器
        if (this.useEnhancedValidator) {
            return enhancedSchemaValidatorMap.get(type);
        } else {
            return schemaValidatorMap.get(type);
        }
    }

    private SchemaValidator getEnhancedValidator(SchemaType type) {
        // 返回增强版验证器
        return enhancedSchemaValidatorMap.get(type);
    }

    /**
     * A null type makes the switch throw NullPointerException.
     */
    private SchemaValidator createStrictEnhancedValidator(SchemaType type) {
        // 创建严格的增强版验证器
        switch (type) {
            case JSON:
                return new JsonSchemaValidatorEnhanced(true, true);
            case PROTOBUF:
                // Protobuf暂时不支持严格模式，返回普通验证器
                return schemaValidatorMap.get(type);
            default:
                // A type with no map entry yields null here.
                return schemaValidatorMap.get(type);
        }
    }
}
