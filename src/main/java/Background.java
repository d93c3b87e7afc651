import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: piece rectangles plus one PNG per palette variant. The file is a u16 piece
 * count, then per piece u16 x, u16 y, u8 w, u8 h, then a u8 variant count and per variant a u32
 * length and that many PNG bytes, all big-endian.
 */
final class Background {
    // Width and height per piece, read as unsigned bytes.
    byte[] sizes;
    // Source x and y per piece, read as unsigned shorts.
    short[] rects;
    // Raw PNG bytes per variant, kept so init can be called again without a new load.
    byte[][] variants;
    Image image;

    Background() {
    }

    /**
     * Reads the sheet into memory. No image is built until init. A missing file leaves the sheet
     * empty.
     */
    final void load(String path) {
        release();
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            int count = stream.readUnsignedShort();
            rects = new short[count * 2];
            sizes = new byte[count * 2];
            for (int i = 0; i < count; i++) {
                rects[i * 2] = stream.readShort();
                rects[i * 2 + 1] = stream.readShort();
                sizes[i * 2] = stream.readByte();
                sizes[i * 2 + 1] = stream.readByte();
            }
            variants = new byte[stream.readUnsignedByte()][];
            for (int i = 0; i < variants.length; i++) {
                variants[i] = new byte[stream.readInt()];
                stream.readFully(variants[i]);
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the image of the given variant; a variant past the last one falls back to the last.
     * The piece count is not needed, since pieces are drawn straight from the one image.
     */
    final void init(int palette, int count) {
        if (variants == null || variants.length == 0) {
            return;
        }
        if (palette >= variants.length) {
            palette = variants.length - 1;
        }
        if (palette < 0) {
            palette = 0;
        }
        image = null;
        try {
            image = Image.createImage(variants[palette], 0, variants[palette].length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops everything; safe on a sheet that was never loaded.
     */
    final void release() {
        image = null;
        variants = null;
        rects = null;
        sizes = null;
    }

    /**
     * Draws piece 'piece' with its transformed top-left corner at x, y. transform is a
     * Sprite.TRANS_* code.
     */
    final void drawPiece(Graphics g, int piece, int x, int y, int transform) {
        if (image == null) {
            return;
        }
        g.drawRegion(image, rects[piece * 2] & 0xffff, rects[piece * 2 + 1] & 0xffff, sizes[piece * 2] & 255, sizes[piece * 2 + 1] & 255, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws string 'text' from the Str_index tables, one glyph piece every 13 pixels.
     */
    final void draw(Graphics g, int text, int x, int y, int transform) {
        for (int i = 0; i < GameCanvas.stringLengths[text]; i++) {
            drawPiece(g, GameCanvas.stringGlyphs[GameCanvas.stringOffsets[text] + i], x + 13 * i, y, transform);
        }
    }
}
