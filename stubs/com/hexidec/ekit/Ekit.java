/*
 * Stand-in for the Ekit HTML editor window, which no registry here serves; written from the calls
 * in org.et.mmplayer.Editor: the slide's name, the EkitCore editor and the Cancel and Apply
 * buttons whose actions the caller sets.
 */
package com.hexidec.ekit;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.et.mmplayer.Bookmark;

public class Ekit extends JFrame {

    /** the page a new slide starts from; its style block is where the slide CSS goes */
    static final String EMPTY_PAGE = "<html><head><style type=\"text/css\">body { font-family: sans-serif; }</style></head><body><p></p></body></html>";

    public final JButton btnCancel;
    public final JButton btnApply;
    public final JTextField tfBmkName = new JTextField(30);
    private final EkitCore ekitCore = new EkitCore();

    public Ekit(String document, String language) {
        super(document == null ? "" : document);
        boolean de = "de".equals(language);
        btnCancel = new JButton(de ? "Abbrechen" : "Cancel");
        btnApply = new JButton(de ? "\u00dcbernehmen" : "Apply");

        JPanel top = new JPanel(new BorderLayout());
        JPanel bars = new JPanel();
        bars.add(ekitCore.getToolBarMain(true));
        bars.add(ekitCore.getToolBarFormat(true));
        bars.add(ekitCore.getToolBarStyles(true));
        top.add(bars, BorderLayout.NORTH);
        top.add(new JLabel("Name "), BorderLayout.WEST);
        top.add(tfBmkName, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.add(btnCancel);
        buttons.add(btnApply);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(ekitCore, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Loads the slide's page into the editor; null or a slide without a page starts an empty one.
     */
    public void setSlideHtml(Bookmark bm) throws IOException {
        String html = (bm == null || bm.slidehtml == null || bm.slidehtml.isEmpty()) ? EMPTY_PAGE : bm.slidehtml;
        ekitCore.getTextPane().setText(html);
    }

    public EkitCore getEkitCore() {
        return ekitCore;
    }
}
