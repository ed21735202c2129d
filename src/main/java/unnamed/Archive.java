package unnamed;

import java.io.InputStream;

/**
 * The game's data: entry N is the resource "/data/N", read whole. Entries 0-8 are the font
 * descriptors of the nine font slots, read by createFont through getFirstEntry / getNextEntry.
 */
public final class Archive {

    /**
     * The whole entry, read afresh on each call since callers may change it, or null when there
     * is none.
     */
    public static byte[] readBytes(int id) {
        InputStream in = null;
        try {
            in = Archive.class.getResourceAsStream("/data/" + id);
            if (in == null) {
                return null;
            }
            byte[] data = new byte[1024];
            int size = 0;
            int n;
            // Reading ends at the first read that returns no bytes; the end of the stream gives
            // -1.
            while ((n = in.read(data, size, data.length - size)) > 0) {
                size += n;
                if (size == data.length) {
                    // A full buffer doubles before the next read, so read always has room: 1024,
                    // 2048, 4096 and so on.
                    byte[] grown = new byte[size * 2];
                    System.arraycopy(data, 0, grown, 0, size);
                    data = grown;
                }
            }
            // The copy is cut to the bytes actually read, so the array length is the entry size.
            byte[] result = new byte[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        } catch (Exception e) {
            // A failed read gives null, the same as a missing entry.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** The descriptor of the first font of a group (slots 0, 4 and 7 start the groups). */
    public static Object getFirstEntry(int slot) {
        return readBytes(slot);
    }

    /** The descriptor of font slot in the group that starts at firstSlot. */
    public static Object getNextEntry(int firstSlot, int slot) {
        // Only slot names the entry; firstSlot plays no part.
        return readBytes(slot);
    }

    /** Called after each loading step: nothing is cached here, so this hands freed memory back. */
    public static void releaseCache() {
        System.gc();
    }
}
