package org.bradetia.adapter.jebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;

import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.mapping.PlugableOs2OsMapper;
import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

/** The JEB import wrapper program: dump of an imported source. */
class JEBProviderWrapperImportTest {

    @Test
    void mainIsStoppedByTheExpiryCheck() {
        String[] args = {"-r", new File("samples/jebp/erm.xml").toURI().toString(),
                "-m", "org.bradetia.mapping.PlugableOs2OsMapper"};
        Throwable stop = assertThrows(Throwable.class, () -> JEBProviderWrapperImport.main(args));
        assertEquals(Throwable.class, stop.getClass());
    }

    /**
     * An abstract mapper names only the package: the schema id is taken from the objects of the
     * source sets. The walk over them reaches the lookup of the specific mapper, whose refusal
     * stops at the exception's expiry check; without objects it would end in a
     * NullPointerException.
     */
    @Test
    void abstractMapperIsResolvedFromTheObjectsOfTheSourceSets() throws Exception {
        JEBProviderWrapperImport wrapper = new ObjenesisStd().newInstance(JEBProviderWrapperImport.class);
        Field mcn = JEBProviderWrapperImport.class.getDeclaredField("mcn");
        mcn.setAccessible(true);
        mcn.set(wrapper, PlugableOs2OsMapper.class.getName());
        Method getMapperClass = JEBProviderWrapperImport.class.getDeclaredMethod("getMapperClass", Object.class);
        getMapperClass.setAccessible(true);
        ObjectSet os = ObjectSetRegistry.getInstance("import " + System.nanoTime()).getInstance("TGEB",
                new URL("file:samples/jebp/erm.xml"), ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null);

        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> getMapperClass.invoke(wrapper, List.of(os)));
        assertEquals(Throwable.class, e.getCause().getClass());
    }

    /** The JEB source is early bound: the contributors of an entry load as a list of object sets. */
    @Test
    void contributorsOfAnEarlyBoundSourceLoadAsAList() throws Exception {
        JEBProviderWrapperImport wrapper = new ObjenesisStd().newInstance(JEBProviderWrapperImport.class);
        InformationObjectEntry entry = (InformationObjectEntry) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {InformationObjectEntry.class}, (p, m, a) -> null);

        assertEquals(List.of(), wrapper.loadContributors(entry));
    }
}
