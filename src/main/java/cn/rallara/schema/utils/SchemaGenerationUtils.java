/*
 * Turns a Java class into a draft-07 schema string. It uses one victools generator set up with the
 * PLAIN_JSON preset.
 */
package cn.rallara.schema.utils;

import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;

/**
 * 根据 Java 类生成 JSON Schema（draft-07）
 */
public class SchemaGenerationUtils {
    /**
     * Built once when the class loads and reused by every call.
     */
    private static final SchemaGenerator generator = new SchemaGenerator(
            new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_7, OptionPreset.PLAIN_JSON).build());

    public static String getSchemaJson(Class<?> clazz) {
        return generator.generateSchema(clazz).toString();
    }
}
