/*
 * Checks that JarFinder names where a class came from. For a class on the normal class path that
 * is its classes folder. For a class loaded from a jar built during the test, it is the jar and
 * the jar's folder.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarFinderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void namesTheClassesFolderOfAClass() {
        String dir = JarFinder.getContainingResource(JarFinder.class);
        // The returned folder holds the class file under its package path.
        assertTrue(dir, new File(dir, "com/lanvotro/common/util/JarFinder.class").isFile());
        assertEquals(dir, JarFinder.getContainingDir(JarFinder.class));
    }

    @Test
    public void namesTheJarOfAClass() throws Exception {
        // The plus and space in the name check that the location is decoded correctly from its
        // URL.
        File folder = tmp.newFolder("a+b folder");
        File jar = new File(folder, "counter.jar");
        String entry = "com/lanvotro/common/util/Counter.class";
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry(entry));
        // Copies Counter's class bytes into the jar 4096 at a time, until read returns no more.
        InputStream in = Counter.class.getClassLoader().getResourceAsStream(entry);
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        out.close();
        // A null parent stops delegation to the class path, so Counter is defined from the jar.
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);
        Class counter = loader.loadClass(Counter.class.getName());

        assertEquals(jar.getAbsolutePath(), JarFinder.getContainingResource(counter));
        // For a jar, the containing dir is the jar's folder.
        assertEquals(folder.getAbsolutePath(), JarFinder.getContainingDir(counter));
        assertEquals(jar.getAbsoluteFile(), IOUtility.getFile(counter));
        // Closing the loader releases the jar file.
        loader.close();
    }
}
