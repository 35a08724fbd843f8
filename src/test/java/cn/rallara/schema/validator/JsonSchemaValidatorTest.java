/*
 * Tests JSON Schema validation through JsonSchemaUtils. Good data must pass and bad data must be
 * reported, both for a draft-07 schema string and for a parsed 2020-12 schema node. Schemas with
 * no $schema or an unknown one, and data that is not JSON, must all end in
 * SchemaValidationException.
 */
package cn.rallara.schema.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.rallara.schema.exception.SchemaValidationException;
import cn.rallara.schema.utils.JsonSchemaUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class JsonSchemaValidatorTest {
    /**
     * PERSON lacks its opening brace, so callers prepend either "{" or a "{"$schema":...," entry.
     */
    private static final String PERSON = "\"type\":\"object\",\"required\":[\"name\"],"
            + "\"properties\":{\"name\":{\"type\":\"string\"},\"age\":{\"type\":\"integer\",\"minimum\":0}}}";
    private static final String DRAFT_07 = "{\"$schema\":\"http://json-schema.org/draft-07/schema#\"," + PERSON;

    @Test
    void validatesDataAgainstTheSchemaDraft() throws Exception {
        assertDoesNotThrow(() -> JsonSchemaUtils.validateData(SchemaType.JSON, DRAFT_07, "{\"name\":\"Ada\",\"age\":36}"));
        SchemaValidationException e = assertThrows(SchemaValidationException.class,
                () -> JsonSchemaUtils.validateData(SchemaType.JSON, DRAFT_07, "{\"age\":-1}"));
        // {"age":-1} breaks two rules, a missing required name and an age below minimum 0, so two
        // messages are expected.
        assertEquals(2, e.getMessages().size(), e.getMessages().toString());

        // The schema can also be passed as a parsed JsonNode.
        var draft2020 = new ObjectMapper().readTree("{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\"," + PERSON);
        assertDoesNotThrow(() -> JsonSchemaUtils.validateData(SchemaType.JSON, draft2020, "{\"name\":\"Ada\"}"));
        assertThrows(SchemaValidationException.class,
                () -> JsonSchemaUtils.validateData(SchemaType.JSON, draft2020, "{\"name\":5}"));
    }

    @Test
    void rejectsSchemaWithoutOrWithUnknownDraftAndDataThatIsNotJson() {
        // With no $schema at all, the exact message names the missing key.
        SchemaValidationException missing = assertThrows(SchemaValidationException.class,
                () -> JsonSchemaUtils.validateData(SchemaType.JSON, "{" + PERSON, "{\"name\":\"Ada\"}"));
        assertEquals("Invalid JSON Schema, missing: $schema", missing.getMessage());
        SchemaValidationException unknown = assertThrows(SchemaValidationException.class,
                () -> JsonSchemaUtils.validateData(SchemaType.JSON, "{\"$schema\":\"http://example.com/s\"," + PERSON, "{}"));
        assertTrue(unknown.getMessage().startsWith("Unsupported schema: "), unknown.getMessage());
        // Malformed data such as "{name" is also reported as SchemaValidationException.
        assertThrows(SchemaValidationException.class,
                () -> JsonSchemaUtils.validateData(SchemaType.JSON, DRAFT_07, "{name"));
    }
}
