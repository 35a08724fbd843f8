/*
 * Checks how getVersionFlagFromUri maps draft URIs to networknt VersionFlag values. Known drafts
 * must resolve even when their form varies. Blank or unknown URIs must throw
 * SchemaValidationException.
 */
package cn.rallara.schema.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.rallara.schema.exception.SchemaValidationException;

import com.networknt.schema.SpecVersion.VersionFlag;

import org.junit.jupiter.api.Test;

class SchemaValidationUtilsTest {

    @Test
    void tellsTheDraftOfNormalisedUris() throws Exception {
        assertEquals(VersionFlag.V4, SchemaValidationUtils.getVersionFlagFromUri("http://json-schema.org/draft-04/schema#"));
        // http or https, a trailing "#" or "/", and a doubled slash all still resolve. So the URI
        // is normalised before it is matched.
        assertEquals(VersionFlag.V6, SchemaValidationUtils.getVersionFlagFromUri("https://json-schema.org/draft-06/schema"));
        assertEquals(VersionFlag.V7, SchemaValidationUtils.getVersionFlagFromUri("https://json-schema.org//draft-07/schema/"));
        assertEquals(VersionFlag.V201909, SchemaValidationUtils.getVersionFlagFromUri("http://json-schema.org/draft/2019-09/schema/"));
        assertEquals(VersionFlag.V202012, SchemaValidationUtils.getVersionFlagFromUri("http://json-schema.org/draft/2020-12/schema#"));
    }

    @Test
    void rejectsBlankAndUnknownUris() {
        // A blank string and draft-05, which has no VersionFlag, both fail with the same
        // "Unsupported schema" prefix.
        for (String uri : new String[] {" ", "https://json-schema.org/draft-05/schema"}) {
            SchemaValidationException e = assertThrows(SchemaValidationException.class,
                    () -> SchemaValidationUtils.getVersionFlagFromUri(uri));
            assertTrue(e.getMessage().startsWith("Unsupported schema"), e.getMessage());
        }
    }
}
