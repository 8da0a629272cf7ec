/*
 * Renders each list entry as a word-wrapped text area, reusing one component for every cell and
 * setting its colours, font and text on each call.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

public class VideoListCellRenderer implements ListCellRenderer {

    private final JTextArea  ta = new JTextArea();

    /**
     * The constructor's font is replaced by Main.UIFont on every render.
     */
    VideoListCellRenderer() {
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setFont(new Font("Arial", Font.BOLD, 12));
        ta.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
        if (isSelected) {
            ta.setBackground(list.getSelectionBackground());
            ta.setForeground(list.getSelectionForeground());
            // A disabled list shows gray text whether or not the entry is selected.
            if (!list.isEnabled()) {
                ta.setForeground(Color.gray);
            }
        } else {
            ta.setBackground(list.getBackground());
            ta.setForeground(list.getForeground());
            if (!list.isEnabled()) {
                ta.setForeground(Color.gray);
            }
        }
        ta.setFont(Main.UIFont);
        // Values must be Strings; any other type fails the cast.
        ta.setText((String) value);
        final int width = list.getWidth();
        if (width > 0) {
            // Giving the text area the list's width before it is measured lets word wrap decide
            // the row height.
            ta.setSize(width, Short.MAX_VALUE);
        }
        return ta;
    }
}
