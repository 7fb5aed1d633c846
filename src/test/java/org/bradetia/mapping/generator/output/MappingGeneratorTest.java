/*
 * Checks that MappingGenerator.main fails at its expiry check before it reads any of its arguments
 * or writes anything.
 */
package org.bradetia.mapping.generator.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MappingGeneratorTest {
    @TempDir
    Path out;

    @Test
    void stopsAtTheExpiryCheck() {
        // the expiry check is the first statement of main
        Throwable t = assertThrows(Throwable.class, () -> MappingGenerator.main(new String[] {
            "-s", "samples/generator/ship.xsd", "-m", "samples/generator/map.xml", "-i", "ship_aim.h",
            "-r", "ship_arm.h", "-d", out.toString()}));
        // The class must be exactly Throwable, so an Error or an exception from argument handling
        // would fail the test.
        assertEquals(Throwable.class, t.getClass());
    }
}
