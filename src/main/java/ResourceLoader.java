/*
 * Serves binary resources, images and localized strings packed into the application's jar files. A
 * resource ID carries an entry index in its low 15 bits, a bundle number from bit 16 up, and a
 * high bit that selects a standalone file. The offset table that init reads from r0 turns an ID
 * into a position and a length. loadBytes and the string fetchers each keep one open stream,
 * tracked by streamPos and stringIndex, and reuse it when the next read lies further forward; any
 * other read reopens the file. init must run before every other call, since all of them use the
 * instance or the tables it fills.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader instance = null;
    private static int[] offsets = null;
    private static int[] stringOffsets = null;
    /**
     * Byte position of resStream within currentResource, or -2 when the stream must not be reused
     * for a forward skip.
     */
    private static int streamPos = -2;
    private static DataInputStream resStream;
    private static String currentResource;
    /**
     * Id of the string whose first byte textStream sits at, or -2 when textStream must be reopened
     * before the next lazy read.
     */
    private static int stringIndex = -2;
    private static DataInputStream textStream;
    private static Image[] images = null;
    private static String[] strings;
    /**
     * Slots 0-12 hold entries 75-87, read once by init; loadBytes and openStream serve those
     * indices from memory.
     */
    private static byte[][] preloaded;
    private static String[] stringCache = null;
    /**
     * Index of the l file the strings came from; it changes only when loadLocale finishes without
     * an exception.
     */
    private static int locale = 0;

    private ResourceLoader() {}

    public static void init() {
        if(instance == null) {
            instance = new ResourceLoader();
        }

        try {
            currentResource = "r0";
            InputStream is = instance.getClass().getResourceAsStream(currentResource);
            resStream = new DataInputStream(is);
            // The header of r0 holds 89 ints: entries 0-87 are offsets, and entry 88 onward gives
            // the length of a bundle's last entry. A negative entry marks a standalone file whose
            // length is the negated value.
            offsets = new int[89];
            for(int i=0; i<offsets.length; i++) {
                offsets[i] = resStream.readInt();
            }

            // After the header, the stream sits at byte 89*4 = 356, so forward reads can skip from
            // there.
            streamPos = offsets.length * 4;
            preloaded = new byte[13][];
            // Bundle entries are read first so that each read moves forward in r0 and reuses the
            // stream. Standalone reads close that stream, so running them afterwards avoids
            // reopening r0 between bundle entries. Each slot is still null here, so loadBytes goes
            // to the file.
            for(int i=75; i<88; i++) {
                if(offsets[i] >= 0)
                    preloaded[i - 75] = loadBytes(i);
            }
            for(int i=75; i<88; i++) {
                if(offsets[i] < 0)
                    preloaded[i - 75] = loadBytes(i | 0x80000000);
            }
            stringIndex = -2;
            strings = new String[147];
            stringOffsets = new int[147];

            // Loads the language file whose index RecordStorage.getValue(2) returns; if that file
            // is missing, the string tables stay empty.
            loadLocale(RecordStorage.getValue(2));
        } catch(Exception e) { }
    }

    /**
     * Returns an entry's bytes, from preloaded when present and otherwise from its bundle or
     * standalone file; an ID of -1 yields null.
     */
    public static byte[] loadBytes(int resourceID) {
        byte[] b = null;
        if(resourceID != -1) {
            // resources from index 75 on are kept in memory
            if((resourceID & 0x7FFF) >= 75)
                b = preloaded[(resourceID & 0x7FFF) - 75];
            if(b != null)
                return b;
            try {
                // Example: ID (2 << 16) | 10 gives bundle 2, so entry 10 is read from r2. The mask
                // drops the standalone bit before the shift.
                int bundleNum = (resourceID & 0x7FFFFFFF) >> 16;
                // reuse the open bundle stream only when reading forward in the same bundle
                DataInputStream str;
                // A target offset below streamPos would need a backward seek, which the stream
                // cannot do, so that case reopens the file. Example: with streamPos 356 and offset
                // 500, the stream skips 144 bytes.
                if(streamPos == -2 || offsets[(resourceID & 0x7FFF)] < streamPos || !(currentResource.equals("r"+bundleNum))
                      || (resourceID & 0x80000000) != 0) {
                    if(resStream != null) {
                        resStream.close();
                        resStream = null;
                    }
                    currentResource = "r"+bundleNum;
                    str = openStream(resourceID);
                } else {
                    str = resStream;
                    str.skipBytes(offsets[(resourceID & 0x7FFF)] - streamPos);
                }
                b = new byte[getDataLength(resourceID)];
                str.readFully(b);
                // A bundle read leaves the stream just past the entry, so the next forward read
                // can skip from there. A standalone file is closed, and its read clears the
                // recorded position.
                if((resourceID & 0x80000000) == 0) {
                    streamPos = offsets[(resourceID & 0x7FFF)]+b.length;
                    resStream = str;
                } else {
                    streamPos = -2;
                    str.close();
                    resStream = str = null;
                }
            } catch(Exception e) { }
        }
        return b;
    }

    /**
     * Returns a stream positioned at the entry's first byte, built over preloaded bytes when the
     * slot is filled.
     */
    public static DataInputStream openStream(int resourceID) {
        DataInputStream str = null;
        if(resourceID != -1) {
            try {
                // resources from index 75 on are read from memory if present
                if((resourceID & 0x7FFF) >= 75) {
                    int slot = (resourceID & 0x7FFF) - 75;
                    if(preloaded[slot] != null) {
                        str = new DataInputStream(
                                new ByteArrayInputStream(preloaded[slot])
                        );
                    }
                }
                if(str == null) {
                    // the high bit selects a standalone file instead of a bundle
                    String bundle;
                    if((resourceID & 0x80000000) != 0) {
                        // Example: ID 0x80000000 | 80 opens the file named 80.
                        bundle = "" + (resourceID & 0x7FFF);
                    } else {
                        bundle = "r" + ((resourceID & 0x7FFFFFFF) >> 16);
                    }
                    InputStream is = instance.getClass().getResourceAsStream(bundle);
                    str = new DataInputStream(is);
                    if((resourceID & 0x80000000) == 0) {
                        str.skipBytes(offsets[(resourceID & 0x7FFF)]);
                    }
                }
            } catch(Exception e) { }
        }
        // The caller now moves the returned stream, so the recorded position is dropped; loadBytes
        // sets it again after it reads.
        streamPos = -2;
        return str;
    }

    public static Image loadImage(int resourceID) {
        Image img = null;
        if(resourceID != -1) {
            byte[] b = loadBytes(resourceID);
            try {
                img = Image.createImage(b, 0, b.length);
            } catch(Exception e) { }
        }
        return img;
    }

    /**
     * For a standalone file, the length is the negated table value; for a bundle entry, it is the
     * distance to the next non-negative offset.
     */
    public static int getDataLength(int resourceID) {
        int length = 0;
        if(resourceID != -1) {
            int base = (resourceID & 0x7FFF);
            if((resourceID & 0x80000000) == 0) {
                int nextBase = base+1;
                // Negative entries are standalone files that belong to no bundle, so they are
                // skipped. Example: offsets 100, -500 and 340 at entries 3, 4 and 5 give entry 3 a
                // length of 240.
                while(offsets[nextBase] < 0)
                    nextBase++;
                // A next offset that is no larger starts another bundle, so this entry is the last
                // in its bundle and its length comes from the table after entry 87.
                if(nextBase >= 88 || offsets[nextBase] <= offsets[base]) {
                    return offsets[88 + ((resourceID & 0x7FFFFFFF) >> 16)];
                } else {
                    return offsets[nextBase] - offsets[base];
                }
            } else {
                // standalone files store their length as a negative offset
                return -(offsets[base]);
            }
        }
        return length;
    }

    /**
     * Releases both open streams and resets their positions, so the next read of each kind reopens
     * its file.
     */
    public static void close() {
        try {
            if(resStream != null) {
                streamPos = -2;
                resStream.close();
                resStream = null;
            }

            if(textStream != null) {
                stringIndex = -2;
                textStream.close();
                textStream = null;
            }
        } catch(Exception e) { }
    }

    /**
     * Replaces the string tables with those of file l<index>; a missing file returns at once and
     * keeps the current locale.
     */
    public static void loadLocale(int localeIndex) {
        try {
            InputStream l = instance.getClass().getResourceAsStream("l"+localeIndex);
            if(l == null) {
                return;
            }
            if(textStream != null)
                textStream.close();
            textStream = new DataInputStream(l);
            // Passes over the header to reach the table of 147 absolute string offsets.
            textStream.skipBytes(7);
            textStream.readUTF();
            for(int i=0; i<stringOffsets.length; i++) {
                stringOffsets[i] = textStream.readInt();
            }

            // All strings are read up front; the lazy path in getFormattedString runs only for
            // entries left null when reading stopped on an exception.
            for(int i=0; i<strings.length; i++) {
                strings[i] = textStream.readUTF();
            }
            // textStream now sits past the last string, so its position matches no id.
            stringIndex = -2;
            locale = localeIndex;
        } catch(Exception e) { }
    }

    // The code and display name at the head of language file i, or null when there is none.
    private static String[] readHeader(int i) {
        try {
            // A missing file gives a null stream, so the first readUTF throws and the method
            // returns null.
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("l"+i));
            String[] header = { in.readUTF(), in.readUTF() };
            in.close();
            return header;
        } catch(Exception e) { }
        return null;
    }

    /**
     * Counts files l0, l1 and onward up to the first missing one, then reads each display name; a
     * gap in the numbering hides every later file.
     */
    public static String[] getNames() {
        int count = 0;
        while(readHeader(count) != null)
            count++;
        String[] names = new String[count];
        for(int i=0; i<count; i++) {
            names[i] = readHeader(i)[1];
        }
        return names;
    }

    // The language whose code is the phone's microedition.locale, or -1.
    public static int getSelectedIndex() {
        String[] header;
        for(int i=0; (header = readHeader(i)) != null; i++) {
            // A null property never equals a header code, so in that case the result is -1.
            if(header[0].equals(System.getProperty("microedition.locale")))
                return i;
        }
        return -1;
    }

    ////////////////////////////
    // Language string fetchers
    ////////////////////////////
    private static String replace(String string, String tag, String with) {
        int i = string.indexOf(tag);
        if(i >= 0) {
            return string.substring(0, i)+with+string.substring(i+tag.length());
        }
        return string;
    }

    public synchronized static String getString(int id) {
        return getFormattedString(id, null);
    }

    /**
     * Looks up string id, reading it lazily from the locale file when its table entry is null,
     * then fills placeholders. It is synchronized because every lookup shares textStream and
     * stringIndex.
     */
    public synchronized static String getFormattedString(int id, String[] args) {
        String out = null;
        if(id != -1) {
            try {
                out = strings[id];
                if(out == null) {
                    // The file is reopened when no position is known or the target lies behind it,
                    // because the stream only moves forward. The offsets are absolute, so skipping
                    // from the file start lands exactly.
                    if(stringIndex == -2 || id < stringIndex) {
                        if(textStream != null) {
                            textStream.close();
                            textStream = null;
                        }
                        InputStream l = instance.getClass().getResourceAsStream("l"+locale);
                        textStream = new DataInputStream(l);
                        textStream.skipBytes(stringOffsets[id]);
                    } else {
                        // After string n is read, the stream sits at the start of string n+1,
                        // which is stringIndex. Example: with stringIndex 11 and id 14, the stream
                        // skips offsets[14] - offsets[11] bytes.
                        textStream.skipBytes(stringOffsets[id] - stringOffsets[stringIndex]);
                    }
                    out = textStream.readUTF();
                    // Id 146 is the last of the 147 strings, so no following string's offset
                    // exists.
                    if(id < 146) {
                        stringIndex = id+1;
                    } else {
                        stringIndex = -2;
                    }
                    strings[id] = out;
                }

                if(args != null) {
                    // A single argument fills the first %U; several arguments fill the first %0U,
                    // %1U and so on by position.
                    if(args.length == 1) {
                        out = replace(out, "%U", args[0]);
                        return out;
                    }
                    for(int i=0; i<args.length; i++) {
                        out = replace(out, "%"+i+"U", args[i]);
                    }
                }
            } catch(Exception e) { }
        }
        return out;
    }
}
