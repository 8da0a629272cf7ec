/*
 * A modal settings dialog built from a Properties object and three maps: an editor type per key,
 * the displayed options of list keys and the stored values that match those options by index.
 * After construction, setupGUI must be called to build the form; it groups keys into titled panels
 * by the prefix before their last dot and keeps each field in mapFields. The filter field hides
 * rows and groups whose label or content doesn't contain the typed text. OK runs updateSettings,
 * which writes the fields back into the same Properties and then applies log level, font size,
 * language and licence state before saving.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.codec.digest.DigestUtils;

public class DlgSettings extends JDialog implements KeyListener {

    /**
     * Maps each setting key to its input component; updateSettings reads values back through it.
     */
    private final HashMap<String, JComponent> mapFields = new HashMap<>();
    private final HashMap<String, String> types;
    private final HashMap<String, String[]> options;
    private final HashMap<String, String[]> values;
    /**
     * One titled panel per key group, filled in setupGUI and scanned again by the filter.
     */
    private final HashMap<String, JPanel> groups = new HashMap<>();
    private JTextField tfFilter;
    private Properties settings;

    /**
     * Adds the current OS user as a read-only "general.user" setting, changing the caller's
     * settings and types maps.
     */
    DlgSettings(Properties settings, HashMap<String, String> types, HashMap<String, String[]> options, HashMap<String, String[]> values) {
        super(Main.frame, Main.i18n.getProperty("settingsdlg.title"), true);
        this.settings = settings;
        this.types = types;
        this.options = options;
        this.values = values;
        this.settings.put("general.user", System.getProperty("user.name"));
        this.types.put("general.user", "readonly");
    }

    void setupGUI() {
        JPanel cnt = new JPanel();
        cnt.setLayout(new MigLayout("hidemode 1, inset 20","[grow]"));


        JPanel pTop = new JPanel();
        pTop.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        pTop.add(new JLabel("Filter:"));
        tfFilter = new JTextField("", 20);
        tfFilter.addKeyListener(this);
        pTop.add(tfFilter);
        cnt.add(pTop, "al right,wrap 20px");

        JPanel pnlFields = new JPanel();
        pnlFields.setLayout(new MigLayout("hidemode 1, inset 10","[grow]"));
        JScrollPane scrollPane = new JScrollPane(pnlFields, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        cnt.add(scrollPane, "wrap 20px");
        List<JTextComponent> tfs = new ArrayList<>();
        // Properties and HashMap iteration order is undefined, so neither the order of groups nor
        // that of rows within a group is fixed.
        for (Object keyo: settings.keySet()) {
            String key = (String) keyo;
            String group = "general";
            // The group is everything before the last dot, e.g. "general.fontSize" gives "general"
            // and "a.b.c" gives "a.b"; keys without a dot go to "general".
            int lastDot = key.lastIndexOf(".");
            if (lastDot != -1) {
                group = key.substring(0, lastDot);
            }
            JPanel pnlGroup = groups.get(group);
            if (pnlGroup == null) {
                pnlGroup = new JPanel();
                pnlGroup.setLayout(new MigLayout("hidemode 1, inset 20","[][grow]"));
                // A group panel is made even for keys without a type; groups that end up empty are
                // left out when the panels are added.
                pnlGroup.setBorder(BorderFactory.createTitledBorder(Main.i18n.getProperty("settingsdlg.grouplbl."+group)));
                groups.put(group, pnlGroup);
            }
            // Keys with no type entry get no field and are skipped again by updateSettings, so
            // their stored values stay as they are.
            if (types.get(key) != null) {
                JLabel lbl = new JLabel(Main.i18n.getProperty("settingsdlg."+key));
                switch (types.get(key)) {
                    case "text":
                    case "readonly":
                         {
                            JTextField tf = new JTextField();
                            tf.setText(settings.getProperty(key));
                            // Read-only fields are collected so their colours can be reset after
                            // the whole dialog is colourised.
                            if (types.get(key).equals("readonly")) {
                                tf.setEnabled(false);
                                tf.setEditable(false);
                                tfs.add(tf);
                            }
                            lbl.setLabelFor(tf);
                        mapFields.put(key, tf);
                        pnlGroup.add(lbl, "gapright 20px");
                        pnlGroup.add(tf, "grow, wrap 10px");
                        }
                        break;
                    case "textarea":
                         {
                             JTextArea ta = new JTextArea(4, 20);
                             ta.setLineWrap(true);
                            ta.setText(settings.getProperty(key));
                            lbl.setLabelFor(ta);
                        mapFields.put(key, ta);
                        pnlGroup.add(lbl, "gapright 20px");
                        pnlGroup.add(ta, "grow, wrap 10px");
                        }
                        break;
                    case "singlelist":
                        // Options are the shown texts and values the stored strings, matched by
                        // index; e.g. options {English, Deutsch} with values {en, de} and a stored
                        // "de" select index 1, and an unknown stored value selects the first
                        // entry.
                        JComboBox<String> cb = new JComboBox<>(options.get(key));
                        String[] vals =  values.get(key);
                        boolean found = false;
                        for (int i=0; i<vals.length; i++) {
                            if (vals[i].equals(settings.getProperty(key))) {
                                cb.setSelectedIndex(i);
                                found = true;
                                break;
                            }
                        }
                        if (!found) cb.setSelectedIndex(0);
                        lbl.setLabelFor(cb);
                        mapFields.put(key, cb);
                        pnlGroup.add(lbl, "gapright 20px");
                        pnlGroup.add(cb, "wrap 10px");
                        break;
                }
            }
        }
        for (String group: groups.keySet()) {
            // Each group is colourised before being added; the labels come before their fields,
            // the order the filter relies on.
            Bingford.colorizeSimple(groups.get(group), Color.black, Color.lightGray, true);
            if (groups.get(group).getComponentCount() > 0) pnlFields.add(groups.get(group), "grow,wrap 20px");
        }

        JButton btnCancel = new JButton(Main.i18n.getProperty("btn.cancel"));
        cnt.add(btnCancel, "split 2,gapright 70%");
        btnCancel.addActionListener(e -> {
            setVisible(false);
        });

        JButton btnOK = new JButton(Main.i18n.getProperty("btn.ok"));
        cnt.add(btnOK, "alignright, grow, wrap");
        // The dialog closes only when updateSettings accepts the input; otherwise it stays open
        // for correction.
        btnOK.addActionListener(e -> {
            SwingUtilities.invokeLater(() -> {
                if (updateSettings()) setVisible(false);
            });
        });
        Bingford.colorizeSimple(cnt, Color.black, Color.lightGray, true);
        // Applied after colourising the whole dialog so these colours take effect for the
        // read-only fields.
        for (JTextComponent tf: tfs) {
            tf.setBackground(new Color(0xEEEEEE));
            tf.setDisabledTextColor(Color.darkGray);
        }
        getContentPane().add(cnt);
        Main.updateFontSize(this);
        pack();
        setLocationRelativeTo(Main.frame);
    }

    private boolean updateSettings() {
        // All fields are written back first, so the properties and the log level are already
        // changed even when the font size check below rejects the input.
        for (Object keyo: settings.keySet()) {
            String key = (String) keyo;
            JComponent c = mapFields.get(key);
            if (c instanceof JTextComponent) {
                settings.setProperty(key, ((JTextComponent)c).getText());
            } else if (c instanceof JComboBox) {
                int selidx = ((JComboBox) c).getSelectedIndex();
                settings.setProperty(key, values.get(key)[selidx]);
            }
        }
        String logLvlStr = settings.getProperty("general.logging");
        // The stored string must exactly match the name of a Logger.LVL constant, since
        // Enum.valueOf throws otherwise.
        Main.setLogLevel(Logger.LVL.valueOf(logLvlStr));

        String t = settings.getProperty("general.fontSize");
        int fontsize = 12;
        try {
            fontsize = Integer.parseInt(t);
        } catch (Exception e) {
            return false;
        }
        // Only sizes 1 to 30 are accepted, e.g. "0", "31" or "abc" keep the dialog open.
        if (fontsize < 1 || fontsize > 30) return false;

        // The language is loaded before the menus are rebuilt and the editor is relabelled, so
        // both pick up the new texts.
        Main.initI18N(settings.getProperty("general.language"));
        Main.createMenuBar();
        updateLanguage(Main.editor);
        Editor.slideEditor = null;
        Main.UIFont = new Font("Arial", Font.PLAIN, fontsize);
        Main.updateFontSize(Main.frame);
        Main.updateFontSize(Main.editor);
        Main.frame.validate();
        // The licence matches when the SHA-256 hex of user name, reviewer and build id equals the
        // stored licence value. On a mismatch the reviewer text is replaced and a warning is
        // shown, but the settings are still saved and the dialog closes.
        String text = System.getProperty("user.name")+settings.getProperty("general.reviewer")+Main.getBuildId();
        String digest = DigestUtils.sha256Hex(text);
        if (digest.equals(settings.getProperty("general.license"))) {
            Main.licensed = true;
            Main.licensedReviewer = settings.getProperty("general.reviewer");
        } else {
            settings.setProperty("general.reviewer", "Demo modus / NICHT LIZENSIERT!");
            Main.licensed = false;
            Main.licensedReviewer = settings.getProperty("general.reviewer");
            Bingford.warning(Main.i18n.getProperty("warning.invalidLicense.title"), Main.i18n.getProperty("warning.invalidLicense.text"), Color.black, Color.lightGray);
        }
        Main.player.repaint();
        Main.frame.repaint();
        Main.saveSettings();
        
        return true;
    }

    /**
     * Walks the component tree depth-first, children before their parent. Buttons, labels and
     * check boxes that carry an "i18n" client property get new text, and panels and lists with
     * that property get a new title if their border is a TitledBorder. Components without that
     * property keep their text.
     */
    private void updateLanguage(Container c) {
        for (Component com: c.getComponents()) {
            // Every Swing component is a Container, so this recursion reaches all nested
            // components.
            if (com instanceof Container) {
                updateLanguage((Container)com);
                String i18nKey;
                if (com instanceof JButton) {
                    i18nKey = (String) ((JComponent)com).getClientProperty("i18n");
                    if (i18nKey != null) ((JButton)com).setText(Main.i18n.getProperty(i18nKey));
                } else if (com instanceof JLabel) {
                    i18nKey = (String) ((JComponent)com).getClientProperty("i18n");
                    if (i18nKey != null) ((JLabel)com).setText(Main.i18n.getProperty(i18nKey));
                } else if (com instanceof JCheckBox) {
                    i18nKey = (String) ((JComponent)com).getClientProperty("i18n");
                    if (i18nKey != null) ((JCheckBox)com).setText(Main.i18n.getProperty(i18nKey));
                } else if (com instanceof JPanel || com instanceof JList) {
                    i18nKey = (String) ((JComponent)com).getClientProperty("i18n");
                    if (i18nKey != null) {
                        Border b = ((JComponent)com).getBorder();
                        if (b != null) {
                            if (b instanceof TitledBorder) {
                                ((TitledBorder)b).setTitle(Main.i18n.getProperty(i18nKey));
                            }
                        }
                    }
                }
            }
        }
        c.validate();
    }

    @Override
    public void keyTyped(KeyEvent e) {
        String txt = tfFilter.getText();  // das getippte Zeichen ist hier noch nicht im Textfeld enthalten
        // Only letters are added; for any other key the match uses the field text as it stood
        // before the keystroke.
        if (Character.isAlphabetic(e.getKeyChar())) txt += e.getKeyChar();
        txt = txt.toLowerCase();
        for (String group: groups.keySet()) {
            JPanel p = groups.get(group);
            boolean grpVisible = false;
            // Holds the most recent label in the group, which belongs to the next field because
            // setupGUI adds each label just before its field.
            JLabel lbl = null;
            boolean lblVisible = false;
            for (Component child: p.getComponents()) {
                boolean visible = txt.isEmpty();  // wenn keine Texteingabe, dann sichtbar
                if (child instanceof JLabel) {
                    // A label match doesn't show anything by itself; it is applied when the field
                    // that follows is reached.
                    lblVisible = ((JLabel)child).getText().toLowerCase().contains(txt);
                    lbl = (JLabel)child;
                } else if (child instanceof JTextComponent) {
                    // A text field is shown when the filter is empty, its content matches, or its
                    // label matches.
                    visible =  visible || ((JTextComponent)child).getText().toLowerCase().contains(txt);
                    if (lbl != null) {
                        visible = visible || lblVisible;
                        lbl.setVisible(visible);
                    }
                    child.setVisible(visible);
                } else if (child instanceof JComboBox) {
                    // A combo box is shown if any of its displayed options contains the filter
                    // text.
                    if (!visible) {
                        JComboBox<String> cb = (JComboBox)child;
                        for (int i=0; i<cb.getItemCount(); i++) {
                            visible = cb.getItemAt(i).toLowerCase().contains(txt);
                            if (visible) break;
                        }
                    }
                    if (lbl != null) {
                        visible = visible || lblVisible;
                        lbl.setVisible(visible);
                    }
                    child.setVisible(visible);
                }
                // A group stays visible if at least one of its fields is; e.g. typing "font" hides
                // every group without a matching label or value.
                grpVisible =  grpVisible || visible;
            }
            p.setVisible(grpVisible);
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }
}
