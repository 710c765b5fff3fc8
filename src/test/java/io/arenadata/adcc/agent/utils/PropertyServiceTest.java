/*
 * Checks PropertyService.init, which loads the file named by "-Dconfig=<path>" over the bundled
 * defaults and rejects keys left empty.
 */
package io.arenadata.adcc.agent.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyServiceTest {

    @TempDir
    Path folder;

    @Test
    void configFileOverridesBundledDefaultsAndKeepsTheRest() throws Exception {
        Path config = Files.writeString(folder.resolve("agent.properties"), "clusterName=other\n");

        PropertyService.init("-Dconfig=" + config);

        assertEquals("other", PropertyService.getProperty("clusterName"));
        // "source" is absent from the file, so its bundled default "ujni" still holds.
        assertEquals("ujni", PropertyService.getProperty("source"));
        // A key found nowhere yields the default passed in, here 42.
        assertEquals(42, PropertyService.getProperty("absent.key", 42));
    }

    @Test
    void emptyValueIsRefused() throws Exception {
        Path config = Files.writeString(folder.resolve("agent.properties"), "clusterName=\n");

        // An empty value counts as undefined: init throws, and the message lists the offending
        // keys in brackets.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> PropertyService.init("-Dconfig=" + config));
        assertEquals("The following properties are undefined: [clusterName]", e.getMessage());
    }
}
