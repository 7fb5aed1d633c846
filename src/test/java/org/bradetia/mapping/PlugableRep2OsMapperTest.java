package org.bradetia.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.dataset.Dictionary;
import org.bradetia.dataset.Repository;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.GenericObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.msg.ProgressIndicator;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

class PlugableRep2OsMapperTest {

    @TempDir
    Path dir;

    /** A plug-in that makes one information object per dataset object of class Ship. */
    public static class ShipMapper extends PlugableRep2OsMapper {
        public ShipMapper(Repository source, String rcid, String user, TimeStamp ts, Map context) {
            super(source, Collections.singleton("Ship"), rcid, user, ts, context);
        }

        @Override
        protected void mapObject(org.bradetia.dataset.Object obj, ObjectSet destination) {
            mapObject(obj, null, destination, null);
        }

        @Override
        protected void mapObject(org.bradetia.dataset.Object obj, List ioAndEventId, ObjectSet destination,
                Map destKey) {
            GenericObject io = new GenericObject(destination,
                    new POID(destination.getRCID(), InformationObject.class.getName(), obj.getId(), "1"));
            if (ioAndEventId != null) {
                ioAndEventId.add(io);
            }
        }
    }

    @BeforeEach
    void clearFilter() {
        MapperBase.getSrcFilter().clear();
    }

    /** Writes a dataset of the sample ship schema with the given objects, e.g. "Ship s1". */
    private File dataset(String id, String... objects) throws Exception {
        StringBuilder xml = new StringBuilder("<dataset id='" + id + "' schema='sample.ship' schemaLocation='"
                + Path.of("samples/generator/ship.xsd").toUri() + "'>");
        for (String object : objects) {
            xml.append("<" + object.split(" ")[0] + " id='" + object.split(" ")[1] + "'/>");
        }
        return Files.writeString(dir.resolve(id + ".xml"), xml.append("</dataset>")).toFile();
    }

    /** The repository of the import wrapper: schemas loaded on demand, one import per file. */
    private static Repository repository(File... files) {
        Repository srcRep = new Repository(new Dictionary());
        srcRep.autoloadSchema(true);
        for (File file : files) {
            srcRep.importData(file.toURI());
        }
        return srcRep;
    }

    private static ObjectSet target(String rcid) throws Exception {
        return ObjectSetRegistry.getInstance("rep2os " + System.nanoTime()).getInstance("TGEB", rcid,
                ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null);
    }

    private static List<String> names(List objects) {
        return ((List<EarlyBoundObject>) objects).stream().map(o -> o.getPOID().getName()).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void pluginBuiltAsTheImportWrapperBuildsItStopsAtItsHiddenPropertyName() throws Exception {
        // FileWrapperImport with a late-bound mapper: the file is imported into a repository and the
        // mapper is built by reflection with (Repository, rcid, user, TimeStamp, context)
        File file = dataset("d1", "Ship s1");
        Repository srcRep = repository(file);
        Class mapperClass = Class.forName(ShipMapper.class.getName());
        assertTrue(PlugableRep2OsMapper.class.isAssignableFrom(mapperClass));
        Constructor ctor = mapperClass.getDeclaredConstructor(Repository.class, String.class, String.class,
                TimeStamp.class, Map.class);

        // MapperBase reads a system property whose hidden name is empty
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> ctor.newInstance(
                srcRep, "rcid", "user", new TimeStamp(file.lastModified()), new HashMap()));
        assertEquals(IllegalArgumentException.class, e.getCause().getClass());
        assertEquals("key can't be empty", e.getCause().getMessage());
    }

    @Test
    void mapsTheObjectsOfTheFilterClassesOfAllDatasets() throws Exception {
        Repository srcRep = repository(dataset("d1", "Ship s1", "Deck k1", "Tanker t1"),
                dataset("d2", "Ship s2"));
        ShipMapper mapper = new ObjenesisStd().newInstance(ShipMapper.class);
        mapper.srcRep = srcRep;
        MapperBase.addSrcFilterEntry("Ship");
        List<String> progress = new ArrayList<>();
        Field pi = MapperBase.class.getDeclaredField("progressIndicator");
        pi.setAccessible(true);
        pi.set(mapper, new ProgressIndicator() {
            public void initiate(String title, String prefix, long count) {
                progress.add("initiate " + count);
            }

            public void tick() {
                progress.add("tick");
            }

            public void terminate() {
                progress.add("terminate");
            }
        });

        ObjectSet dst = target("dst");
        List ioAndEventList = new ArrayList();
        mapper.map(ioAndEventList, dst, new HashMap());
        // only the exact class Ship: the Deck and the Tanker (a Ship subtype) are not mapped
        assertEquals(List.of("s1", "s2"), names(ioAndEventList));
        assertEquals(List.of("s1", "s2"), names(dst.getExtent(InformationObject.class)));
        assertEquals(List.of("initiate 2", "tick", "tick", "terminate"), progress);

        // the wrappers' second entry maps into the set it is given and returns it
        ObjectSet dst2 = target("dst2");
        assertEquals(dst2, mapper.map(dst2));
        assertEquals(List.of("s1", "s2"), names(dst2.getExtent(InformationObject.class)));
    }
}
