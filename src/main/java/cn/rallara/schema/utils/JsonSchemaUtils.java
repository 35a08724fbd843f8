/*
 * Static front for schema generation, mock data and validation, backed by shared instances held in
 * static fields. Generation and mock failures are logged and rethrown as RuntimeException with the
 * cause attached. Validation failures surface as SchemaValidationException: ones already of that
 * type pass through unchanged, and any other exception is wrapped with its cause.
 */
package cn.rallara.schema.utils;

import cn.rallara.saasquatch.schema.JsonSchemaGenerator;
import cn.rallara.schema.core.JsonSchemaMocker;
import cn.rallara.schema.exception.SchemaValidationException;
import cn.rallara.schema.validator.SchemaType;
import cn.rallara.schema.validator.SchemaValidatorFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

/**
 * JSON Schema 的生成、mock 数据生成与数据校验工具
 */
@Slf4j
public class JsonSchemaUtils {
    /**
     * Throwing here keeps the class uninstantiable even when the constructor is reached through
     * reflection.
     */
    private JsonSchemaUtils() {
        throw new AssertionError("No JsonSchemaUtils instances for you!");
    }

    private static final JsonSchemaGenerator schemaGenerator = new JsonSchemaGenerator();
    private static final JsonSchemaMocker schemaMocker = new JsonSchemaMocker();
    private static final SchemaValidatorFactory schemaFactory = new SchemaValidatorFactory();
    public static JsonNode generateSchema(String jsonData) {
        try {
            return JsonSchemaGenerator.generateSchema(jsonData);
        } catch (Exception e) {
            log.error("Failed to generate schema from JSON data", e);
            throw new RuntimeException("Schema generation failed", e);
        }
    }

    public static String generateSchemaFromClass(Class<?> clazz) {
        try {
            return SchemaGenerationUtils.getSchemaJson(clazz);
        } catch (Exception e) {
            log.error("Failed to generate schema from class: " + clazz.getName(), e);
            throw new RuntimeException("Schema generation failed", e);
        }
    }

    public static JsonNode generateMockData(JsonNode schema) {
        try {
            return schemaMocker.generateMockData(schema);
        } catch (Exception e) {
            log.error("Failed to generate mock data from schema", e);
            throw new RuntimeException("Mock data generation failed", e);
        }
    }

    /**
     * Data goes through convertToJsonNode first, so only a String of JSON text or a JsonNode is
     * accepted; any other type, and unparsable text, ends up wrapped as a validation failure.
     */
    public static void validateData(SchemaType type,String schemaStr, Object data)
            throws SchemaValidationException {
        try {
            JsonNode jsonNode = convertToJsonNode(data);
            schemaFactory.validate(type, schemaStr, jsonNode);
        } catch (SchemaValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new SchemaValidationException("Validation against JSON Schema failed", e);
        }
    }

    /**
     * Unlike the string-schema overload, the data is handed to the factory unconverted, leaving
     * its handling to the factory.
     */
    public static void validateData(SchemaType type, JsonNode schema, Object data) throws SchemaValidationException {
        try {
            schemaFactory.validate(type, schema, data);
        } catch (SchemaValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new SchemaValidationException("Validation against JSON Schema failed", e);
        }
    }

    // Helper method to convert a JSON string or JsonNode to JsonNode
    private static JsonNode convertToJsonNode(Object data) throws Exception {
        // A new ObjectMapper is built on every String call; a null value matches neither branch
        // and raises IllegalArgumentException.
        if (data instanceof String) {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readTree((String) data);
        } else if (data instanceof JsonNode) {
            return (JsonNode) data;
        } else {
            throw new IllegalArgumentException("Unsupported data type for JSON Schema validation");
        }
    }
}
