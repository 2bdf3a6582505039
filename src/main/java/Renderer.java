import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite or font resource: palettes, placeholder frames (plain rectangles) and animations.
 * Fonts have no frames and draw text with the device font in the current palette colour.
 */
public class Renderer {
    /** 1 when the resource was acquired eagerly. Nothing depends on it. */
    int lazy;
    /** Number of palettes, the valid setFrame values. */
    int frameCount;
    /** Per animation: frame, duration in ms, dx, dy for each aframe. Sprite reads it. */
    short[][] anims = new short[0][];
    private int[] palettes = {0};
    // Per frame: w, h, offX, offY, style (0 outlined, 1 filled).
    private short[][] frames = new short[0][];
    private int[] frameRgb = new int[0];
    private int palette;
    private static Font font;
    // Bounds of the frame being drawn; only the loop thread draws.
    private static final int[] box = new int[4];

    /**
     * Reads the sprite resource at offset: palettes, frames, then animations.
     */
    void load(byte[] data, int offset) {
	// Layout: a short palette count and the ints; a short frame count, then five shorts and an int
	// colour for each frame; a short animation count, then for each a short aframe count followed
	// by four shorts an aframe. Running short of bytes gives IllegalArgumentException.
	DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
	try {
	    palettes = new int[in.readShort()];
	    for (int i = 0; i < palettes.length; i++) {
		palettes[i] = in.readInt();
	    }
	    // setFrame picks a palette, so the palette count is the frame count it accepts.
	    frameCount = palettes.length;
	    frames = new short[in.readShort()][5];
	    frameRgb = new int[frames.length];
	    for (int i = 0; i < frames.length; i++) {
		for (int j = 0; j < 5; j++) {
		    frames[i][j] = in.readShort();
		}
		frameRgb[i] = in.readInt();
	    }
	    anims = new short[in.readShort()][];
	    for (int i = 0; i < anims.length; i++) {
		anims[i] = new short[in.readShort() * 4];
		for (int j = 0; j < anims[i].length; j++) {
		    anims[i][j] = in.readShort();
		}
	    }
	} catch (IOException e) {
	    throw new IllegalArgumentException("truncated sprite resource");
	}
    }

    /**
     * There are no images to prepare, so this does nothing.
     */
    void configurePart(int pal, int first, int last, int copy) {
    }

    /**
     * Nothing is cached, so the renderer stays drawable for the holders that still use it.
     */
    void dispose() {
    }

    /**
     * Selects the palette for later draws. Values out of range draw with palette 0.
     */
    void setFrame(int pal) {
	palette = pal;
    }

    int getFrame() {
	return palette;
    }

    /**
     * Draws frame with its top-left at its offset from (x, y). An unknown frame draws nothing. The
     * last three arguments are always 0 and are ignored.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
	drawFrameWithTransform(g, frame, x, y, flags, 0);
    }

    void render(Graphics g, int frame, int x, int y, int a, int b, int c) {
	drawFrame(g, frame, x, y, a, b, c);
    }

    void draw(Graphics g, int frame, int x, int y, int a, int b, int c) {
	drawFrame(g, frame, x, y, a, b, c);
    }

    /**
     * Like drawFrame, with the frame mirrored or rotated about (x, y) by a drawRegion transform
     * code 0 to 7 (0 is none).
     */
    void drawFrameWithTransform(Graphics g, int frame, int x, int y, int flags, int transform) {
	if (frame < 0 || frame >= frames.length) {
	    return;
	}
	// The bounds are taken around (0, 0) and transformed there, then shifted to (x, y). Example: a
	// 10 x 4 frame at offset (0, -4) under transform 2 covers -10 to 0 across.
	getFrameBounds(box, frame, 0, 0, 0, false);
	transform(box, transform);
	// Width and height come from the transformed box, so transforms 4 to 7 swap them.
	int w = box[2] - box[0];
	int h = box[3] - box[1];
	// A stored colour of -1 means the selected palette colour.
	g.setColor(frameRgb[frame] != -1 ? frameRgb[frame] : colour());
	if (frames[frame][4] == 1) {
	    g.fillRect(x + box[0], y + box[1], w, h);
	} else if (w > 0 && h > 0) {
	    // drawRect covers w + 1 pixels, so w - 1 keeps the outline inside w x h. An outline with
	    // no size is skipped.
	    g.drawRect(x + box[0], y + box[1], w - 1, h - 1);
	}
    }

    // Maps the box r (left, top, right, bottom around the anchor) through a drawRegion transform.
    private static void transform(int[] r, int transform) {
	// Copied first because each case overwrites values the others still read.
	int l = r[0], t = r[1], rt = r[2], b = r[3];
	switch (transform) {
	case 1: r[1] = -b; r[3] = -t; break;
	case 2: r[0] = -rt; r[2] = -l; break;
	case 3: r[0] = -rt; r[2] = -l; r[1] = -b; r[3] = -t; break;
	case 4: r[0] = t; r[2] = b; r[1] = l; r[3] = rt; break;
	case 5: r[0] = -b; r[2] = -t; r[1] = l; r[3] = rt; break;
	case 6: r[0] = t; r[2] = b; r[1] = -rt; r[3] = -l; break;
	case 7: r[0] = -b; r[2] = -t; r[1] = -rt; r[3] = -l; break;
	default: break;
	}
    }

    /**
     * Number of aframes in animation anim, 0 if there is no such animation.
     */
    int frameCount(int anim) {
	return anim >= 0 && anim < anims.length ? anims[anim].length / 4 : 0;
    }

    /**
     * Fills out with x, y, w, h of an aframe relative to the draw anchor, or zeros if it is unknown.
     */
    void getFrameBounds(int anim, int aframe, int[] out, int flags) {
	out[0] = out[1] = out[2] = out[3] = 0;
	if (aframe < 0 || aframe >= frameCount(anim)) {
	    return;
	}
	int f = anims[anim][aframe * 4];
	if (f >= 0 && f < frames.length) {
	    // Position is the frame offset plus the aframe's dx and dy. The aframe leaves the size
	    // unchanged.
	    out[0] = frames[f][2] + anims[anim][aframe * 4 + 2];
	    out[1] = frames[f][3] + anims[anim][aframe * 4 + 3];
	    out[2] = frames[f][0];
	    out[3] = frames[f][1];
	}
    }

    /**
     * Fills out with the absolute left, top, right, bottom of frame drawn at (x, y). An unknown
     * frame gives an empty box at (x, y).
     */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags, boolean b) {
	out[0] = out[2] = x;
	out[1] = out[3] = y;
	if (frame >= 0 && frame < frames.length) {
	    out[0] += frames[frame][2];
	    out[1] += frames[frame][3];
	    out[2] = out[0] + frames[frame][0];
	    out[3] = out[1] + frames[frame][1];
	}
    }

    /**
     * Fills out with {0, 0, w, h}, or {0, 0, h, w} for the 90-degree transforms 4 to 7.
     */
    void computeBounds(int[] out, int rot, int w, int h, int flags, boolean b) {
	out[0] = out[1] = 0;
	// Transforms 4 to 7 turn by 90 degrees and swap the axes.
	out[2] = rot >= 4 ? h : w;
	out[3] = rot >= 4 ? w : h;
    }

    int getOffsetX(int ox, int oy) {
	return ox;
    }

    int getOffsetY(int ox, int oy) {
	return oy;
    }

    int getWidth(int frame) {
	return frame >= 0 && frame < frames.length ? frames[frame][0] : 0;
    }

    int getHeight(int frame) {
	return frame >= 0 && frame < frames.length ? frames[frame][1] : 0;
    }

    int getCharX(int frame) {
	return getWidth(frame);
    }

    int getCharY(int frame) {
	return getHeight(frame);
    }

    int charWidth(char c) {
	return font().charWidth(c);
    }

    /**
     * Draws one line of text. HCENTER/RIGHT and VCENTER/BOTTOM are applied here; 0 means TOP|LEFT.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
	drawText(g, s, 0, s.length(), x, y, anchor);
    }

    /**
     * Word-wraps s to width pixels, also breaking at '\n'. Returns the line count, then the end
     * index (exclusive) of each line.
     */
    short[] layoutText(String s, int width, boolean b) {
	short[] ends = new short[s.length() + 1];
	int n = 0;
	int start = 0;
	while (start < s.length()) {
	    int i = start;
	    int w = 0;
	    int space = -1;
	    for (; i < s.length() && s.charAt(i) != '\n'; i++) {
		if (s.charAt(i) == ' ') {
		    space = i;
		}
		w += charWidth(s.charAt(i));
		// The i > start test puts at least one character on every line, so the loop always moves
		// on even when one character is wider than width.
		if (w > width && i > start) {
		    // Break at the last space, or inside a word that is too long.
		    if (space > start) {
			// The line ends at the last space, with any spaces before it trimmed. nextLine skips
			// the spaces after it. Example: "ab cd" breaking at 'd' ends the line at 2, and the
			// next line starts at 3.
			i = space;
			while (i > start && s.charAt(i - 1) == ' ') {
			    i--;
			}
		    }
		    break;
		}
	    }
	    // Slot 0 is kept for the count, so the end of line k sits at index k + 1.
	    ends[++n] = (short) i;
	    start = nextLine(s, i);
	}
	ends[0] = (short) n;
	short[] layout = new short[n + 1];
	System.arraycopy(ends, 0, layout, 0, n + 1);
	return layout;
    }

    /**
     * Draws lines firstLine to firstLine+lineCount-1 of a layoutText layout as a block anchored at
     * (x, y). maxChars limits the characters drawn in all (-1 for no limit).
     */
    void drawTextLine(Graphics g, String s, short[] layout, int x, int y, int firstLine, int lineCount,
		      int anchor, int maxChars, boolean b) {
	int last = Math.min(layout[0], firstLine + lineCount);
	if (firstLine < 0 || firstLine >= last) {
	    return;
	}
	int h = font().getHeight();
	if ((anchor & Graphics.VCENTER) != 0) {
	    y -= (last - firstLine) * h / 2;
	} else if ((anchor & Graphics.BOTTOM) != 0) {
	    y -= (last - firstLine) * h;
	}
	int left = maxChars;
	// left counts down only for a positive maxChars, so -1 never reaches 0. Example: a limit of 5
	// over lines of 3 and 4 draws 3, then 2.
	for (int line = firstLine; line < last && left != 0; line++) {
	    // A line starts where nextLine goes from the previous line's end, which is stored at
	    // layout[line].
	    int start = line == 0 ? 0 : nextLine(s, layout[line]);
	    int end = Math.max(start, (int) layout[line + 1]);
	    if (left > 0) {
		end = Math.min(end, start + left);
		left -= end - start;
	    }
	    // The vertical anchor was applied once to the whole block, so each line gets only the
	    // horizontal bits.
	    drawText(g, s, start, end, x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT));
	    y += h;
	}
    }

    // Start of the line after one ending at end: past a '\n', or past the spaces of a wrap.
    private static int nextLine(String s, int end) {
	if (end < s.length() && s.charAt(end) == '\n') {
	    return end + 1;
	}
	while (end < s.length() && s.charAt(end) == ' ') {
	    end++;
	}
	return end;
    }

    private void drawText(Graphics g, String s, int start, int end, int x, int y, int anchor) {
	int w = 0;
	for (int i = start; i < end; i++) {
	    w += charWidth(s.charAt(i));
	}
	if ((anchor & Graphics.HCENTER) != 0) {
	    x -= w / 2;
	} else if ((anchor & Graphics.RIGHT) != 0) {
	    x -= w;
	}
	if ((anchor & Graphics.VCENTER) != 0) {
	    y -= font().getHeight() / 2;
	} else if ((anchor & Graphics.BOTTOM) != 0) {
	    y -= font().getHeight();
	}
	g.setFont(font());
	g.setColor(colour());
	// The anchor was already applied by hand, so the device draws at TOP | LEFT.
	g.drawSubstring(s, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private int colour() {
	return palettes[palette >= 0 && palette < palettes.length ? palette : 0];
    }

    private static Font font() {
	// One font is created on first use and shared by every Renderer.
	if (font == null) {
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	return font;
    }
}
