/*
 * Checks data against a JSON Schema with the networknt library, choosing the draft from the
 * schema's $schema URI. Both validate overloads turn their inputs into JsonNode through
 * convertJsonNode. The schema is then compiled anew on every call. When any check fails, a
 * SchemaValidationException is thrown carrying every reported message, both joined in its text and
 * as a list.
 */
package cn.rallara.schema.validator;

import cn.rallara.schema.exception.SchemaValidationException;
import cn.rallara.schema.utils.SchemaValidationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 基于 JSON Schema 的数据校验器，版本由 $schema 字段决定
 */
public class JsonSchemaValidator implements SchemaValidator {

    private static final ObjectMapper objectMapper = new ObjectMapper();
    static final String SCHEMA_NAME = "$schema";

    /**
     * A missing or null $schema, or a URI that SchemaValidationUtils does not recognise, stops
     * validation before any data is checked.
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
        Set<ValidationMessage> validationResult = getJsonSchema(schemaNode).validate(dataNode);
        List<String> messages = validationResult.stream().map(result -> result.getMessage()).collect(Collectors.toList());
        if (messages.size() > 0) {
            throw new SchemaValidationException("JSON validation failed: " + Arrays.toString(messages.toArray()))
                    .append(messages);
        }
    }

    /**
     * A String is always read as JSON text, so the bare word abc fails to parse instead of being
     * checked as a string value; other objects such as Maps are converted by Jackson's
     * valueToTree.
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

    /**
     * The schema text goes through the same converter, so malformed schema JSON is also reported
     * as a JSON validation failure.
     */
    @Override
    public void validate(String schemaJson, Object data) throws SchemaValidationException {
        validate(convertJsonNode(schemaJson), data);
    }

}
