package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Wraps the lcdui Graphics that the game draws on: the screen in GameCanvas.paint, or an
 * off-screen buffer. g is the current target, for the classes that draw on it directly.
 */
public final class Graphics {
    javax.microedition.lcdui.Graphics g;

    public Graphics() {
    }

    public void attach(javax.microedition.lcdui.Graphics target) {
        // Every drawing method uses g directly, so a target must be attached first.
        g = target;
    }

    /** Sets the clip; it replaces the old one and does not intersect with it. */
    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Outline of a w x h box, as lcdui draws it (w + 1 by h + 1 pixels). */
    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawOval(int x, int y, int w, int h) {
        // An arc from 0 through 360 degrees is the whole ellipse inside the w x h box.
        g.drawArc(x, y, w, h, 0, 360);
    }

    public void fillArc(int x, int y, int w, int h, int start, int arc) {
        g.fillArc(x, y, w, h, start, arc);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Anchor bits as lcdui; a missing horizontal bit means LEFT, a missing vertical bit TOP. */
    public void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            // lcdui rejects a lone horizontal or vertical bit, so the anchor is completed first:
            // HCENTER alone (1) becomes 17.
            g.drawImage(image, x, y, GfxUtil.fixAnchor(anchor));
        }
    }
}
