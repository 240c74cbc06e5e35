/*
 * Tests the static API of Icons. Every public getter whose name starts with getIconSlot or
 * getIconForKey is found by reflection, invoked, and checked to return a non-empty icon and the
 * same instance on a second call. Blank and sized icons are checked to be square.
 * copyResourceToDirectory is checked to copy a resource byte for byte, and to throw
 * FileNotFoundException naming the missing resource or the missing folder.
 */
package com.lanvotro.icon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.swing.Icon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IconsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void everyIconGetterLoadsAndCachesItsImage() throws Exception {
        int count = 0;
        // getMethods returns only public methods, so a getter that stops being public drops out of
        // the count below.
        Method[] methods = Icons.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            String name = methods[i].getName();
            if (!name.startsWith("getIconSlot") && !name.startsWith("getIconForKey")) {
                continue;
            }
            // Invoking with a null target works only for static methods; an instance getter with
            // either prefix would throw here.
            Icon icon = (Icon) methods[i].invoke(null);
            assertTrue(name, icon.getIconWidth() > 0 && icon.getIconHeight() > 0);
            // A second call must return the very same object, which shows that the image is cached
            // rather than loaded anew.
            assertSame(name, icon, methods[i].invoke(null));
            count++;
        }
        // This number must change whenever a getter with either prefix is added or removed.
        assertEquals(103, count);
    }

    @Test
    public void blankIconsHaveTheirSize() {
        Icon blank = Icons.createBlankIcon();
        assertTrue(blank.getIconWidth() > 0);
        assertEquals(blank.getIconWidth(), blank.getIconHeight());
        Icon sized = Icons.createSizedIcon(8);
        assertEquals(8, sized.getIconWidth());
        assertEquals(8, sized.getIconHeight());
    }

    @Test
    public void copyResourceToDirectoryWritesTheImage() throws Exception {
        File dir = tmp.newFolder("out");
        Icons.copyResourceToDirectory(Icons.iconKey1, dir.getPath());
        File copy = new File(dir, Icons.iconKey1);
        assertTrue(copy.length() > 0);
        // Compares the copy with a fresh stream of the same resource, so every byte must match,
        // not just the length.
        assertArrayEquals(read(Icons.class.getResourceAsStream(Icons.iconKey1)),
                read(new FileInputStream(copy)));
    }

    @Test
    public void copyResourceToDirectoryReportsWhatIsMissing() throws Exception {
        File dir = tmp.newFolder("out");
        try {
            Icons.copyResourceToDirectory("no-such-icon.png", dir.getPath());
            fail("missing resource copied");
        } catch (FileNotFoundException e) {
            assertEquals("no-such-icon.png", e.getMessage());
        }
        // The failed copy must leave no partial file behind in the target folder.
        assertEquals(0, dir.list().length);
        File gone = new File(dir, "gone");
        try {
            Icons.copyResourceToDirectory(Icons.iconKey1, gone.getPath());
            fail("copied into a missing folder");
        } catch (FileNotFoundException e) {
            assertEquals(gone.getPath(), e.getMessage());
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            // read returns -1 at end of stream, which ends the loop; it returns 0 only for an
            // empty buffer, which buf is not.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
