/*
 * Tests the runtime base classes that generated mappers extend, using a hand-written ShipsMapper
 * in place of generated code. The first test checks that object mappers, templates and conditions
 * fail as soon as they are loaded or built. The second test builds source and destination object
 * sets in a registry of its own. It then makes the mapper without running its constructor, sets
 * its source list by reflection, and drives both the import map and the export map(ObjectSet).
 * Along the way it checks the events a listener records and whether the mapped object is still
 * registered.
 */
package org.bradetia.mapping.genbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.GenericObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.mapping.MapperBase;
import org.bradetia.mapping.MappingEvent;
import org.bradetia.mapping.Os2OsMapper;
import org.bradetia.util.TimeStamp;
import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

class GeneratedMapperRuntimeTest {
    /**
     * Type name given to every POID the test makes, and the only entry put in the source filter,
     * so the object in src is picked for mapping.
     */
    private static final String IO = InformationObject.class.getName();

    /**
     * Shaped like a generated top-level mapper: each source object gives one information object,
     * made in a new set of its own that is recorded in the destination set map.
     */
    public static class ShipsMapper extends Os2OsGenMapper {
        /**
         * Only passes its arguments on; the test never calls it, because Objenesis makes the
         * instance.
         */
        public ShipsMapper(List srcOsLst, String dataSrcId, String defUserId, TimeStamp defTime, Map context) {
            super(srcOsLst, dataSrcId, defUserId, defTime, context);
        }

        @Override
        protected void mapObject(EarlyBoundObject obj, List ioAndEventList, ObjectSet dstOs, Map dstOsMap,
                List submitList, Map parameterMap) {
            try {
                // Each call asks the destination's registry for a set named after the source
                // POID's name, so source s1 gives a REPLICA set "Ship_s1". It then makes a
                // GenericObject in that set with a "trg" POID of the same name. The object goes
                // into submitList, and the test later finds it in ioAndEventList. The set is
                // recorded under the object's POID only when a map was passed.
                ObjectSet os = dstOs.getRegistry().getInstance("TGEB", "Ship_" + obj.getPOID().getName(),
                        ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
                GenericObject io = new GenericObject(os, new POID("trg", IO, obj.getPOID().getName(), "1"));
                submitList.add(io);
                if (dstOsMap != null) {
                    dstOsMap.put(io.getPOID(), os);
                }
            } catch (IOException e) {
                // getInstance declares IOException, which this override cannot throw, so it is
                // rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
    }

    @Test
    void generatedMappersStopAtTheirStart() {
        // the generated object mappers extend ObjGenMapperBase, whose static field reads a system
        // property with an empty hidden name
        ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
                () -> Class.forName(ObjGenMapperBase.class.getName()));
        // System.getProperty throws IllegalArgumentException for an empty key; the class
        // initializer wraps it in ExceptionInInitializerError.
        assertEquals(IllegalArgumentException.class, e.getCause().getClass());
        // templates and conditions stop in their constructors at the expiry check
        Throwable template = assertThrows(Throwable.class, () -> new TemplateBase(null, null, "v") { });
        assertEquals("LICENSE HAS EXPIRED ON 2020/04/02!", template.getMessage());
        Throwable condition = assertThrows(Throwable.class, () -> new ConditionBase(null, "v") { });
        assertEquals("LICENSE HAS EXPIRED ON 2020/04/02!", condition.getMessage());
    }

    @Test
    void importMappingFiresEventsAndHandsOnTheMappedObjects() throws Exception {
        // The nanoTime suffix gives each run a new registry, so sets left by other tests in the
        // same JVM cannot answer lookups here.
        ObjectSetRegistry registry = ObjectSetRegistry.getInstance("gen " + System.nanoTime());
        ObjectSet src = registry.getInstance("TGEB", "src", ObjectSet.OpMode.DEFAULT,
                ObjectSet.VersioningModel.DEFAULT, null);
        GenericObject s1 = new GenericObject(src, new POID("src", IO, "s1", "1"));
        ObjectSet dst = registry.getInstance("TGEB", "dst", ObjectSet.OpMode.REPLICA,
                ObjectSet.VersioningModel.DEFAULT, null);
        // The source filter is static on MapperBase, so entries from earlier tests are cleared
        // before the IO type name is added.
        MapperBase.getSrcFilter().clear();
        MapperBase.getSrcFilter().add(IO);
        // Objenesis skips every constructor, so no source list, ids or context are needed; the
        // sources field that Os2OsMapper keeps is filled by reflection instead.
        ShipsMapper mapper = new ObjenesisStd().newInstance(ShipsMapper.class);
        Field sources = Os2OsMapper.class.getDeclaredField("sources");
        sources.setAccessible(true);
        sources.set(mapper, List.of(src));
        List<MappingEvent> events = new ArrayList<>();
        mapper.addMappingEventListener(events::add);
        // A null listener is refused with ParameterNullException.
        assertThrows(ParameterNullException.class, () -> mapper.addMappingEventListener(null));

        List ioAndEventList = new ArrayList();
        Map dstOsMap = new HashMap();
        // Expected trace: one source s1 gives one mapped object and two events. MappingStarted has
        // the source objects as targets. MappingCompleted has the mapped objects as targets and
        // the mapper as its source.
        mapper.map(ioAndEventList, dst, dstOsMap);
        assertEquals(1, ioAndEventList.size());
        EarlyBoundObject io = (EarlyBoundObject) ioAndEventList.get(0);
        assertEquals(2, events.size());
        assertEquals(MappingEvent.Type.MappingStarted, events.get(0).getType());
        assertEquals(List.of(s1), events.get(0).getTargets());
        assertEquals(MappingEvent.Type.MappingCompleted, events.get(1).getType());
        assertEquals(List.of(io), events.get(1).getTargets());
        assertSame(mapper, events.get(1).getSource());
        // the object's own set is released from the registry, and the object stays in it
        assertNull(registry.lookup(io.getPOID()));
        assertSame(dstOsMap.get(io.getPOID()), io.getObjectSet());

        // export: map(ObjectSet) maps each object without events; in import phase 2 (an entry in
        // the context) nothing is mapped
        mapper.ioe = (InformationObjectEntry) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {InformationObjectEntry.class}, (p, m, a) -> null);
        assertSame(dst, mapper.map(dst));
        assertNull(registry.lookup(io.getPOID()));
        mapper.ioe = null;
        // With ioe cleared, map(dst) maps again, so the lookup now finds the POID; the event count
        // stays at 2 because export fires none.
        assertSame(dst, mapper.map(dst));
        assertNotNull(registry.lookup(io.getPOID()));
        assertEquals(2, events.size());
    }
}
