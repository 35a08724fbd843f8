/*
 * Infers a draft-07 schema from one JSON sample by walking the parsed tree recursively. Each node
 * kind maps to one schema type. Objects recurse into "properties" and arrays recurse into their
 * first element. A parse failure from the shared ObjectMapper leaves generateSchema as a checked
 * Exception.
 */
package cn.rallara.saasquatch.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * 根据 JSON 样例数据推断 JSON Schema（draft-07）
 */
public class JsonSchemaGenerator {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static JsonNode generateSchema(String jsonData) throws Exception {
        ObjectNode schema = mapper.createObjectNode();
        schema.put("$schema", "http://json-schema.org/draft-07/schema#");
        // $schema is put first and the inferred keys are merged after it, so $schema comes first
        // in the output.
        return schema.setAll(inferSchema(mapper.readTree(jsonData)));
    }

    private static ObjectNode inferSchema(JsonNode data) {
        ObjectNode schema = mapper.createObjectNode();
        if (data.isObject()) {
            schema.put("type", "object");
            ObjectNode properties = schema.putObject("properties");
            // Every key becomes a property and none is marked required; recursion depth follows
            // the nesting depth of the sample.
            data.fields().forEachRemaining(field -> properties.set(field.getKey(), inferSchema(field.getValue())));
        } else if (data.isArray()) {
            schema.put("type", "array");
            // The first element stands for all of them; an empty array gets no "items".
            if (!data.isEmpty()) {
                schema.set("items", inferSchema(data.get(0)));
            }
        } else if (data.isIntegralNumber()) {
            schema.put("type", "integer");
        } else if (data.isNumber()) {
            schema.put("type", "number");
        } else if (data.isTextual()) {
            schema.put("type", "string");
        } else if (data.isBoolean()) {
            schema.put("type", "boolean");
        } else {
            schema.put("type", "null");
        }
        return schema;
    }
}
