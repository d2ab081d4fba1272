/*
 * Checks that Finder.getRootURL gives a folder named doc whose parent is the class path root that
 * holds Finder's class file, and that repeated calls return the same object.
 */
package com.zaltenex.javadoc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;

import org.junit.jupiter.api.Test;

class FinderTest {

    @Test
    void rootURLIsTheDocFolderBesideTheClassPathRootOfFinder() throws Exception {
        URL root = Finder.getRootURL();
        URL classFile = new URL(root, "../com/zaltenex/javadoc/Finder.class");
        assertTrue(root.toExternalForm().endsWith("/doc/"), root.toString());
        assertEquals(Finder.class.getResource("Finder.class").toExternalForm(), classFile.toExternalForm());
        assertSame(root, Finder.getRootURL(), "cached");
    }
}
