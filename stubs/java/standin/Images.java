// Part of the Ixterio API stand-in: makes the thumbnail of a posted picture.
package standin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

final class Images {
    private Images() {}

    /** A JPEG at most size pixels on its longer side; a picture that can't be read is kept as it is. */
    static byte[] thumbnail(byte[] picture, int size) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
            if (image == null) {
                return picture;
            }
            double scale = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            thumb.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return picture;
        }
    }
}
