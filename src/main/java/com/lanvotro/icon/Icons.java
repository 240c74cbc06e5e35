/*
 * Loads PNG images packaged beside this class as Swing icons and keeps each one in a static map,
 * so repeat requests return the same instance. Many static getters pass either a named file
 * constant or an entry of the resourceKeys array to loadIcon. loadIcon checks iconCache before
 * resolving the name against a class that is looked up lazily through loadClass.
 * copyResourceToDirectory shares that lazily resolved class to stream a packaged resource into a
 * directory on disk. toGrayscale derives a gray copy of an icon, and the blank-icon factories
 * build BlankIcon objects outside the cache.
 */
package com.lanvotro.icon;

import com.lanvotro.common.util.IOUtility;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icon resources and manages them in a cache.
 */
public final class Icons {

    /**
     * The private constructor means the class is used only through its static members; nothing
     * here creates an instance.
     */
    private Icons() { }

    /**
     * Holds the package path of this class with a trailing slash, so prepending it turns a bare
     * file name into a full classpath resource name.
     */
    private static final String resourcePrefix = "com/lanvotro/icon/";

    /**
     * Each iconKey constant is a bare file name that loadIcon resolves relative to the package of
     * resourceClass, so iconKey1 is looked up as com/lanvotro/icon/key1.png; the name itself is
     * also the cache key.
     */
    public static final String iconKey1 = "key1.png";
    public static final String iconKey2 = "key2.png";
    public static final String iconKey3 = "key3.png";
    public static final String iconKey4 = "key4.png";
    public static final String iconKey5 = "key5.png";
    public static final String iconKey6 = "key6.png";
    public static final String iconKey7 = "key7.png";
    public static final String iconKey8 = "key8.png";
    public static final String iconKey9 = "key9.png";
    public static final String iconKey10 = "key10.png";
    public static final String iconKey11 = "key11.png";
    public static final String iconKey12 = "key12.png";
    public static final String iconKey13 = "key13.png";
    public static final String iconKey14 = "key14.png";
    public static final String iconKey15 = "key15.png";
    public static final String iconKey16 = "key16.png";
    public static final String iconKey17 = "key17.png";
    public static final String iconKey18 = "key18.png";
    public static final String iconKey19 = "key19.png";
    public static final String iconKey20 = "key20.png";

    public static final String iconKey21 = "key21.png";
    public static final String iconKey22 = "key22.png";
    public static final String iconKey23 = "key23.png";
    public static final String iconKey24 = "key24.png";
    public static final String iconKey25 = "key25.png";
    public static final String iconKey26 = "key26.png";
    public static final String iconKey27 = "key27.png";
    public static final String iconKey28 = "key28.png";
    public static final String iconKey29 = "key29.png";
    public static final String iconKey30 = "key30.png";
    public static final String iconKey31 = "key31.png";

    /**
     * Holds 74 entries, indexes 0 to 73, which the getIconSlot methods read by position. Index 8
     * is a class name rather than an image and is the one passed to loadClass when resourceClass
     * is first needed. Reordering or resizing the array changes which class is loaded and which
     * file each slot getter returns.
     */
    private static String[] resourceKeys = new String[] {
        "slot0.png",
        "slot1.png",
        "slot2.png",
        "slot3.png",
        "slot4.png",
        "slot5.png",
        "slot6.png",
        "slot7.png",
        "com.lanvotro.icon.Icons",
        "slot9.png",
        "slot10.png",
        "slot11.png",
        "slot12.png",
        "slot13.png",
        "slot14.png",
        "slot15.png",
        "slot16.png",
        "slot17.png",
        "slot18.png",
        "slot19.png",
        "slot20.png",
        "slot21.png",
        "slot22.png",
        "slot23.png",
        "slot24.png",
        "slot25.png",
        "slot26.png",
        "slot27.png",
        "slot28.png",
        "slot29.png",
        "slot30.png",
        "slot31.png",
        "slot32.png",
        "slot33.png",
        "slot34.png",
        "slot35.png",
        "slot36.png",
        "slot37.png",
        "slot38.png",
        "slot39.png",
        "slot40.png",
        "slot41.png",
        "slot42.png",
        "slot43.png",
        "slot44.png",
        "slot45.png",
        "slot46.png",
        "slot47.png",
        "slot48.png",
        "slot49.png",
        "slot50.png",
        "slot51.png",
        "slot52.png",
        "slot53.png",
        "slot54.png",
        "slot55.png",
        "slot56.png",
        "slot57.png",
        "slot58.png",
        "slot59.png",
        "slot60.png",
        "slot61.png",
        "slot62.png",
        "slot63.png",
        "slot64.png",
        "slot65.png",
        "slot66.png",
        "slot67.png",
        "slot68.png",
        "slot69.png",
        "slot70.png",
        "slot71.png",
        "slot72.png",
        "slot73.png"
    };

    /**
     * Concatenates prefix and name without adding or checking separators, so
     * withPrefix("key1.png") yields "com/lanvotro/icon/key1.png", while a name starting with a
     * slash would produce a double slash.
     */
    public static String withPrefix(String name) {

        return (new StringBuffer()).append(resourcePrefix).append(name).toString();
    }

    /**
     * Slot getters index resourceKeys directly: this one reads entry 59, "slot59.png", and hands
     * it to loadIcon, so the icon is cached under that file name.
     */
    public static Icon getIconSlot59() {
        return loadIcon(resourceKeys[59]);
    }

    /**
     * Key getters pass a named constant instead of an array entry; iconKey30 resolves to key30.png
     * beside this class and shares its cache entry with any other call using the same string.
     */
    public static Icon getIconForKey30() {
        return loadIcon(iconKey30);
    }

    public static Icon getIconSlot31() {
        return loadIcon(resourceKeys[31]);
    }

    public static Icon getIconSlot45() {
        return loadIcon(resourceKeys[45]);
    }

    public static Icon getIconForKey16() {
        return loadIcon(iconKey16);
    }

    public static Icon getIconSlot1() {
        return loadIcon(resourceKeys[1]);
    }

    public static Icon getIconSlot72() {
        return loadIcon(resourceKeys[72]);
    }

    public static Icon getIconSlot14() {
        return loadIcon(resourceKeys[14]);
    }

    public static Icon getIconSlot6() {
        return loadIcon(resourceKeys[6]);
    }

    public static Icon getIconSlot43() {
        return loadIcon(resourceKeys[43]);
    }

    public static Icon getIconForKey8() {
        return loadIcon(iconKey8);
    }

    public static Icon getIconForKey28() {
        return loadIcon(iconKey28);
    }

    public static Icon getIconSlot42() {
        return loadIcon(resourceKeys[42]);
    }

    public static Icon getIconSlot66() {
        return loadIcon(resourceKeys[66]);
    }

    public static Icon getIconSlot16() {
        return loadIcon(resourceKeys[16]);
    }

    public static Icon getIconSlot28() {
        return loadIcon(resourceKeys[28]);
    }

    public static Icon getIconSlot57() {
        return loadIcon(resourceKeys[57]);
    }

    public static Icon getIconSlot60() {
        return loadIcon(resourceKeys[60]);
    }

    public static Icon getIconSlot15() {
        return loadIcon(resourceKeys[15]);
    }

    public static Icon getIconSlot17() {
        return loadIcon(resourceKeys[17]);
    }

    public static Icon getIconSlot63() {
        return loadIcon(resourceKeys[63]);
    }

    public static Icon getIconSlot46() {
        return loadIcon(resourceKeys[46]);
    }

    public static Icon getIconSlot58() {
        return loadIcon(resourceKeys[58]);
    }

    public static Icon getIconSlot49() {
        return loadIcon(resourceKeys[49]);
    }

    public static Icon getIconSlot0() {
        return loadIcon(resourceKeys[0]);
    }

    public static Icon getIconForKey13() {
        return loadIcon(iconKey13);
    }

    public static Icon getIconSlot7() {
        return loadIcon(resourceKeys[7]);
    }

    public static Icon getIconSlot55() {
        return loadIcon(resourceKeys[55]);
    }

    public static Icon getIconForKey10() {
        return loadIcon(iconKey10);
    }

    public static Icon getIconForKey2() {
        return loadIcon(iconKey2);
    }

    public static Icon getIconForKey7() {
        return loadIcon(iconKey7);
    }

    /**
     * Declared as ImageIcon rather than Icon, which works because loadIcon already returns
     * ImageIcon; callers of this getter and getIconForKey24 can use ImageIcon methods without a
     * cast.
     */
    public static ImageIcon getIconForKey18() {
        return loadIcon(iconKey18);
    }

    public static Icon getIconForKey12() {
        return loadIcon(iconKey12);
    }

    public static Icon getIconForKey14() {
        return loadIcon(iconKey14);
    }

    public static Icon getIconSlot19() {
        return loadIcon(resourceKeys[19]);
    }

    public static Icon getIconForKey1() {
        return loadIcon(iconKey1);
    }

    public static Icon getIconSlot21() {
        return loadIcon(resourceKeys[21]);
    }

    public static Icon getIconSlot64() {
        return loadIcon(resourceKeys[64]);
    }

    public static Icon getIconSlot53() {
        return loadIcon(resourceKeys[53]);
    }

    public static Icon getIconSlot71() {
        return loadIcon(resourceKeys[71]);
    }

    public static Icon getIconForKey3() {
        return loadIcon(iconKey3);
    }

    public static Icon getIconSlot61() {
        return loadIcon(resourceKeys[61]);
    }

    public static Icon getIconSlot30() {
        return loadIcon(resourceKeys[30]);
    }

    public static Icon getIconSlot48() {
        return loadIcon(resourceKeys[48]);
    }

    public static Icon getIconSlot39() {
        return loadIcon(resourceKeys[39]);
    }

    public static Icon getIconSlot44() {
        return loadIcon(resourceKeys[44]);
    }

    public static Icon getIconSlot51() {
        return loadIcon(resourceKeys[51]);
    }

    public static Icon getIconSlot62() {
        return loadIcon(resourceKeys[62]);
    }

    public static Icon getIconSlot3() {
        return loadIcon(resourceKeys[3]);
    }

    public static Icon getIconSlot9() {
        return loadIcon(resourceKeys[9]);
    }

    public static Icon getIconSlot35() {
        return loadIcon(resourceKeys[35]);
    }

    public static Icon getIconSlot67() {
        return loadIcon(resourceKeys[67]);
    }

    public static Icon getIconSlot52() {
        return loadIcon(resourceKeys[52]);
    }

    public static Icon getIconSlot65() {
        return loadIcon(resourceKeys[65]);
    }

    public static Icon getIconSlot41() {
        return loadIcon(resourceKeys[41]);
    }

    /**
     * @return a new blank icon
     */
    public static Icon createBlankIcon() {
        // Unlike the resource getters, this bypasses iconCache, so each call yields a distinct
        // instance.
        return new BlankIcon();
    }

    /**
     * @param size -- passed to the blank icon
     * @return a new blank icon
     */
    public static Icon createSizedIcon(int size) {
        // The size is forwarded unchanged and nothing is cached, so two calls with the same size
        // still give two separate objects.
        return new BlankIcon(size);
    }

    public static Icon getIconSlot26() {
        return loadIcon(resourceKeys[26]);
    }

    public static Icon getIconSlot4() {
        return loadIcon(resourceKeys[4]);
    }

    public static Icon getIconSlot70() {
        return loadIcon(resourceKeys[70]);
    }

    public static Icon getIconForKey26() {
        return loadIcon(iconKey26);
    }

    public static Icon getIconForKey29() {
        return loadIcon(iconKey29);
    }

    public static Icon getIconForKey23() {
        return loadIcon(iconKey23);
    }

    public static Icon getIconSlot13() {
        return loadIcon(resourceKeys[13]);
    }

    public static Icon getIconSlot68() {
        return loadIcon(resourceKeys[68]);
    }

    public static Icon getIconSlot54() {
        return loadIcon(resourceKeys[54]);
    }

    public static Icon getIconForKey15() {
        return loadIcon(iconKey15);
    }

    public static Icon getIconSlot18() {
        return loadIcon(resourceKeys[18]);
    }

    public static Icon getIconSlot10() {
        return loadIcon(resourceKeys[10]);
    }

    public static ImageIcon getIconForKey24() {
        return loadIcon(iconKey24);
    }

    public static Icon getIconForKey21() {
        return loadIcon(iconKey21);
    }

    public static Icon getIconSlot20() {
        return loadIcon(resourceKeys[20]);
    }

    public static Icon getIconSlot50() {
        return loadIcon(resourceKeys[50]);
    }

    /**
     * Entry 73 is the last index in resourceKeys and the upper bound for any slot getter; a higher
     * index would throw ArrayIndexOutOfBoundsException.
     */
    public static Icon getIconSlot73() {
        return loadIcon(resourceKeys[73]);
    }

    public static Icon getIconForKey27() {
        return loadIcon(iconKey27);
    }

    public static Icon getIconSlot12() {
        return loadIcon(resourceKeys[12]);
    }

    public static Icon getIconSlot36() {
        return loadIcon(resourceKeys[36]);
    }

    public static Icon getIconSlot29() {
        return loadIcon(resourceKeys[29]);
    }

    public static Icon getIconSlot32() {
        return loadIcon(resourceKeys[32]);
    }

    public static Icon getIconSlot22() {
        return loadIcon(resourceKeys[22]);
    }

    public static Icon getIconForKey19() {
        return loadIcon(iconKey19);
    }

    /**
     * Loads the same iconKey19 as getIconForKey19, so once either has run, both return the very
     * same cached ImageIcon, and a change made to it through one is visible through the other.
     */
    public static Icon getIconForKey19Alt() {
        return loadIcon(iconKey19);
    }

    public static Icon getIconForKey20() {
        return loadIcon(iconKey20);
    }

    public static Icon getIconSlot38() {
        return loadIcon(resourceKeys[38]);
    }

    public static Icon getIconSlot33() {
        return loadIcon(resourceKeys[33]);
    }

    public static Icon getIconSlot5() {
        return loadIcon(resourceKeys[5]);
    }

    public static Icon getIconSlot25() {
        return loadIcon(resourceKeys[25]);
    }

    public static Icon getIconSlot11() {
        return loadIcon(resourceKeys[11]);
    }

    public static Icon getIconForKey17() {
        return loadIcon(iconKey17);
    }

    public static Icon getIconSlot27() {
        return loadIcon(resourceKeys[27]);
    }

    public static Icon getIconSlot2() {
        return loadIcon(resourceKeys[2]);
    }

    public static Icon getIconSlot23() {
        return loadIcon(resourceKeys[23]);
    }

    public static Icon getIconForKey25() {
        return loadIcon(iconKey25);
    }

    public static Icon getIconForKey11() {
        return loadIcon(iconKey11);
    }

    public static Icon getIconSlot34() {
        return loadIcon(resourceKeys[34]);
    }

    public static Icon getIconSlot56() {
        return loadIcon(resourceKeys[56]);
    }

    public static Icon getIconSlot24() {
        return loadIcon(resourceKeys[24]);
    }

    public static Icon getIconSlot69() {
        return loadIcon(resourceKeys[69]);
    }

    public static Icon getIconSlot47() {
        return loadIcon(resourceKeys[47]);
    }

    public static Icon getIconForKey6() {
        return loadIcon(iconKey6);
    }

    public static Icon getIconForKey5() {
        return loadIcon(iconKey5);
    }

    public static Icon getIconForKey9() {
        return loadIcon(iconKey9);
    }

    public static Icon getIconForKey31() {
        return loadIcon(iconKey31);
    }

    public static Icon getIconSlot37() {
        return loadIcon(resourceKeys[37]);
    }

    public static Icon getIconSlot40() {
        return loadIcon(resourceKeys[40]);
    }

    /**
     * Produces a gray copy of the given icon without altering the source icon. A null icon, or one
     * whose image is null, fails with NullPointerException at getImage or getSource.
     */
    protected static ImageIcon toGrayscale(ImageIcon icon) {
        // Brightened gray version of the icon's image:
        GrayFilter gf = new GrayFilter(true, 10);
        // The second GrayFilter argument is the gray percentage on a 0 to 100 scale. The filtered
        // source works on demand, so pixels are converted only when the new image is produced, not
        // copied up front.
        FilteredImageSource src = new FilteredImageSource(
                icon.getImage().getSource(),
                gf);

        Toolkit tk = Toolkit.getDefaultToolkit();
        // The default Toolkit turns the filtered producer into an Image. The result is wrapped in
        // a fresh ImageIcon and never stored in iconCache, so repeat calls build new images.
        Image img = tk.createImage(src);

        return new ImageIcon(img);
    }

    /**
     * fileName must name an existing directory; the resource is written into it under its own
     * name, so copying "key1.png" into "/tmp/out" creates /tmp/out/key1.png.
     */
    public static void copyResourceToDirectory(String resource, String fileName)
        throws IOException {

        // Uses the same lazy lookup of resourceClass as loadIcon, so whichever method runs first
        // triggers loadClass and later calls reuse the stored class. A resource name without a
        // leading slash resolves against that class's package.
        InputStream in = (resourceClass == null
                ? (resourceClass = loadClass(resourceKeys[8]))
                : resourceClass).getResourceAsStream(resource);
        // A missing resource is reported before any file is created, with the resource name as the
        // exception message.
        if (in == null) {
            throw new FileNotFoundException(resource);
        }

        File outputDirectory = new File(fileName);
        // Only existence is checked; if the path exists but cannot hold the new file, opening the
        // output stream throws instead.
        if (!outputDirectory.exists()) {
            throw new FileNotFoundException(fileName);
        }
        // A resource name containing slashes keeps them in the output path, so those
        // subdirectories must already exist under fileName for the write to succeed.
        File outputFile = new File(fileName + File.separator + resource);
        // Opening the stream creates the file or truncates an existing one, so a previous copy
        // with the same name is overwritten.
        FileOutputStream out = new FileOutputStream(outputFile);
        IOUtility.copy(in, out);
    }

    // Resolved lazily on first use.
    static Class resourceClass;

    /**
     * Returns the cached icon when this exact resource string was loaded before. Otherwise it
     * resolves the name through resourceClass, wraps the URL in a new ImageIcon and stores it, so
     * later calls get that same instance. Keys are compared as strings, so "key1.png" and
     * "/com/lanvotro/icon/key1.png" name the same resource but get separate cache entries.
     */
    public static ImageIcon loadIcon(String resource) {
        // The raw HashMap returns Object, hence the cast; a null result means the name has not
        // been loaded yet, since the value stored is always a newly created ImageIcon.
        ImageIcon icon = (ImageIcon) iconCache.get(resource);
        if (icon != null) {
            return icon;
        }
        // Class.getResource resolves a name without a leading slash relative to the class's
        // package, which is why bare names such as "slot3.png" work here.
        icon = new ImageIcon((resourceClass == null
                ? (resourceClass = loadClass(resourceKeys[8]))
                : resourceClass).getResource(resource));
        // Entries are never removed, so the cache keeps each loaded icon for the life of the
        // class.
        iconCache.put(resource, icon);
        return icon;
    }

    /**
     * Maps resource name to ImageIcon; it is read and written only inside loadIcon, so the
     * resource getters all go through that one path.
     */
    private static HashMap iconCache = new HashMap();

    /**
     * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError that
     * keeps the original as its cause, so callers such as loadIcon need no throws clause.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }

    // Decodes a string stored in obfuscated form.
    private static char[] toXorChars(String s) {
        // toCharArray returns a fresh array, so the XOR steps that follow never touch the String
        // passed in.
        char ac[] = s.toCharArray();
        // Only a one-character input is altered, by XOR with '0'; longer inputs come back as their
        // unchanged characters.
        if(ac.length < 2)
            ac[0] ^= '0';
        return ac;
    }

    /**
     * XORs each character in place with a key that repeats every five positions, then builds and
     * interns a String, so equal results share one instance. The array passed in is overwritten,
     * so a caller cannot reuse it afterwards expecting its original contents.
     */
    private static String fromXorChars(char ac[]) {
        int i = ac.length;
        // The key is chosen by j % 5: position 0 uses 123, 1 uses 59, 2 uses 31, 3 uses 127 and 4
        // uses 48, so index 7, with 7 % 5 = 2, is XORed with 31.
        for(int j = 0; j < i; j++)
            ac[j] ^= j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 48 : 127 : 31 : 59 : 123;

        return (new String(ac)).intern();
    }
}
