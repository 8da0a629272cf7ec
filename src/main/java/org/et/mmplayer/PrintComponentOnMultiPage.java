package org.et.mmplayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterResolution;
import javax.swing.RepaintManager;

/**
 * Prints a component scaled to the page width and splits it vertically across pages. Only one page
 * column is used.
 */
public class     PrintComponentOnMultiPage implements Printable {

    private final Component componentToBePrinted;
    private int numPagesY;
    private int numPagesX;
    private final HashPrintRequestAttributeSet printParams = new HashPrintRequestAttributeSet();

    // to keep track of what part of a slide we are resuming
    private int offset;
    private int currentPage;
    private int prevPageHeight;
    private BufferedImage img;

    PrintComponentOnMultiPage(Component componentToBePrinted, PrinterJob pj) {
        this.componentToBePrinted = componentToBePrinted;
        pj.setPrintable(this, pj.defaultPage());
        printParams.add(getPageRange(pj.defaultPage()));
        printParams.add(PrintQuality.HIGH);
        printParams.add(new PrinterResolution(300,300, PrinterResolution.DPI));

        offset = 0;
        currentPage = 0;
        prevPageHeight = -1;

    }

    private PageRanges getPageRange(PageFormat format) {
        // (1) compute the page range
        // (1a) compute the new Y (horizontal: no fiting needed)
        Dimension totalSpace = componentToBePrinted.getSize();
        // Example: an imageable width of 468 and a component width of 936 give scale 0.5. A
        // 3000-high component then needs 1500/648, or 3 pages when the imageable height is 648.
        double scale = format.getImageableWidth() / componentToBePrinted.getWidth();
        // Each printed page was cut above its bottom, which moves the rest down: offset holds the
        // cuts before the last printed page, and prevPageHeight is where that page was cut.
        int shift = prevPageHeight > 0 ? offset + (int) (format.getImageableHeight() / scale) - prevPageHeight : 0;
        numPagesY = (int) Math.ceil((totalSpace.height + shift) * scale / format.getImageableHeight());
        numPagesX = 1;

        return new PageRanges(1, numPagesX * numPagesY);
    }
    HashPrintRequestAttributeSet getPrintParams() {
        return printParams;
    }

    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        // initializes the page counts for the format actually printed
        getPageRange(pageFormat);

        if (pageIndex < 0 | pageIndex >= (numPagesY * numPagesX)) {
            img = null;
            return Printable.NO_SUCH_PAGE;
        }

        // (2) set up the graphics being passed to the component's paint() metod
        Graphics2D g2d = (Graphics2D) g;
        // (2a) compute some values related to paging: current page X/Y, image width/size, top left corner
        int pgx = pageIndex / numPagesY;
        int pgy = pageIndex % numPagesY;
        int pgw = (int) pageFormat.getImageableWidth();
        int pgh = (int) pageFormat.getImageableHeight();
        int pgleft = (int) pageFormat.getImageableX();
        int pgtop = (int) pageFormat.getImageableY();

        // (2b) determine scale and the scaled page width amd height
        double scale = (double) pgw  / componentToBePrinted.getWidth();
        int scaledpgw = (int) (pgw / scale);
        int scaledpgh = (int) (pgh / scale);

        // (2d) cope with resuming a slide at resume page
        if (prevPageHeight == -1) prevPageHeight = scaledpgh;
        // The offset accumulates the part of each page cut off below its last empty line, so the
        // next page starts where the previous cut happened.
        if (currentPage != pageIndex) {
            currentPage = pageIndex;
            // save offset, increase it by current page's height minus what we already printed (happens at resume only)
            offset += scaledpgh - prevPageHeight;
        }
        // The +1 shifts the content one pixel right. The offset is in component units, so it is
        // scaled here.
        g2d.translate(pgleft + 1 - pgx * pgw, pgtop - pgh * pgy + (int) (offset * scale));

        g2d.scale(scale, scale);
        // (2e) disable double buffering of this component while printing
        disableDoubleBuffering(componentToBePrinted);
        // (3) render the page into an image first to find where it may be cut off
        Graphics2D gg2d;
        if(img == null) {
            img = new BufferedImage(pgw, pgh, BufferedImage.TYPE_INT_ARGB);
            gg2d = img.createGraphics();
        }
        else {
            gg2d = img.createGraphics();
            gg2d.setColor(Color.white);
            gg2d.fillRect(0, 0, img.getWidth(), img.getHeight());
        }
        gg2d.translate(-pgx * pgw, // clip on x only
                // y:  we also clip on y to avoid unncessary processing, but we allow for an offset
                -pgy * pgh + (int) (offset * scale)
        );
        gg2d.scale(scale, scale);
        componentToBePrinted.paint(gg2d);
        gg2d.dispose();
        // scanning up from the bottom, find the first line that is empty (white or transparent only)
        boolean empty;
        int yEmpty = img.getHeight();
        // Scans upward for the lowest row that is white or transparent across the middle, skipping
        // 50 px on each side. The page is cut there so a content line is not split. Without such a
        // row, yEmpty stays at the page height and nothing is cut.
        for (int y = img.getHeight() - 1; y > 0; y--) {
            empty = true;
            for (int x = 50; x < img.getWidth() - 50; x++) { // ignore borders
                if (img.getRGB(x, y) != Color.white.getRGB() && img.getRGB(x, y) != 0) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                yEmpty = y;
                break;
            }
        }
        // The empty row is converted from page pixels back to component units. The area below it
        // is then painted white.
        int hh = (int) (yEmpty / scale);
        img = null;
        // now paint it on screen, to have the user see the same as it is printed
        componentToBePrinted.paint(g2d);
        // cut off lines
        g2d.setColor(Color.white);
        g2d.fillRect(pgx * scaledpgw
                , pgy * scaledpgh + hh -offset
                , scaledpgw
                , scaledpgh - hh + offset + 30
        );

        // The next page uses this height to compute how much offset to add.
        prevPageHeight = hh;
        // (2f) re-enable double buffering on this component
        enableDoubleBuffering(componentToBePrinted);
        return (Printable.PAGE_EXISTS);
    }

    private static void disableDoubleBuffering(Component c) {
        // gets the RepaintManager object for the component currently
        RepaintManager currentManager = RepaintManager.currentManager(c);
        // disables the double buffer of the component
        currentManager.setDoubleBufferingEnabled(false);
    }

    private static void enableDoubleBuffering(Component c) {
        // gets the RepaintManager object for the component currently
        RepaintManager currentManager = RepaintManager.currentManager(c);
        // enables the double buffer of the component
        currentManager.setDoubleBufferingEnabled(true);
    }
}
