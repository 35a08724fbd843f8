package cn.rallara.schema.validator;

import cn.rallara.schema.exception.SchemaValidationException;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 模式验证器接口
 */
public interface SchemaValidator {
    /**
     * 验证数据是否符合模式
     *
     * @param jsonSchema 模式定义
     * @param data       待验证的数据
     * @throws SchemaValidationException 验证失败时抛出异常
     */
    void validate(JsonNode jsonSchema, Object data) throws SchemaValidationException;

    /**
     * 验证数据是否符合模式
     *
     * @param jsonSchema 模式定义
     * @param data       待验证的数据
     * @throws SchemaValidationException 验证失败时抛出异常
     */
    void validate(String jsonSchema, Object data) throws SchemaValidationException;
}
