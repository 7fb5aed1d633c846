/*
 * Runs MapperGenerator's command line on the sample preferences and mapping table, or on small
 * tables written to a temp folder. It then checks the Java source written under that folder for
 * expected fragments. Since runs import the preferences into the user tree, the generator node is
 * removed before each test and again between runs inside a test. Helpers write a modified copy of
 * the preferences, or a given table, into the same folder and return the path to pass to run.
 */
package org.bradetia.mapping.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapperGeneratorTest {
    /**
     * Relative paths, so the tests must run with the project root as the working directory.
     */
    private static final String PREFS = "samples/generator/generator-prefs.xml";
    private static final String TABLE = "samples/generator/mapping_table.xml";

    @TempDir
    Path out;

    @BeforeEach
    void clearPreferences() throws Exception {
        // importPreferences only adds keys, so each test starts without the generator node
        Preferences.userRoot().node("/org/bradetia/mapping/generator").removeNode();
    }

    private void run(String prefs, String table) {
        // -f names the preferences, -m the mapping table and -d the output folder.
        MapperGenerator.main(new String[] {"-f", prefs, "-m", table, "-d", out.toString()});
    }

    private String mapper(String name) throws Exception {
        // Each mapper class is read back as sample/mappers/<name>.java under the output folder.
        return Files.readString(out.resolve("sample/mappers/" + name + ".java"));
    }

    /** Writes a copy of the sample preferences with one text replaced. */
    private String prefs(String text, String replacement) throws Exception {
        // replaceFirst reads the text as a regular expression, so a '.' in it matches any
        // character; only the first match is replaced.
        String xml = Files.readString(Path.of(PREFS)).replaceFirst(text, replacement);
        // The file name is fixed, so a second call in one test overwrites the first copy.
        Path file = out.resolve("prefs.xml");
        Files.writeString(file, xml);
        return file.toString();
    }

    private String table(String xml) throws Exception {
        Path file = out.resolve("table.xml");
        Files.writeString(file, xml);
        return file.toString();
    }

    @Test
    void writesTheMappersOfTheSampleTable() throws Exception {
        // The sample table gives a MappersMapper that puts Ship in the source filter and creates
        // ShipMapper, which in turn creates DeckMapper for the deck aggregate.
        run(PREFS, TABLE);

        String base = mapper("MappersMapper");
        assertTrue(base.contains("public class MappersMapper extends Os2OsGenMapper"));
        assertTrue(base.contains("addSrcFilterEntry(sample.src.ship.Ship.class.getName());"));
        assertTrue(base.contains("mapper = new ShipMapper("));
        String ship = mapper("ShipMapper");
        assertTrue(ship.contains("private static final String mainTargetKey = \"#sample.trg.ship.Ship\";"));
        assertTrue(ship.contains("createInstance(sample.trg.ship.ShipFactory.class, sample.trg.ship.Ship.class,"));
        assertTrue(ship.contains("((sample.trg.ship.Vessel) trg).setName(ObjectCast.getStringVal(srcVal));"));
        assertTrue(ship.contains("setLocalParameter(\"#shipName\",srcVal);"));
        assertTrue(ship.contains("ObjectCast.getEnum(srcVal, sample.trg.ship.HullForm.class)"));
        assertTrue(ship.contains("ObjGenMapperBase mapper = new DeckMapper("));
        assertTrue(ship.contains("addVal2CollectionAttribute((Collection)(((sample.trg.ship.Ship) trg).getDeck()),"
                + " (sample.trg.ship.Deck) srcVal, -1);"));
        String deck = mapper("DeckMapper");
        assertTrue(deck.contains("((sample.trg.ship.Deck) trg).setLevel(ObjectCast.getIntegerVal(srcVal));"));
    }

    @Test
    void chainedTargetsNavigateThroughEachMiddleTarget() throws Exception {
        // Three targets in one mapping form a chain: Ship.cargo, then Tanker.cargo, then
        // Deck.name. The generated code returns null unless trg is a Tanker, moves on through
        // getDeckCargo, and makes a Deck through the factory. No line of the output may start with
        // null.
        run(PREFS, table("<mapping_table><source_entity name='Ship' path='ship'>"
                + "<primitive_attr name='name'><mapping>"
                + "<target name='Ship' path='ship' attr='cargo'/>"
                + "<target name='Tanker' path='ship' attr='cargo'/>"
                + "<target name='Deck' path='ship' attr='name'/>"
                + "</mapping></primitive_attr></source_entity></mapping_table>"));

        String ship = mapper("ShipMapper");
        assertTrue(ship.contains("if (!(trg instanceof sample.trg.ship.Tanker)) return null;"));
        assertTrue(ship.contains("trg = getDeckCargo(trg);"));
        assertTrue(ship.contains("val = sample.trg.ship.ShipFactory.newDeck("));
        assertFalse(ship.contains("\nnull"));
    }

    @Test
    void unknownElementsAreSkipped() throws Exception {
        // The unknown remark element is passed over, and the attribute after it is still mapped.
        run(PREFS, table("<mapping_table><source_entity name='Deck' path='ship'><remark/>"
                + "<primitive_attr name='level'><mapping><target name='Deck' path='ship' attr='level'/>"
                + "</mapping></primitive_attr></source_entity></mapping_table>"));

        assertTrue(mapper("DeckMapper").contains("setLevel(ObjectCast.getIntegerVal(srcVal))"));
    }

    @Test
    void targetOutsideAMappingIsLoggedAndSkipped() throws Exception {
        // A target with no enclosing mapping does not stop generation; the message is written into
        // the generated source.
        run(PREFS, table("<mapping_table><source_entity name='Deck' path='ship'>"
                + "<primitive_attr name='level'><target name='Deck' path='ship' attr='level'/>"
                + "</primitive_attr></source_entity></mapping_table>"));

        assertTrue(mapper("DeckMapper").contains("no mapping defined, but found"));
    }

    @Test
    void rejectsBadCommandLinesAndConfigurations() throws Exception {
        // Without -m and -d the call is refused with IllegalArgumentException; a preferences file
        // that does not exist gives IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> MapperGenerator.main(new String[] {"-f", PREFS}));
        assertThrows(IllegalStateException.class, () -> run(out.resolve("none.xml").toString(), TABLE));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> run(prefs("value=\"TGEB\"", "value=\"XSD\""), TABLE));
        assertEquals("invalid model implementation XSD, valid are TGEB and OSEB", e.getMessage());
        // The failed run may already have imported keys, so the node is removed before the next
        // copy is tried.
        clearPreferences();
        assertThrows(IllegalArgumentException.class,
                () -> run(prefs("<entry key=\"model\" value=\"ship.xsd\"/>", ""), TABLE));
        clearPreferences();
        assertThrows(IllegalArgumentException.class,
                () -> run(prefs("LogElementHandlerFactory", "NoSuchFactory"), TABLE));
    }

    @Test
    void rejectsBadMappingTables() throws Exception {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> run(PREFS, table("<mapping><source_entity name='Ship' path='ship'/></mapping>")));
        assertEquals("Wrong format in mapping file", e.getMessage());
        // An unclosed root element cannot be parsed and gives IllegalStateException.
        assertThrows(IllegalStateException.class, () -> run(PREFS, table("<mapping_table>")));
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> run(PREFS, table("<mapping_table><source_entity name='Boat' path='ship'/></mapping_table>")));
        assertTrue(missing.getMessage().contains("type Boat is not defined"));
    }
}
