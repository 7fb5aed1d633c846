/*
 * Runs the template generators on the sample preferences and checks the XML they produce by
 * counting XOM XPath matches. GenAllSrcTemplate and GenAllTrgTemplate write one file per class
 * under a temp folder. GenSrcTemplate, GenTrgTemplate and GenSubTypeSrc are read through
 * getDescription instead. Before each test the generator preference node is removed, so keys from
 * other runs do not carry over.
 */
package org.bradetia.mapping.generator.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Nodes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The template generators on the sample model. GenSrcTemplate, GenTrgTemplate and GenSubTypeSrc
 * write into the working directory from main, so they are run through their constructor.
 */
class TemplateGeneratorsTest {
    private static final File PREFS = new File("samples/generator/generator-prefs.xml");

    @TempDir
    Path out;

    @BeforeEach
    void clearPreferences() throws Exception {
        Preferences.userRoot().node("/org/bradetia/mapping/generator").removeNode();
    }

    private static Element root(String xml) throws Exception {
        // Parses XML text with no base URI.
        return new Builder().build(xml, null).getRootElement();
    }

    private static Element root(Path file) throws Exception {
        return new Builder().build(file.toFile()).getRootElement();
    }

    private static int count(Element root, String xpath) {
        // The number of nodes the XPath selects, 0 when none, so assertEquals(1, ...) means
        // exactly one.
        Nodes nodes = root.query(xpath);
        return nodes.size();
    }

    @Test
    void genAllSrcTemplateWritesASourceTemplatePerClass() throws Exception {
        // Arguments are the preferences path and the output folder.
        GenAllSrcTemplate.main(new String[] {PREFS.getPath(), out.resolve("src").toString()});

        // Source templates go into a folder named after the full package, one XML file per class.
        Path pkg = out.resolve("src/sample.src.ship");
        for (String cls : new String[] {"Vessel", "Ship", "Tanker", "Deck", "Fleet"}) {
            assertTrue(Files.exists(pkg.resolve(cls + ".xml")), cls);
        }
        Element ship = root(pkg.resolve("Ship.xml"));
        // Here path is "ship", while GenSrcTemplate writes the full package "sample.src.ship" for
        // the same kind of entry.
        assertEquals(1, count(ship, "/mapping_table/source_entity[@name='Ship' and @path='ship']"));
        assertEquals(1, count(ship, "//primitive_attr[@name='imoNumber' and @type='lang:Integer']"));
        assertEquals(1, count(ship, "//obj_attr[@name='hullForm' and @obj_name='HullForm']"));
        // The aggregate attribute must carry Deck as element type and a range child.
        assertEquals(1, count(ship, "//aggr_attr[@name='deck' and @element_type='Deck']/range"));
    }

    @Test
    void genAllTrgTemplateWritesATargetTemplatePerClass() throws Exception {
        GenAllTrgTemplate.main(new String[] {PREFS.getPath(), out.resolve("trg").toString()});

        // the target model is read with OSEB, which the helper gives no package prefix
        Element ship = root(out.resolve("trg/ship/Ship.xml"));
        assertEquals(1, count(ship, "/mapping_table/templates/mapping[target[@name='Ship' and not(@attr)]"
                + " and operation/@type='CREATE_INSTANCE']"));
        assertEquals(1, count(ship, "//target_with_index[@name='Ship' and @attr='deck']/index[@type='END']"));
        // The cargo attribute is targeted with the name Object.
        assertEquals(1, count(ship, "//target[@name='Object' and @attr='cargo']"));
    }

    @Test
    void genSrcTemplateDescribesOneSourceClass() throws Exception {
        Element table = root(new GenSrcTemplate(PREFS, "sample.src.ship.Tanker").getDescription());

        assertEquals(1, count(table, "/mapping_table/source_entity[@name='Tanker' and @path='sample.src.ship']"));
        // Here the type is the full Java class name, unlike the "lang:Integer" form in the file
        // from GenAllSrcTemplate.
        assertEquals(1, count(table, "//primitive_attr[@name='capacity' and @type='java.lang.Double']"));
        assertEquals(1, count(table, "//primitive_attr[@name='name']"));
    }

    @Test
    void genTrgTemplateDescribesOneTargetClass() throws Exception {
        Element templates = root(new GenTrgTemplate(PREFS, "sample.trg.ship.Deck").getDescription());

        // The root is mapping_templates, not mapping_table.
        assertEquals("mapping_templates", templates.getLocalName());
        assertEquals(1, count(templates, "//mapping[target[@name='Deck' and @path='sample.trg.ship']"
                + " and operation/@type='CREATE_INSTANCE']"));
        assertEquals(3, count(templates, "//target[@name='Deck' and @attr]"));
    }

    @Test
    void genSubTypeSrcDescribesTheImplementors() throws Exception {
        // Vessel has two implementors, Ship and Tanker, each described by one source entity.
        Element table = root(new GenSubTypeSrc(PREFS, "sample.src.ship.Vessel").getDescription());

        assertEquals(2, count(table, "/mapping_table/source_entity"));
        assertEquals(1, count(table, "/mapping_table/source_entity[@name='Ship' and @path='ship']"));
        assertEquals(1, count(table, "/mapping_table/source_entity[@name='Tanker']"));
    }

    @Test
    void templatesNeedAReadableConfigAKnownClassAndModelType() throws Exception {
        // An unreadable config or an unknown class gives a null description, while an unsupported
        // source model type throws from the constructor.
        assertNull(new GenSrcTemplate(out.resolve("none.xml").toFile(), "sample.src.ship.Ship").getDescription());
        assertNull(new GenSrcTemplate(PREFS, "sample.src.ship.Boat").getDescription());
        Path prefs = out.resolve("prefs.xml");
        Files.writeString(prefs, Files.readString(PREFS.toPath())
                .replace("\"sourceModelType\" value=\"jdict\"", "\"sourceModelType\" value=\"xsd\""));
        assertThrows(IllegalArgumentException.class, () -> new GenSrcTemplate(prefs.toFile(), "sample.src.ship.Ship"));
    }
}
