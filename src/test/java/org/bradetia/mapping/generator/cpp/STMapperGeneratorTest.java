/*
 * Runs STMapperGenerator on the sample XSD and mapping file, and checks the C++ files it writes
 * into a temp folder. These are one mapper.h that includes the per-class headers, plus a header
 * and a .cxx template for each mapped class. It also checks that an existing template is left
 * untouched. Bad schema and mapping paths are refused, with the exception depending on the fault.
 */
package org.bradetia.mapping.generator.cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class STMapperGeneratorTest {
    @TempDir
    Path out;

    private void run(String schema, String map) {
        // -s names the schema, -m the mapping file and -d the output folder; the -i header is the
        // one mapper.h includes.
        STMapperGenerator.main(new String[] {"-s", schema, "-m", map, "-i", "ship_aim.h", "-r", "ship_arm.h",
                "-d", out.toString()});
    }

    @Test
    void writesHeadersAndTemplatesForTheMappedClasses() throws Exception {
        run("samples/generator/ship.xsd", "samples/generator/map.xml");

        String mapper = Files.readString(out.resolve("mapper.h"));
        assertTrue(mapper.contains("#include \"ship_aim.h\""));
        // The class headers are included one after another, Deck before Ship.
        assertTrue(mapper.contains("#include \"DeckMapper.h\"\n#include \"ShipMapper.h\""));
        String header = Files.readString(out.resolve("ShipMapper.h"));
        assertTrue(header.contains("ARM_Ship*  mapToArm( RoseDesign* armDataset, Product* aim );"));
        assertTrue(header.contains("SetOfARM_Deck* mapDeckToArm( RoseDesign* armDataset, Product* aim, ARM_Ship* arm );"));
        // declared with the type the template defines it with
        assertTrue(header.contains("long mapImoNumberToArm("));
        String template = Files.readString(out.resolve("ShipMapper.cxx"));
        assertTrue(template.contains("retval->Hull_form( hullform );"));
        assertTrue(template.contains("char ShipMapper::mapInServiceToArm("));
        assertTrue(Files.readString(out.resolve("DeckMapper.h")).contains("Shape_aspect* aim );"));
    }

    @Test
    void keepsAnExistingTemplate() throws Exception {
        // A template already in the output folder must keep its exact content, while its header is
        // still written.
        Files.writeString(out.resolve("DeckMapper.cxx"), "// hand written\n");

        run("samples/generator/ship.xsd", "samples/generator/map.xml");

        assertEquals("// hand written\n", Files.readString(out.resolve("DeckMapper.cxx")));
        assertTrue(Files.exists(out.resolve("DeckMapper.h")));
    }

    @Test
    void rejectsBadSchemaAndMappingLocations() {
        // A path containing a space gives IllegalArgumentException; paths to files that do not
        // exist give IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> run("ship schema.xsd", "samples/generator/map.xml"));
        assertThrows(IllegalStateException.class, () -> run("samples/generator/none.xsd", "samples/generator/map.xml"));
        assertThrows(IllegalStateException.class, () -> run("samples/generator/ship.xsd", "samples/generator/none.xml"));
    }
}
