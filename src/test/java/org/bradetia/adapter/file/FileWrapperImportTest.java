package org.bradetia.adapter.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bradetia.mapping.PlugableOs2OsMapper;
import org.bradetia.mapping.PlugableRep2OsMapper;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.objenesis.ObjenesisStd;

/**
 * The import wrapper programs (dry run of a repository import). FileWrapperImport and its twin
 * FileSystemAdapter register the same wait points (-11, -12) when their classes load, so only
 * the first of the two to load can be initialised in a JVM: the twin comes last here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileWrapperImportTest {

    private static final String REP = new File("samples/file/rep").toURI().toString();

    /** main stops at the expiry check of the wrapper's base constructor. */
    @Test
    @Order(1)
    void mainIsStoppedByTheExpiryCheck() {
        Throwable stop = assertThrows(Throwable.class, () -> FileWrapperImport.main(
                new String[]{"-r", REP, "-m", PlugableOs2OsMapper.Null.class.getName()}));
        assertEquals(Throwable.class, stop.getClass());
    }

    /**
     * The mapper class decides how repository files are read: a Rep2Os mapper takes them as
     * late-bound datasets, an Os2Os mapper (the Null one when none is given) as object sets;
     * any other class is refused (the refusal's exception stops at its own expiry check).
     */
    @Test
    @Order(2)
    void mapperClassDecidesTheSourceBinding() throws Exception {
        assertFalse(wrapper(null).isSrcDataLateBound());
        assertFalse(wrapper(PlugableOs2OsMapper.Null.class.getName()).isSrcDataLateBound());
        assertTrue(wrapper(PlugableRep2OsMapper.class.getName()).isSrcDataLateBound());
        Throwable refused = assertThrows(Throwable.class, () -> wrapper(String.class.getName()).isSrcDataLateBound());
        assertEquals(Throwable.class, refused.getClass());
    }

    /** The twin cannot load after FileWrapperImport: its wait points are taken. */
    @Test
    @Order(3)
    void twinMainCannotLoadBesideTheWrapper() {
        assertThrows(LinkageError.class, () -> FileSystemAdapter.main(new String[]{"-r", REP}));
    }

    private static FileWrapperImport wrapper(String mcn) throws Exception {
        FileWrapperImport w = new ObjenesisStd().newInstance(FileWrapperImport.class);
        java.lang.reflect.Field field = FileWrapperImport.class.getDeclaredField("mcn");
        field.setAccessible(true);
        field.set(w, mcn);
        return w;
    }
}
