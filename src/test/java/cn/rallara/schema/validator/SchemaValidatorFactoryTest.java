package cn.rallara.schema.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.rallara.schema.exception.SchemaValidationException;

import java.util.List;

import org.junit.jupiter.api.Test;

class SchemaValidatorFactoryTest {
    private static final String SCHEMA = "{\"$schema\":\"http://json-schema.org/draft-07/schema#\",\"type\":\"object\","
            + "\"properties\":{\"age\":{\"type\":\"integer\"},\"ok\":{\"type\":\"boolean\"},"
            + "\"in\":{\"type\":\"object\",\"properties\":{\"score\":{\"type\":\"number\"}}},"
            + "\"tags\":{\"type\":\"array\",\"items\":{\"type\":\"integer\"}}}}";
    /**
     * Every value is a string: "42", " TRUE " with spaces and capitals, a nested "1.5", and array
     * items "1" and "2.0".
     */
    private static final String DATA = "{\"age\":\"42\",\"ok\":\" TRUE \",\"in\":{\"score\":\"1.5\"},\"tags\":[\"1\",\"2.0\"]}";

    private final SchemaValidatorFactory factory = new SchemaValidatorFactory();

    /**
     * Tests string-to-type coercion in SchemaValidatorFactory. Coercion can be turned on per call
     * or by a constructor flag. It has a lenient mode, which hands unconvertible strings on to the
     * schema, and a strict mode, which stops at them.
     */
    @Test
    void coercesStringsOnlyWhenAskedTo() {
        SchemaValidationException plain = assertThrows(SchemaValidationException.class,
                () -> factory.validate(SchemaType.JSON, SCHEMA, DATA));
        // Without coercion each of the five strings is a type error: age, ok, in.score and both
        // tags items.
        assertEquals(5, plain.getMessages().size(), plain.getMessages().toString());
        // This passes, so coercion reaches nested objects and array items, trims and ignores case
        // for booleans, and accepts "2.0" as an integer.
        assertDoesNotThrow(() -> factory.validateWithTypeCoercion(SchemaType.JSON, SCHEMA, DATA));
        // The constructor flag makes plain validate coerce as well.
        assertDoesNotThrow(() -> new SchemaValidatorFactory(true).validate(SchemaType.JSON, SCHEMA, DATA));
    }

    @Test
    void lenientLeavesUnconvertibleStringsToTheSchemaAndStrictStops() {
        String bad = DATA.replace("\"42\"", "\"4x\"");
        SchemaValidationException lenient = assertThrows(SchemaValidationException.class,
                () -> factory.validateWithTypeCoercion(SchemaType.JSON, SCHEMA, bad));
        // The lenient mode leaves "4x" as a string, so only the schema's type error for age is
        // reported.
        assertEquals(List.of("$.age: string found, integer expected"), lenient.getMessages());
        SchemaValidationException strict = assertThrows(SchemaValidationException.class,
                () -> factory.validateWithStrictTypeCoercion(SchemaType.JSON, SCHEMA, bad));
        // The strict mode stops at the first value it cannot convert and names the field, the
        // value and the target type.
        assertEquals("Field 'age' cannot be converted from string '4x' to integer", strict.getMessage());
    }
}
