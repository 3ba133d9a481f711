/*
 * Static store for shared game values, plus a one-record persistence helper. Indexed slots, the
 * screen state and the selected index are plain statics shared by the MIDlet and its screens.
 * Reading loads record 1 of a named RecordStore into memory. Writing collects bytes in a buffer
 * that flushAndClose saves as the store's single record, so a writer must be followed by
 * flushAndClose for anything to persist.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    private static int menuId = 0;
    /**
     * Starts at 5, a value selectScreen treats as keeping the current screen.
     */
    private static int screenState = 5;
    public static int selectedIndex = 0;
    public static int[] scores;
    public static boolean resumed;
    public static String currentMenuTitle = null;
    public static int version = 0;
    private static String storeName = null;
    private static ByteArrayOutputStream writeBuffer = null;
    private static DataOutputStream writer = null;
    private static DataInputStream reader = null;
    /**
     * Fixed slot counts; an index outside 0-13, 0-10 or 0 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] values = new int[14];
    private static int[] counters = new int[11];
    private static String[] strings = new String[1];

    public static void setValue(int index, int value) {
        values[index] = value;
    }

    public static int getValue(int index) {
        return values[index];
    }

    public static void setCounter(int index, int value) {
        counters[index] = value;
    }

    public static int getCounter(int index) {
        return counters[index];
    }

    public static void setString(int index, String value) {
        strings[index] = value;
    }

    public static String getString(int index) {
        return strings[index];
    }

    public static void setMenuId(int id) {
        menuId = id;
    }

    public static int getMenuId() {
        return menuId;
    }

    public static void setScreenState(int state) {
        screenState = state;
    }

    public static int getScreenState() {
        return screenState;
    }

    /**
     * The whole record is read and the store closed before returning, so the stream works without
     * an open store; a missing store or record yields null. The reader is also kept so
     * flushAndClose can close it.
     */
    public static DataInputStream openReader(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            reader = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            reader = null;
            try {
                store.closeRecordStore();
            } catch (Exception closeException) {
            }
        }

        return reader;
    }

    /**
     * Nothing touches the store here; the name is remembered for writeRecord.
     */
    public static DataOutputStream openWriter(String name) {
        try {
            storeName = name;
            writeBuffer = new ByteArrayOutputStream();
            writer = new DataOutputStream(writeBuffer);
        } catch (Exception e) {
        }
        
        return writer;
    }

    /**
     * Writes any pending buffer first, then closes the writer and any reader; with neither open,
     * nothing happens.
     */
    public static void flushAndClose() {
        try {
            if (writeBuffer != null) {
                writeRecord();
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Updates record 1 when the store already has records, otherwise adds one, which in a new
     * store receives ID 1. The buffer reference is dropped before the store is opened, so a failed
     * write is not retried.
     */
    private static void writeRecord() {
        RecordStore store = null;
        try {
            byte[] buffer = writeBuffer.toByteArray();
            writeBuffer.close();
            writeBuffer = null;

            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, buffer, 0, buffer.length);
            } else {
                store.addRecord(buffer, 0, buffer.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeException) {
            }
        }
    }
}
