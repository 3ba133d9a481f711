/*
 * Checks ResourceLoader against the packed files on the class path. Format strings fill their
 * marks with the given arguments. Entries come either from the r0 bundle, whose header is a table
 * of 4-byte ints, or as whole files when the id carries the top bit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest {
    /**
     * The top bit of an id; when set, the low bits name a file of its own rather than an entry in
     * r0.
     */
    static final int STANDALONE = 0x80000000;

    @BeforeClass
    public static void load() {
        ResourceLoader.init();
    }

    static byte[] file(String name) throws Exception {
        DataInputStream in = new DataInputStream(ResourceLoaderTest.class.getResourceAsStream(name));
        byte[] bytes = new byte[in.available()];
        in.readFully(bytes);
        return bytes;
    }

    @Test
    public void argumentsFillTheirMarks() {
        assertEquals("Players: 3", ResourceLoader.getFormattedString(33, new String[] {"3"}));
        assertEquals("Player 2 wins with 450 points!", ResourceLoader.getFormattedString(110, new String[] {"2", "450"}));
    }

    @Test
    public void theTableServesStandaloneAndBundledEntriesUpTo87() throws Exception {
        byte[] r0 = file("r0");
        byte[] levels = file("87");
        // ByteBuffer reads big-endian by default, which matches the header as the loader reads it.
        ByteBuffer header = ByteBuffer.wrap(r0);
        assertEquals(levels.length, ResourceLoader.getDataLength(STANDALONE | 87));
        // 6-11 are standalone; 76 is the last bundled entry (length at 88)
        assertArrayEquals(Arrays.copyOfRange(r0, header.getInt(4 * 5), header.getInt(4 * 12)), ResourceLoader.loadBytes(5));
        // Slots are 4 bytes each: the int at byte 304 gives entry 76's start, and the one at byte
        // 352 its length.
        int last = header.getInt(4 * 76);
        assertArrayEquals(Arrays.copyOfRange(r0, last, last + header.getInt(4 * 88)), ResourceLoader.loadBytes(76));
        assertArrayEquals(file("86"), ResourceLoader.loadBytes(STANDALONE | 86));
        byte[] served = new byte[levels.length];
        // openStream serves the same bytes as the file itself.
        ResourceLoader.openStream(STANDALONE | 87).readFully(served);
        assertArrayEquals(levels, served);
    }
}
