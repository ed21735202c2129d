package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An off-screen mutable image, made by GfxUtil.createImageBuffer.
 */
public final class ImageBuffer {
    public Image image;
    public int width;
    public int height;

    ImageBuffer(int w, int h) {
        width = w;
        height = h;
        image = Image.createImage(w, h);
    }
}
