package org.bradetia.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.bradetia.util.config.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

class AdapterDriverTest {

    /** The smallest adapter configuration. */
    static class TestConfiguration extends AdapterConfiguration {
        @Override
        public String getTypeName() {
            return "TestAdapter";
        }

        @Override
        public String getDescription() {
            return "test adapter";
        }
    }

    @Test
    void driverStopsAtItsStaticInitialiser() {
        // the static initialiser sets a system property whose hidden name is empty
        ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
            () -> Class.forName("org.bradetia.adapter.AdapterDriver"));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }

    @Test
    void configurationStopsAtExpiryAndReadsTheSettingsBehindIt(@TempDir Path dir) throws Exception {
        Throwable t = assertThrows(Throwable.class, TestConfiguration::new);
        assertEquals(Throwable.class, t.getClass());
        assertEquals("LICENSE HAS EXPIRED ON 2020/04/02!", t.getMessage());

        TestConfiguration config = new ObjenesisStd().newInstance(TestConfiguration.class);
        Field settingsField = Configuration.class.getDeclaredField("settings");
        settingsField.setAccessible(true);
        Map<String, Object> settings = new HashMap<>();
        settingsField.set(config, settings);
        Path file = Files.writeString(dir.resolve("adapter.properties"), "poll=5\n");

        String oldRoot = System.setProperty("org.bradetia.root", dir.resolve("root").toString());
        try {
            assertEquals(file.toFile(), config.readConfigFile(file.toString(), "prj"));
        } finally {
            if (oldRoot == null) {
                System.clearProperty("org.bradetia.root");
            } else {
                System.setProperty("org.bradetia.root", oldRoot);
            }
        }
        assertEquals("5", settings.get("poll"));
        assertEquals("TestAdapter", settings.get(AdapterSettingKeys.ADAPTER_TYPE));
        File sysDir = (File) settings.get(AdapterSettingKeys.ADAPTER_SYS_DIR);
        assertTrue(sysDir.isDirectory());
        assertEquals("prj", sysDir.getName());
        assertEquals("TestAdapter", sysDir.getParentFile().getName());
        assertEquals(new File(sysDir, "log"), settings.get(AdapterSettingKeys.ADAPTER_LOG_DIR));
        assertEquals(new File((File) settings.get(AdapterSettingKeys.ADAPTER_INSTALL_DIR), "config"),
            settings.get(AdapterSettingKeys.ADAPTER_CONF_DIR));
    }
}
