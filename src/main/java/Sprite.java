import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite sheets, fonts and animations.
 *
 * Data format read by load (numbers little-endian, s = signed):
 *   u8 kind (0 = art sheet, 1 = font sheet), u8 paletteCount, per palette a u32 ARGB colour;
 *   font sheets then: u8 device font size (Font.SIZE_*), u8 device font style (Font.STYLE_*);
 *   art sheets then: u16 frameCount, per frame u16 width, u16 height, s16 x offset, s16 y offset;
 *     u16 animCount, per animation u8 stepCount, per step u16 frame, s16 dx, s16 dy.
 * The char map given to setCharMap is a list of u16 character codes: glyph i draws character i.
 * The glyph art of the fonts is not in the data: a font sheet draws and measures its glyphs with
 * the device font. The art is missing too: each frame is a blank image of its own size, filled
 * with its palette's colour (alpha 0: transparent).
 */
public final class Sprite {
    /**
     * Shared by every sheet: setGraphics must run before any draw call, and each draw goes to the
     * Graphics set last.
     */
    private static Graphics g;
    /**
     * Starts empty, so until setCharMap runs every character encodes to -1 and text draws nothing.
     */
    private static char[] charMap = new char[0];
    /**
     * Result slot shared by all sheets; drawText and layoutText call measure too, so read it
     * before the next such call.
     */
    public static int measuredWidth;

    private byte[] data;
    private boolean font;
    private Font deviceFont;
    private int[] colours;
    private short[] frameWidths, frameHeights, offsetsX, offsetsY;
    private short[][] steps;
    public Image[][] imageCache;
    public int paletteCount;
    public int palette;
    public int spacing;
    private short[] lastLayout;

    public static void setGraphics(Graphics graphics) {
        g = graphics;
    }

    public static void setCharMap(byte[] map) {
        // Two bytes per code; an odd last byte is dropped. The bytes 0x41 0x00 give 'A'.
        charMap = new char[map.length >> 1];
        for (int i = 0; i < charMap.length; i++) {
            charMap[i] = (char) (u8(map, 2 * i) | u8(map, 2 * i + 1) << 8);
        }
    }

    /** Glyph indices of the text's characters; a character the map lacks gets -1. */
    public static short[] encodeText(String text) {
        short[] glyphs = new short[text.length()];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = -1;
            // If a code is listed twice, the first index wins.
            for (int j = 0; j < charMap.length; j++) {
                if (charMap[j] == text.charAt(i)) {
                    glyphs[i] = (short) j;
                    break;
                }
            }
        }
        return glyphs;
    }

    private static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    private static short s16(byte[] b, int i) {
        return (short) (u8(b, i) | u8(b, i + 1) << 8);
    }

    public void load(byte[] bytes, int offset) {
        data = bytes;
        font = bytes[offset] == 1;
        paletteCount = u8(bytes, offset + 1);
        int p = offset + 2;
        colours = new int[paletteCount];
        for (int i = 0; i < paletteCount; i++, p += 4) {
            // Two little-endian halves make the u32: the bytes 11 22 33 44 (hex) give 0x44332211.
            // The mask keeps the low half's sign out of the high half.
            colours[i] = s16(bytes, p) & 0xFFFF | s16(bytes, p + 2) << 16;
        }
        if (font) {
            // getFont takes style before size, so the style byte at p+1 is passed first.
            deviceFont = Font.getFont(Font.FACE_SYSTEM, u8(bytes, p + 1), u8(bytes, p));
            return;
        }
        int count = s16(bytes, p);
        p += 2;
        frameWidths = new short[count];
        frameHeights = new short[count];
        offsetsX = new short[count];
        offsetsY = new short[count];
        for (int i = 0; i < count; i++, p += 8) {
            frameWidths[i] = s16(bytes, p);
            frameHeights[i] = s16(bytes, p + 2);
            offsetsX[i] = s16(bytes, p + 4);
            offsetsY[i] = s16(bytes, p + 6);
        }
        steps = new short[s16(bytes, p)][];
        p += 2;
        for (int i = 0; i < steps.length; i++) {
            steps[i] = new short[3 * u8(bytes, p++)];
            for (int j = 0; j < steps[i].length; j++, p += 2) {
                steps[i][j] = s16(bytes, p);
            }
        }
    }

    /** Builds the images of frames first..last (-1: the last frame) in the given palette. */
    public void buildCache(int pal, int first, int last, int unused) {
        if (imageCache == null) {
            // Made for font sheets too, so drawFrame finds an empty palette row there and draws
            // nothing.
            imageCache = new Image[paletteCount][];
        }
        if (font) {
            return;
        }
        if (imageCache[pal] == null) {
            imageCache[pal] = new Image[frameWidths.length];
        }
        if (last < 0) {
            last = frameWidths.length - 1;
        }
        for (int f = first; f <= last; f++) {
            if (frameWidths[f] > 0 && frameHeights[f] > 0) {
                int[] argb = new int[frameWidths[f] * frameHeights[f]];
                for (int i = 0; i < argb.length; i++) {
                    argb[i] = colours[pal];
                }
                // With alpha processed, a colour whose alpha is 0 gives a fully transparent frame.
                imageCache[pal][f] = Image.createRGBImage(argb, frameWidths[f], frameHeights[f], true);
            }
        }
    }

    public void releaseData() {
        data = null;
    }

    public void setPalette(int pal) {
        palette = pal;
    }

    public short getFrameWidth(int f) {
        return font ? (short) deviceFont.charWidth(charMap[f]) : frameWidths[f];
    }

    public short getFrameHeight(int f) {
        return font ? (short) deviceFont.getHeight() : frameHeights[f];
    }

    public int getOffset(int f) {
        return font ? 0 : offsetsY[f];
    }

    public int getAnimLength(int anim) {
        return steps[anim].length / 3;
    }

    public int getAnimFrame(int anim, int step) {
        return steps[anim][3 * step];
    }

    /** Flags bit 0 mirrors the frame around x. */
    public void drawFrame(int f, int x, int y, int flags) {
        // A palette that is unbuilt or past the cache, or a frame that is unbuilt or has no area,
        // draws nothing.
        Image[] cached = imageCache == null || palette >= imageCache.length ? null : imageCache[palette];
        if (cached == null || cached[f] == null) {
            return;
        }
        if ((flags & 1) != 0) {
            // Transform 2 is the MIDP mirror transform. The frame flips to the other side of x:
            // with width 10, x offset 3 and x 50 it covers 53..62 plain and 37..46 mirrored.
            g.drawRegion(cached[f], 0, 0, frameWidths[f], frameHeights[f], 2, x - offsetsX[f] - frameWidths[f], y + offsetsY[f], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(cached[f], x + offsetsX[f], y + offsetsY[f], Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawAnimFrame(int anim, int step, int x, int y, int flags) {
        short[] s = steps[anim];
        // The step's x shift flips with the frame, so the whole animation mirrors around x.
        int dx = (flags & 1) != 0 ? -s[3 * step + 1] : s[3 * step + 1];
        drawFrame(s[3 * step], x + dx, y + s[3 * step + 2], flags);
    }

    public int getLineHeight() {
        return font ? deviceFont.getHeight() : 0;
    }

    /** Leaves the width of the encoded text, in this font, in measuredWidth. */
    public void measure(short[] glyphs) {
        int width = 0;
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] >= 0) {
                width += deviceFont.charWidth(charMap[glyphs[i]]);
            }
        }
        measuredWidth = width;
    }

    private int width(String text) {
        measure(encodeText(text));
        return measuredWidth;
    }

    /** Draws one line; anchor as in Graphics, where VCENTER (2) centres it on y. */
    public void drawText(String text, int x, int y, int anchor) {
        // Characters missing from the map add no width, matching the drawing loop, which skips
        // them.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getLineHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getLineHeight();
        }
        g.setFont(deviceFont);
        g.setColor(palette < colours.length ? colours[palette] : colours[0]);
        short[] glyphs = encodeText(text);
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] >= 0) {
                g.drawChar(charMap[glyphs[i]], x, y, Graphics.TOP | Graphics.LEFT);
                x += deviceFont.charWidth(charMap[glyphs[i]]);
            }
        }
    }

    /**
     * Breaks the text into lines no wider than width, at spaces and at '\n'. Returns the line
     * count, then each line's start and end index; the layout is also kept for drawLayout.
     */
    public short[] layoutText(String text, int width, int height) {
        // Each line starts at least one character after the previous one, so there are at most
        // length + 1 lines: slot 0 plus two shorts per line.
        short[] lines = new short[1 + 2 * (text.length() + 1)];
        int start = 0;
        // <= gives text that ends in '\n', and empty text, a final empty line.
        while (start <= text.length()) {
            int end = start;
            int fit = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                // Remembers the last space before which the line still fits.
                if (text.charAt(end) == ' ' && width(text.substring(start, end)) <= width) {
                    fit = end;
                }
                end++;
            }
            // With no fitting space after the start, the line runs on to the '\n' or the end,
            // however wide it is.
            if (width(text.substring(start, end)) > width && fit > start) {
                end = fit;
            }
            lines[1 + 2 * lines[0]] = (short) start;
            lines[2 + 2 * lines[0]] = (short) end;
            lines[0]++;
            start = end + 1;
        }
        lastLayout = lines;
        return lines;
    }

    /** Draws maxLines lines (-1: all) of a layout from firstLine on; null takes the last layout. */
    public void drawLayout(String text, short[] layout, int x, int y, int firstLine, int maxLines, int anchor) {
        if (layout == null) {
            layout = lastLayout;
        }
        int count = layout[0] - firstLine;
        if (maxLines >= 0 && maxLines < count) {
            count = maxLines;
        }
        int step = getLineHeight() + spacing;
        // The block shifts once by count times (line height + spacing); each line is then drawn
        // top-aligned, so drawText does not shift it again.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (count * step) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * step;
        }
        for (int i = 0; i < count; i++) {
            int line = firstLine + i;
            drawText(text.substring(layout[1 + 2 * line], layout[2 + 2 * line]), x, y + i * step, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM));
        }
    }
}
