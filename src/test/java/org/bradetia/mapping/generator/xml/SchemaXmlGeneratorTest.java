/*
 * Checks that SchemaXmlGenerator.main fails with IllegalArgumentException from the property call
 * before it reads the preferences file or writes to the output folder.
 */
package org.bradetia.mapping.generator.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaXmlGeneratorTest {
    @TempDir
    Path out;

    @Test
    void stopsAtItsHiddenPropertyName() {
        // main first sets a system property whose hidden name is empty
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> SchemaXmlGenerator
                .main(new String[] {"samples/generator/generator-prefs.xml", out.toString()}));
        // The JDK gives this message for an empty property key, which places the failure in that
        // call rather than in argument checks.
        assertEquals("key can't be empty", e.getMessage());
    }
}
