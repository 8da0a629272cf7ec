package org.et.mmplayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ResizedImageIcon extends ImageIcon {
    /**
     * Scales the resource image to width by height. With bgcol set, the canvas is cleared to that
     * color first, so it shows through transparent pixels.
     */
    public ResizedImageIcon(String resourcepath, int width, int height, Color bgcol) {
        super();
        try {
            BufferedImage original = ImageIO.read(getClass().getResource(resourcepath));
            // a custom image type can't be made anew; such images are scaled into ARGB
            BufferedImage resized = new BufferedImage(width, height, original.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : original.getType());
            Graphics2D g = resized.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if(bgcol != null) {
                g.setBackground(bgcol);
                // no scaling needed, we just erase
                g.clearRect(0, 0, resized.getWidth(), resized.getHeight());
            }
            g.drawImage(original, 0, 0, width, height, 0, 0, original.getWidth(), original.getHeight(), null);
            g.dispose();
            setImage(resized);
        } catch (IOException|IllegalArgumentException ioe) {
            // image reading error - no image at actual resource path.
            // fall back to a placeholder image with a red circle
            System.out.println("Unable to read from given resource "+resourcepath+", got " + ioe.getMessage());
            BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = resized.createGraphics();
            g.setColor(Color.WHITE);
            // clearRect uses the background color, not the color set just above.
            g.clearRect(0, 0, width, height);
            g.setColor(Color.RED);
            // The circle is drawn one pixel in from the edges as a placeholder.
            g.drawOval(1, 1, width-1, height-1);
            setImage(resized);
        }
    }
}
