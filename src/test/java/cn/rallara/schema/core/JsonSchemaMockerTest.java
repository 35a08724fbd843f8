/*
 * Checks that mock data made from one schema follows that schema's types, formats, bounds and
 * enum. The schema is passed once as a string to JsonSchemaMocker and once as a parsed node to
 * JsonSchemaUtils. Each value is read back and its shape is asserted.
 */
package cn.rallara.schema.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.rallara.schema.utils.JsonSchemaUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class JsonSchemaMockerTest {
    /**
     * All eight properties are listed in required and read back below, so a value is expected for
     * each one. "color" is an array with an enum, and its first element must be red or green.
     */
    private static final String SCHEMA = "{\"type\":\"object\",\"required\":[\"email\",\"day\",\"at\",\"count\","
            + "\"price\",\"ok\",\"tags\",\"color\"],\"properties\":{"
            + "\"email\":{\"type\":\"string\",\"format\":\"email\"},"
            + "\"day\":{\"type\":\"string\",\"format\":\"date\"},"
            + "\"at\":{\"type\":\"string\",\"format\":\"date-time\"},"
            + "\"count\":{\"type\":\"integer\",\"minimum\":3,\"maximum\":9},"
            + "\"price\":{\"type\":\"number\"},\"ok\":{\"type\":\"boolean\"},"
            + "\"tags\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
            + "\"color\":{\"type\":\"array\",\"enum\":[\"red\",\"green\"]}}}";

    @Test
    void mocksDataThatFollowsTheSchema() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode data = mapper.readTree(new JsonSchemaMocker().generateMockData(SCHEMA));
        assertTrue(data.get("email").asText().matches("[a-z0-9]+@[a-z]+\\.[a-z]+"), data.toString());
        // The parse calls act as assertions, because a date that is not in ISO form throws and
        // fails the test.
        LocalDate.parse(data.get("day").asText());
        LocalDateTime.parse(data.get("at").asText());
        int count = data.get("count").asInt();
        // Both bounds are inclusive: 3 and 9 pass, while 2 and 10 would fail.
        assertTrue(count >= 3 && count <= 9, data.toString());
        assertTrue(data.get("price").isNumber());
        assertTrue(data.get("ok").isBoolean());
        assertTrue(data.get("tags").get(0).isTextual());
        assertTrue(data.get("color").get(0).asText().matches("red|green"), data.toString());

        JsonNode viaUtils = JsonSchemaUtils.generateMockData(mapper.readTree(SCHEMA));
        // A size of 8 means exactly one field per property, with none extra.
        assertEquals(8, viaUtils.size());
    }
}
