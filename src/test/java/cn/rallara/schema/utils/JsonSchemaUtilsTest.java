/*
 * Tests the JsonSchemaUtils entry points from end to end. One test infers a schema from a sample
 * that covers each scalar kind plus a nested object and an array. The other generates a schema
 * from a Java class. Each inferred or generated schema is then fed back to validateData with good
 * data and with bad data.
 */
package cn.rallara.schema.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.rallara.schema.exception.SchemaValidationException;
import cn.rallara.schema.validator.SchemaType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonSchemaUtilsTest {
    private static final ObjectMapper mapper = new ObjectMapper();

    @Test
    void infersSchemaFromSampleData() {
        String sample = "{\"city\":\"Lyon\",\"zip\":69001,\"area\":47.87,\"capital\":false,"
                + "\"mayor\":{\"age\":52},\"districts\":[1,2]}";
        JsonNode schema = JsonSchemaUtils.generateSchema(sample);
        JsonNode properties = schema.get("properties");
        assertEquals("string", properties.at("/city/type").asText());
        // 69001 is integral and becomes integer, while 47.87 becomes number.
        assertEquals("integer", properties.at("/zip/type").asText());
        assertEquals("number", properties.at("/area/type").asText());
        assertEquals("boolean", properties.at("/capital/type").asText());
        assertEquals("integer", properties.at("/mayor/properties/age/type").asText());
        // The array's item type comes from its elements: [1,2] gives integer.
        assertEquals("integer", properties.at("/districts/items/type").asText());
        // A schema inferred from a sample must accept that same sample.
        assertDoesNotThrow(() -> JsonSchemaUtils.validateData(SchemaType.JSON, schema.toString(), sample));
        // zip was inferred as integer, so the string "x" must be rejected.
        assertThrows(SchemaValidationException.class,
                () -> JsonSchemaUtils.validateData(SchemaType.JSON, schema.toString(), "{\"zip\":\"x\"}"));
        // Truncated JSON fails to parse, and the failure surfaces as a RuntimeException with this
        // fixed message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> JsonSchemaUtils.generateSchema("{\"city\":"));
        assertEquals("Schema generation failed", e.getMessage());
    }

    /**
     * The public fields are what the class-based generator turns into properties.
     */
    static class Order {
        public String id;
        public int quantity;
        public double price;
        public boolean paid;
        public List<String> notes;
    }

    @Test
    void generatesSchemaFromClass() throws Exception {
        // The result is a String, so it is parsed again before properties are read.
        String schemaText = JsonSchemaUtils.generateSchemaFromClass(Order.class);
        JsonNode properties = mapper.readTree(schemaText).get("properties");
        assertEquals("string", properties.at("/id/type").asText());
        // The primitive int maps to integer and double maps to number.
        assertEquals("integer", properties.at("/quantity/type").asText());
        assertEquals("number", properties.at("/price/type").asText());
        assertEquals("boolean", properties.at("/paid/type").asText());
        assertEquals("array", properties.at("/notes/type").asText());
        assertEquals("string", properties.at("/notes/items/type").asText());
        assertDoesNotThrow(() -> JsonSchemaUtils.validateData(SchemaType.JSON, schemaText,
                "{\"id\":\"A1\",\"quantity\":2,\"price\":9.5,\"paid\":true,\"notes\":[\"gift\"]}"));
        assertThrows(SchemaValidationException.class,
                () -> JsonSchemaUtils.validateData(SchemaType.JSON, schemaText, "{\"quantity\":\"two\"}"));
    }
}
