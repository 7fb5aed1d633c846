package org.bradetia.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.GenericObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.util.TimeStamp;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

class PlugableOs2OsMapperTest {
    private static final String IO = InformationObject.class.getName();

    /** A plug-in that copies each object it is given into the target set. */
    public static class CopyMapper extends PlugableOs2OsMapper {
        public CopyMapper(List sources, String rcid, String user, TimeStamp ts, Map context) {
            super(sources, rcid, user, ts, context);
        }

        @Override
        protected void mapObject(EarlyBoundObject fo, ObjectSet os) {
            mapObject(fo, null, os, null);
        }

        @Override
        protected void mapObject(EarlyBoundObject fo, List from, ObjectSet to, Map context) {
            GenericObject copy = new GenericObject(to, new POID(to.getRCID(), IO, fo.getPOID().getName(), "1"));
            if (from != null) {
                from.add(copy);
            }
        }
    }

    @BeforeEach
    void clearFilter() {
        MapperBase.getSrcFilter().clear();
    }

    private static ObjectSet set(ObjectSetRegistry registry, String rcid, String... poids) throws Exception {
        ObjectSet os = registry.getInstance("TGEB", rcid, ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null);
        for (String type : poids) {
            new GenericObject(os, new POID(rcid, type.split(" ")[0], type.split(" ")[1], "1"));
        }
        return os;
    }

    /** A mapper made without its constructor, with the sources the constructor would set. */
    private static <T extends Os2OsMapper> T behindConstructor(Class<T> cls, List<ObjectSet> sources) throws Exception {
        T mapper = new ObjenesisStd().newInstance(cls);
        Field field = Os2OsMapper.class.getDeclaredField("sources");
        field.setAccessible(true);
        field.set(mapper, sources);
        return mapper;
    }

    private static List<String> names(List objects) {
        return ((List<EarlyBoundObject>) objects).stream().map(o -> o.getPOID().getName()).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void mapsTheObjectsOfExactlyTheFilterClassesFromEverySource() throws Exception {
        ObjectSetRegistry registry = ObjectSetRegistry.getInstance("os2os " + System.nanoTime());
        ObjectSet a = set(registry, "a", IO + " io1", KeyValue.class.getName() + " kv1", "sample.Ship s1");
        ObjectSet b = set(registry, "b", IO + " io2");
        MapperBase.addSrcFilterEntry(IO);
        MapperBase.addSrcFilterEntry(IO);
        assertEquals(List.of(IO), MapperBase.getSrcFilter());

        CopyMapper mapper = behindConstructor(CopyMapper.class, List.of(a, b));
        ObjectSet dst = set(registry, "dst");
        List ioAndEventList = new ArrayList();
        mapper.map(ioAndEventList, dst, new HashMap());
        assertEquals(List.of("io1", "io2"), names(ioAndEventList));
        assertEquals(List.of("io1", "io2"), names(dst.getExtent(InformationObject.class)));

        // the wrappers' second entry maps into the set it is given and returns it
        ObjectSet dst2 = set(registry, "dst2");
        assertEquals(dst2, mapper.map(dst2));
        assertEquals(List.of("io1", "io2"), names(dst2.getExtent(InformationObject.class)));
    }

    @Test
    void aFilterClassThatCannotBeLoadedStopsTheMapping() throws Exception {
        ObjectSetRegistry registry = ObjectSetRegistry.getInstance("os2os " + System.nanoTime());
        MapperBase.addSrcFilterEntry("sample.NoSuchClass");
        CopyMapper mapper = behindConstructor(CopyMapper.class, List.of(set(registry, "a", IO + " io1")));
        ObjectSet dst = set(registry, "dst");

        // the MappingException for the ClassNotFoundException throws the expiry Throwable instead
        Throwable t = assertThrows(Throwable.class, () -> mapper.map(dst));
        assertEquals(Throwable.class, t.getClass());
        assertEquals("LICENSE HAS EXPIRED ON 2020/04/02!", t.getMessage());
        assertTrue(dst.getExtent(EarlyBoundObject.class).isEmpty());
    }
}
