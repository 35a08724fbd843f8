/*
 * Runs one pass through the public utilities and prints each result. main infers a schema from a
 * sample and prints mock data for it, then passes the schema's JSON text to check. check prints
 * "valid", or prints the exception message when a SchemaValidationException is thrown; any other
 * exception escapes main.
 */
import cn.rallara.schema.exception.SchemaValidationException;
import cn.rallara.schema.utils.JsonSchemaUtils;
import cn.rallara.schema.validator.SchemaType;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Infers a schema from a sample, makes mock data from it, validates data against it and against a
 * Protobuf map schema, printing each result.
 */
public class Example {
    public static void main(String[] args) {
        JsonNode schema = JsonSchemaUtils.generateSchema("{\"name\":\"Ada\",\"age\":36,\"tags\":[\"math\"]}");
        System.out.println("Inferred schema: " + schema);
        System.out.println("Mock data: " + JsonSchemaUtils.generateMockData(schema));
        check("Good datum", SchemaType.JSON, schema.toString(), "{\"name\":\"Alan\",\"age\":41,\"tags\":[]}");
        // The sample's age 36 makes age an integer in the inferred schema, so the string "forty"
        // is expected to fail.
        check("Bad datum", SchemaType.JSON, schema.toString(), "{\"name\":\"Alan\",\"age\":\"forty\"}");
        String protobufSchema = "{\"messageName\":\"User\",\"fields\":{\"id\":{\"type\":\"int64\",\"required\":true},"
                + "\"name\":{\"type\":\"string\"}}}";
        check("Protobuf datum", SchemaType.PROTOBUF, protobufSchema, "{\"id\":7,\"name\":\"x\"}");
        // id is marked required in the Protobuf map schema, so leaving it out is expected to fail.
        check("Protobuf datum without id", SchemaType.PROTOBUF, protobufSchema, "{\"name\":\"x\"}");
    }

    private static void check(String label, SchemaType type, String schema, String data) {
        try {
            JsonSchemaUtils.validateData(type, schema, data);
            System.out.println(label + ": valid");
        } catch (SchemaValidationException e) {
            System.out.println(label + ": invalid, " + e.getMessage());
        }
    }
}
