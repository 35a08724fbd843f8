/*
 * Tests Protobuf validation, where a JSON map schema describes a message with typed and optionally
 * required fields. Data is validated through JsonSchemaUtils. Each failure, whatever its cause,
 * must carry one common message prefix.
 */
package cn.rallara.schema.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.rallara.schema.exception.SchemaValidationException;
import cn.rallara.schema.utils.JsonSchemaUtils;

import org.junit.jupiter.api.Test;

class ProtobufSchemaValidatorTest {
    private static final String SCHEMA = "{\"messageName\":\"User\",\"fields\":{"
            + "\"id\":{\"type\":\"int64\",\"required\":true},\"name\":{\"type\":\"string\"},"
            + "\"score\":{\"type\":\"float\"},\"weight\":{\"type\":\"double\"},\"active\":{\"type\":\"bool\"}}}";

    @Test
    void acceptsDataThatFitsTheMessage() {
        // weight 19 is an integer but is accepted for a double, because any Number is widened for
        // DOUBLE.
        assertDoesNotThrow(() -> JsonSchemaUtils.validateData(SchemaType.PROTOBUF, SCHEMA,
                "{\"id\":7,\"name\":\"x\",\"score\":1.5,\"weight\":19,\"active\":true}"));
    }

    @Test
    void rejectsMissingRequiredWrongTypeUnknownFieldAndUnsupportedType() {
        String uuidSchema = "{\"fields\":{\"id\":{\"type\":\"uuid\"}}}";
        // The four cases are a missing required id, a string for int64, an unknown field "age",
        // and the unsupported type "uuid". The last schema also has no messageName.
        String[][] cases = {
                {SCHEMA, "{\"name\":\"x\"}"},
                {SCHEMA, "{\"id\":\"abc\"}"},
                {SCHEMA, "{\"id\":1,\"age\":3}"},
                {uuidSchema, "{\"id\":1}"},
        };
        for (String[] c : cases) {
            SchemaValidationException e = assertThrows(SchemaValidationException.class,
                    () -> JsonSchemaUtils.validateData(SchemaType.PROTOBUF, c[0], c[1]));
            assertTrue(e.getMessage().startsWith("Protobuf validation failed: "), e.getMessage());
        }
    }
}
