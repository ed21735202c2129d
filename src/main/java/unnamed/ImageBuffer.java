package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An off-screen mutable image, made by GfxUtil.createImageBuffer.
 */
public final class ImageBuffer {
    public Image image;

    ImageBuffer(int w, int h) {
        // lcdui makes the image mutable and white. w and h must be positive or it throws.
        image = Image.createImage(w, h);
    }
}
