/*
 * Stand-in for the Ekit HTML editor, which no registry here serves; written from the calls in
 * org.et.mmplayer.Editor. A JTextPane with Swing's HTMLEditorKit, three tool bars of Swing's
 * styled-text actions, and a source view in which the page's HTML is edited as text.
 */
package com.hexidec.ekit;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

public class EkitCore extends JPanel {

    private final JTextPane textPane = new JTextPane();
    private final JTextArea sourceArea = new JTextArea();
    private final JScrollPane scrollPane = new JScrollPane(textPane);
    private final JToolBar toolBarMain = new JToolBar();
    private final JToolBar toolBarFormat = new JToolBar();
    private final JToolBar toolBarStyles = new JToolBar();
    private boolean sourceWindowActive = false;
    private Frame frame;

    public EkitCore() {
        super(new BorderLayout());
        textPane.setEditorKit(new HTMLEditorKit());
        add(scrollPane, BorderLayout.CENTER);

        addAction(toolBarMain, new DefaultEditorKit.CutAction(), "Cut");
        addAction(toolBarMain, new DefaultEditorKit.CopyAction(), "Copy");
        addAction(toolBarMain, new DefaultEditorKit.PasteAction(), "Paste");
        JButton btnSource = new JButton("Source");
        btnSource.addActionListener(e -> toggleSourceWindow());
        toolBarMain.add(btnSource);
        addAction(toolBarFormat, new StyledEditorKit.BoldAction(), "B");
        addAction(toolBarFormat, new StyledEditorKit.ItalicAction(), "I");
        addAction(toolBarFormat, new StyledEditorKit.UnderlineAction(), "U");
        for (int size : new int[] { 12, 18, 24, 36 }) {
            addAction(toolBarStyles, new StyledEditorKit.FontSizeAction(String.valueOf(size), size), String.valueOf(size));
        }
    }

    private static void addAction(JToolBar bar, Action action, String label) {
        action.putValue(Action.NAME, label);
        bar.add(action);
    }

    public JToolBar getToolBarMain(boolean isShowing) {
        toolBarMain.setVisible(isShowing);
        return toolBarMain;
    }

    public JToolBar getToolBarFormat(boolean isShowing) {
        toolBarFormat.setVisible(isShowing);
        return toolBarFormat;
    }

    public JToolBar getToolBarStyles(boolean isShowing) {
        toolBarStyles.setVisible(isShowing);
        return toolBarStyles;
    }

    public JTextPane getTextPane() {
        return textPane;
    }

    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    public boolean isSourceWindowActive() {
        return sourceWindowActive;
    }

    /**
     * Switches between the rendered page and its HTML source; leaving the source view takes the
     * edited source into the page.
     */
    public void toggleSourceWindow() {
        if (sourceWindowActive) {
            textPane.setText(sourceArea.getText());
            scrollPane.setViewportView(textPane);
        } else {
            sourceArea.setText(textPane.getText());
            scrollPane.setViewportView(sourceArea);
        }
        sourceWindowActive = !sourceWindowActive;
        if (frame != null) {
            frame.validate();
        }
    }

    public String getDocumentText() {
        return sourceWindowActive ? sourceArea.getText() : textPane.getText();
    }
}
