/*
 * Renders each VideoCutThread in a list as one reused panel, with a status icon, the source and
 * target file names as wrapping text, and a status line whose background fills in proportion to
 * the thread's progress. The constructor builds the panel once and loads the status icons into a
 * static map on first use. getListCellRendererComponent then refills the same components for every
 * cell and returns that single panel. The progress label reads the renderer's percentage field,
 * which is set just before the panel is painted.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

public class CutThreadListCellRenderer implements ListCellRenderer {

    private final JPanel pnl;
    private final JLabel lblIcon;
    private final FileLabel lblOrigFile;
    private final FileLabel lblSaveFile;
    private final ProgressLabel lblStatus;
    /**
     * Percentage of the cell currently being rendered; ProgressLabel paints with this value
     * because the list paints the panel right after configuring it.
     */
    private int percentage = 0;

    @SuppressWarnings("unchecked")
    CutThreadListCellRenderer() {
        // Status-Icons werden einmalig geladen und von allen Instanzen geteilt
        if (icons == null) {
            icons = new HashMap<>();
            // Each name is both the map key and the image file name under /images, and it must
            // match the strings returned by getThreadStatusIcon.
            String icnms[] = new String[] { "cutAborted", "cutEnded", "cutError", "cutOngoing" };
            for (String icnm: icnms) {
                icons.put(icnm, new ImageIcon(BookmarkListCellrenderer.class.getResource("/images/"+icnm+".png")));
            }
        }

        pnl = new JPanel();
        pnl.setOpaque(true);
        pnl.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        pnl.setLayout(new MigLayout("","[][grow]"));
        lblIcon = new JLabel();
        lblIcon.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        pnl.add(lblIcon,"growy, spany");
        lblOrigFile = new FileLabel("---");
        pnl.add(lblOrigFile,"grow, wrap");
        lblSaveFile = new FileLabel("---");
        pnl.add(lblSaveFile,"grow, wrap");
        lblStatus = new ProgressLabel();
        pnl.add(lblStatus,"grow");
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, // value to display
                                                  int index,               // cell index
                                                  boolean isSelected,      // is the cell selected
                                                  boolean hasFocus) {      // the list and the cell have the focus

        // The list model must hold only VideoCutThread objects, or this cast fails.
        VideoCutThread t = (VideoCutThread)value;
        Color bg, fg;
        if (isSelected) {
            bg = list.getSelectionBackground();
            fg = list.getSelectionForeground();
        } else {
            bg = list.getBackground();
            fg = list.getForeground();
        }
        // A disabled list shows grey text whether or not the cell is selected.
        if (!list.isEnabled()) fg = Color.gray;

        pnl.setBackground(bg);

        percentage = t.getPercent();

        lblIcon.setForeground(fg);
        // A status key with no entry in the map yields no icon.
        lblIcon.setIcon(icons.get(t.getThreadStatusIcon()));
        lblOrigFile.setForeground(fg);
        lblOrigFile.setFont(Main.UIFont);
        lblOrigFile.setText(t.getOrigVideoFile());

        lblSaveFile.setForeground(fg);
        lblSaveFile.setFont(Main.UIFont);
        lblSaveFile.setText(t.getSaveFile());

        lblStatus.setForeground(fg);
        lblStatus.setFont(Main.UIFont);
        lblStatus.setText(t.getStatusString());

        // Setting the text areas to the list width before layout lets line wrapping compute their
        // height for that width; before the list is laid out its width is 0 and this step is
        // skipped.
        int width = list.getWidth();
        if (width > 0) {
            lblOrigFile.setSize(width, Short.MAX_VALUE);
            lblSaveFile.setSize(width, Short.MAX_VALUE);
        }

        return pnl;
    }

    /**
     * Loaded lazily by the first constructor call and shared by all instances.
     */
    private static Map<String, ImageIcon> icons = null;

    private class ProgressLabel extends JLabel {

        public int percent = 0;

        @Override
        public void paint(Graphics g) {
            g.setColor(Editor.colFgVideos);
            // Fill width is proportional to progress, e.g. 35 % of a 200 px label gives 70 px; it
            // is drawn before super.paint so the status text lies on top.
            g.drawRect(0, 0, getWidth()*percentage/100, getHeight());
            g.setColor(Editor.colProgressVideos);
            g.fillRect(0, 0, (getWidth()*percentage)/100, getHeight());
            super.paint(g);
        }

    }

    /**
     * A non-opaque, word-wrapping text area so long paths wrap onto several lines over the panel
     * background.
     */
    private class FileLabel extends JTextArea {

        FileLabel(String name) {
            super(name);
            setOpaque(false);
            setLineWrap(true);
            setWrapStyleWord(true);
            setFont(new Font("Arial", Font.BOLD, 12));
            setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        }

    }

}
