import java.io.DataInputStream;

/**
 * Layer animation data for LayerRenderer: layers of 7-byte steps, each step naming a frame whose
 * 6-byte entries place 8-byte tiles (image regions or boxes).
 */
final class CharacterModel {
    byte[] entries, tiles, steps;
    short[] layerStarts, entryStarts;
    // The character whose data is loaded; set by the caller, -1 when nothing is.
    int loadedIndex = -1;

    CharacterModel() {
    }

    /**
     * Reads pak entry 'entry', all little-endian: u16 layer count L, u16 layerStarts[L + 1] (the
     * last is the step count S), 7 * S step bytes, u16 frame count F, u16 entryStarts[F + 1] (the
     * last is the entry count E), u16 tile count T, 8 * T tile bytes, 6 * E entry bytes.
     */
    final void loadEntry(String pak, int entry) {
        GameCanvas.openPakEntry(pak, entry);
        try {
            // readFully and readUnsignedByte keep reading until done and throw at the end of the
            // stream, so a short file is never taken for zeros.
            DataInputStream stream = new DataInputStream(GameCanvas.dataStream);
            int count = u16(stream);
            layerStarts = new short[count + 1];
            for (int i = 0; i <= count; i++) {
                layerStarts[i] = (short) u16(stream);
            }
            steps = new byte[7 * (layerStarts[count] & 0xffff)];
            stream.readFully(steps);
            count = u16(stream);
            entryStarts = new short[count + 1];
            for (int i = 0; i <= count; i++) {
                entryStarts[i] = (short) u16(stream);
            }
            // Tiles are indexed by the entries' tile numbers, not by frame, so they have their
            // own count.
            tiles = new byte[8 * u16(stream)];
            stream.readFully(tiles);
            entries = new byte[6 * (entryStarts[count] & 0xffff)];
            stream.readFully(entries);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameCanvas.closePak();
    }

    // One little-endian unsigned short.
    private static int u16(DataInputStream stream) throws java.io.IOException {
        return stream.readUnsignedByte() | stream.readUnsignedByte() << 8;
    }

    /**
     * Drops all data so the collector can reclaim it.
     */
    final void release() {
        entries = null;
        tiles = null;
        steps = null;
        layerStarts = null;
        entryStarts = null;
        loadedIndex = -1;
    }
}
