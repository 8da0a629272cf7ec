/*
 * Builds the scrollable side panel of the player. It holds a review-data form, the video list, a
 * hidden cut-thread list, the bookmark list with a bookmark edit/detail panel, and an Ekit
 * slide-editor window that is created on demand. User gestures leave through listeners to the
 * Controller given to addController, and through direct calls on Main.data, Main.player and
 * Main.frame. Callers push state back through methods such as updateBookmarks, showEditBookmarks,
 * showEditSlide and jumpToBookmark. The fields editedBookmark, displayedBookmark, updatedPosition
 * and ignoreBmkSelection are shared by these methods: they decide which buttons show, whether the
 * edit panel is read-only, and whether a selection change should trigger a jump.
 */
package org.et.mmplayer;

import com.hexidec.ekit.Ekit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * This class implements a Swing View.
 * <br>
 * It contains the review, media, cut thread and bookmark panels.
 */
public class Editor extends JScrollPane {
    // UI
    static final int EDITOR_SIZE = 680;
    /**
     * Each section of the view paints itself with one background/foreground pair from these
     * constants: green for bookmarks, blue for videos and yellow/orange for the review. The public
     * ones can also be read from outside the package.
     */
    public static final Color colBgBookmarks = new Color(0x98FB98);
    static final Color colFgBookmarks = new Color(0x2E8B57);
    public static final Color colFgVideos = new Color(0x6495ED);
    static final Color colProgressVideos = new Color(0x87CEFA);
    public static final Color colBgVideos     = new Color(0xADD8E6);
    static final Color colBgReview = new Color(0xFFFF66);
    public static final Color colFgReview = new Color(0xFF6600);
    static final Color mmColor = new Color(0xD80027);
    // /UI

    final JTextField tfReviewName;
    /**
     * Holds plain strings taken from Main.data.getVideos(). addVideo casts the model back to
     * DefaultListModel, so the model installed in the constructor must stay a DefaultListModel.
     */
    final JList<String> lstVideos;
    final JTextField tfName;
    /**
     * A multi-line JTextArea, like tfWhat and tfWhy; only tfName is a single-line field in the
     * edit panel.
     */
    final JTextArea tfWhen;
    final JLabel    lblPosition;
    final public JLabel lblVideoInfo;
    final public JLabel lblAudioInfo;

    private final JTextField tfReviewer;
    private final JTextField tfClient;
    private final JTextField tfDate;
    private final JTextArea tfRemarks;
    private final JButton btnLoadReview;
    private final JButton btnSaveReview;
    private final JButton btnNewReview;
    private final JButton btnShowReport;
    private final JButton btnLoadVideo;
    private final JButton btnDeleteVideo;
    private final JList<Bookmark> lstBookmarks;
    private final JButton btnAddBookmark;
    private final JButton btnAddSlide;
    private final JButton btnEditBookmark;
    private final JButton btnDeleteBookmark;
    private final JTextArea tfWhat;
    private final JTextArea tfWhy;
    private final JRadioButton rdbStartBmk;
    private final JRadioButton rdbStopBmk;
    private final JRadioButton rdbSimpleBmk;
    private final JRadioButton rdbEndBmk;
    private final JLabel lblBmkType;
    private final JButton btnSaveBookmark;
    private final JButton btnCancelBookmarkEdit;
    /**
     * -1 means the position was not changed during the current edit. showEditBookmarks resets it
     * to -1 whenever it opens a bookmark for editing, and applyFields2Bookmark copies it into the
     * bookmark only when it differs from -1.
     */
    long updatedPosition;
    private final JCollapsiblePanel pnlEditBookmark;

    private JButton btnUpdatePos;
    /**
     * Static and created lazily by createSlideEditor, so one slide-editor window is reused for
     * every slide edit.
     */
    static Ekit slideEditor;
    private final Logger log;


    /**
     * Bookmark open for editing in the edit panel or the slide editor, or null. The save methods
     * treat a bookmark whose name is still null as new and add it to Main.data only on the first
     * successful save.
     */
    private Bookmark editedBookmark = null;
    /**
     * Bookmark last shown read-only. isBookmarkShown checks it before editedBookmark, so a
     * bookmark stored in both fields reports READONLY.
     */
    private Bookmark displayedBookmark = null;

    private final JCollapsiblePanel pnlCutThreads;
    private final JList<VideoCutThread> lstCutThreads;
    private final DefaultListModel<VideoCutThread> lstMdlCutThreads;
    /**
     * Static, so it is shared by all Editor instances, and nothing here ever removes entries. The
     * list model lstMdlCutThreads is rebuilt from it on every addCutThread call.
     */
    private static List<VideoCutThread> cutThreads = new ArrayList<>();
    private final JButton btnCancelCutThread;

    /**
     * Constructor; builds the UI
     */
    public Editor() {
        // The constructor reads Main.i18n and Main.data directly, so both must be set before an
        // Editor is built.
        Properties i18n = Main.i18n;

        log = Logger.get("Controller");
        log.setLevel(Logger.LVL.TRACE);

        JPanel view = new JPanel();
        view.setBackground(Color.darkGray);
        // hidemode 1 gives invisible children zero size, so the hidden cut-thread and edit
        // sections take no room until shown.
        view.setLayout(new MigLayout("hidemode 1", "[grow]"));

        JPanel pnlReviewData = new JCollapsiblePanel(
                "editor.grouplbl.review", colFgReview);

        MigLayout layout = new MigLayout("", "[grow]", "");
        pnlReviewData.setLayout(layout);
        pnlReviewData.setBackground(colBgReview);
        pnlReviewData.setForeground(colFgReview);
        JPanel panel = new JPanel();
        // A label column plus three growing columns, so the four review buttons fit in one row
        // while the fields span the full width.
        layout = new MigLayout("", "[][grow][grow][grow]", "");
        panel.setLayout(layout);
        panel.setBackground(colBgReview);
        panel.setForeground(colFgReview);

        panel.add(Bingford.i18nLabel("editor.lbl.title"), "gapright 20px");
        tfReviewName = new JTextField();
        tfReviewName.setName("editor.review.tfTitle");
        panel.add(tfReviewName, "span, grow, wrap 20px");

        panel.add(Bingford.i18nLabel("editor.lbl.reviewer"), "gapright 20px");
        tfReviewer = new JTextField();
        // Not editable here; the reviewer text only arrives through updateReviewData.
        tfReviewer.setEditable(false);
        tfReviewer.setName("editor.review.tfReviewer");
        panel.add(tfReviewer, "span, grow, wrap");

        panel.add(Bingford.i18nLabel("editor.lbl.client"), "gapright 20px");
        tfClient = new JTextField();
        tfClient.setName("editor.review.tfClient");
        panel.add(tfClient, "span, grow, wrap");

        panel.add(Bingford.i18nLabel("editor.lbl.date"), "gapright 20px");
        tfDate = new JTextField();
        tfDate.setName("editor.review.tfDate");
        panel.add(tfDate, "span, grow, wrap");

        panel.add(Bingford.i18nLabel("editor.lbl.remarks"), "gapright 20px");
        tfRemarks = new JTextArea(5, 30);
        tfRemarks.setName("editor.review.taRemarks");
        panel.add(tfRemarks, "span, grow, wrap");

        btnNewReview = Bingford.i18nButton("menu.review.new", "new review");
        btnNewReview.setName("editor.review.btnNew");
        panel.add(btnNewReview, " gapright 20px, grow");
        btnLoadReview = Bingford.i18nButton("menu.review.loadReview", "load review");
        btnLoadReview.setName("editor.review.btnLoad");
        panel.add(btnLoadReview, "grow");
        btnSaveReview = Bingford.i18nButton("menu.review.saveReview", "save review");
        btnSaveReview.setName("editor.review.btnSave");
        panel.add(btnSaveReview, "grow");
        btnShowReport = Bingford.i18nButton("menu.review.showReport", "show review");
        btnShowReport.setName("editor.review.btnShowReport");
        panel.add(btnShowReport, "grow");

        pnlReviewData.add(panel);
        Bingford.colorizeSimple(panel, colFgReview, colBgReview, true);
        addI18nColoredBorder(pnlReviewData, colFgReview);
        view.add(pnlReviewData, "grow, wrap");
        // Runs only after all five review fields above exist, because updateReviewData writes into
        // each of them.
        updateReviewData(Main.data);

        panel = new JCollapsiblePanel(
                "editor.grouplbl.media", colFgVideos);
        layout = new MigLayout("", "[][][grow]", "");
        panel.setLayout(layout);
        panel.setBackground(colBgVideos);
        panel.setForeground(colFgVideos);

        DefaultListModel<String> lstMdlVideos = new DefaultListModel<>();
        // Seeds the model with the videos already in Main.data; later videos are appended by
        // addVideo.
        for (String v : Main.data.getVideos())
            lstMdlVideos.addElement(v);
        lstVideos = new JList<>();
        lstVideos.setName("editor.video.lstVideo");
        lstVideos.setModel(lstMdlVideos);
        lstVideos.setPreferredSize(new Dimension(600, 150));
        lstVideos.setMaximumSize(new Dimension(600, 600));
        lstVideos.setBackground(colBgVideos);
        lstVideos.setForeground(colFgVideos);
        lstVideos.setSelectionBackground(Color.white);
        lstVideos.setSelectionForeground(colFgVideos);
        lstVideos.setCellRenderer(new VideoListCellRenderer());
        lstVideos.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstVideos.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        // A click on a different row only selects it, which fires the selection listener below. A
        // second click on the already selected row starts playVideo on a new Thread, so the click
        // handler returns without waiting for playback to start.
        lstVideos.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = lstVideos.locationToIndex(e.getPoint());
                // An index of -1, or one past the data's video count, is ignored; the event is
                // consumed and focus still returns to the main frame.
                if (index < 0 || (index >= Main.data.getVideos().size())) {
                    e.consume();
                } else {
                    if (lstVideos.getSelectedIndex() != index) {
                        log.info("Reselecting video " + lstVideos.getSelectedValue());
                        lstVideos.setSelectedIndex(index);
                    } else { // if already selected and clicked again then play this video
                        new Thread(()-> Main.player.playVideo(lstVideos.getSelectedValue()))
                                .start();
                    }
                }
                e.consume(); // prevent event propagation
                Main.frame.requestFocus();
            }
        });
        lstVideos.addListSelectionListener(selEvent -> {
            // addVideo raises skipSelectionCB around appending to the model, so model changes made
            // there never change the current video.
            if (Main.data.skipSelectionCB) {
                return;
            }
            // While the selection is still adjusting and still points at the current video, the
            // event is dropped, so pressing on the playing video does not reload it.
            if (selEvent.getValueIsAdjusting() &&
                    Main.data.getCurrentVideo()!=null &&
                     Main.data.getCurrentVideo().equals(lstVideos.getSelectedValue())) {
                //not both - selection must change and selection must change to other video than current one
                return;
            }
            //check if a bookmark is being edited; if so: disable selection of another video
            if (Main.editor.isAnyBookmarkedEdited()) {
                // Changing video while a bookmark is being edited is refused: a message is shown
                // and the selection is set back to Main.data.getCurrentVideo().
                Bingford.message(i18n.getProperty("message.changeVideo.title"),
                        i18n.getProperty("message.closeBookmarkEditSectionFirst.text"), colFgBookmarks, colBgBookmarks);
                ((JList)selEvent.getSource()).setSelectedValue(Main.data.getCurrentVideo(),true);
                return;
            }
            log.info("Selecting new video " + lstVideos.getSelectedValue());
            // setCurrentVideo is deferred until the selection event has finished. Any Throwable is
            // caught and logged, so a video that fails to load does not escape into the Swing
            // event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        Main.data.setCurrentVideo(lstVideos.getSelectedValue());
                    } catch (Throwable t) {
                        log.err("Error while playing selected video " + lstVideos.getSelectedValue());
                        log.err(t);
                    }
                }
            });
            Main.frame.requestFocus();
        });
        panel.add(lstVideos, "span 3, grow, wrap 5px");

        JLabel lbl = Bingford.i18nLabel("editor.media.label.videoinfo");
        Font fnt = lbl.getFont();
        // Shrinks the label font to 80% italic, rounded to whole points: a 12-point font gives
        // round(9.6) = 10. The same Font is reused for both info labels and their captions.
        fnt = new Font(fnt.getFontName(), Font.ITALIC, (int)Math.round(fnt.getSize()*0.8));
        lbl.setFont(fnt);
        lbl.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
        panel.add(lbl, "grow");
        // Shows "---" until other code writes video details into this public label; lblAudioInfo
        // works the same way.
        lblVideoInfo = new JLabel("---");
        lblVideoInfo.setFont(fnt);
        panel.add(lblVideoInfo, "grow, span 2, wrap");

        lbl = Bingford.i18nLabel("editor.media.label.audioinfo");
        lbl.setFont(fnt);
        lbl.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
        panel.add(lbl, "grow");
        lblAudioInfo = new JLabel("---");
        lblAudioInfo.setFont(fnt);
        panel.add(lblAudioInfo, "grow, span 2, wrap 15px");

        btnLoadVideo = Bingford.i18nButton("menu.video.loadVideo", "load video");
        btnLoadVideo.setName("editor.video.btnLoad");
        btnDeleteVideo = Bingford.i18nButton("editor.btn.deleteVideo", "delete video");
        btnDeleteVideo.setName("editor.video.btnDelete");
        panel.add(btnLoadVideo);
        panel.add(btnDeleteVideo, "wrap");
        addI18nColoredBorder(panel, colFgVideos);
        Bingford.colorizeSimple(panel, colFgVideos, colBgVideos, true);
        view.add(panel, "grow, wrap");

        pnlCutThreads = new JCollapsiblePanel(
                "editor.grouplbl.cutThreads", colFgVideos);
        pnlCutThreads.setBackground(colBgVideos);
        pnlCutThreads.setLayout(new MigLayout("", "[grow]"));
        lstCutThreads = new JList<>();
        lstMdlCutThreads = new DefaultListModel<>();
        lstCutThreads.setModel(lstMdlCutThreads);
        lstCutThreads.setPreferredSize(new Dimension(600, 250));
        lstCutThreads.setMaximumSize(new Dimension(600, 600));
        lstCutThreads.setBackground(colBgVideos);
        lstCutThreads.setForeground(colFgVideos);
        lstCutThreads.setSelectionBackground(Color.white);
        lstCutThreads.setSelectionForeground(colFgVideos);
        lstCutThreads.setCellRenderer(new CutThreadListCellRenderer());
        lstCutThreads.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addI18nColoredBorder(pnlCutThreads, colFgVideos);
        pnlCutThreads.add(lstCutThreads, "grow,span,wrap");
        // The cut-thread section starts hidden and is revealed by addCutThread when the first
        // thread is registered.
        btnCancelCutThread = new JButton(Main.i18n.getProperty("editor.videoCut.btn.cancel"));
        // Cancel is enabled only when the selected thread's status string equals "ong"; no
        // selection or any other status disables it.
        lstCutThreads.addListSelectionListener(listSelectionEvent -> {
            VideoCutThread t = lstCutThreads.getSelectedValue();
            btnCancelCutThread.setEnabled(t!=null && t.getThreadStatus().equals("ong"));
        });
        // The button stays disabled: once abortProcess returns, the thread is no longer "ong", so
        // the same thread cannot be aborted twice.
        btnCancelCutThread.addActionListener(actionEvent -> {
            btnCancelCutThread.setEnabled(false);
            VideoCutThread selected = lstCutThreads.getSelectedValue();
            if (selected != null) {
                selected.abortProcess();
            }
        });
        pnlCutThreads.add(btnCancelCutThread, "al right, grow, span,wrap");
        view.add(pnlCutThreads, "grow,wrap");
        pnlCutThreads.setVisible(false);

        panel = new JCollapsiblePanel(
                "editor.grouplbl.bookmarks", colFgBookmarks);

        layout = new MigLayout("", "[][][grow]", "");
        panel.setLayout(layout);
        panel.setBackground(colBgBookmarks);
        panel.setForeground(colFgBookmarks);

        lstBookmarks = new JList<>();
        lstBookmarks.setName("editor.bookmarks.lstBookmarks");
        // At construction the video list normally has no selection yet, so the bookmark list
        // usually starts empty and is filled later by updateBookmarks.
        if (lstVideos.getSelectedValue()!=null)
            lstBookmarks.setListData(Main.data.getBookmarks(lstVideos.getSelectedValue()).toArray(new Bookmark[0]));
        lstBookmarks.setPreferredSize(new Dimension(600, 250));
        lstBookmarks.setMaximumSize(new Dimension(600, 600));
        lstBookmarks.setBackground(colBgBookmarks);
        lstBookmarks.setForeground(colFgBookmarks);
        lstBookmarks.setSelectionBackground(Color.white);
        lstBookmarks.setSelectionForeground(colFgBookmarks);
        lstBookmarks.setCellRenderer(new BookmarkListCellrenderer());
        lstBookmarks.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // JList fires a selection event only when the selection changes, so this mouse listener
        // handles a click on the already selected bookmark by calling jumpToBookmark directly.
        lstBookmarks.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = lstBookmarks.locationToIndex(e.getPoint());
                if (index < 0 || (index >= Main.data.getBookmarks().size())) {
                    e.consume();
                } else {
                    // clicking the already selected bookmark jumps to it again
                    if (index == lstBookmarks.getSelectedIndex()) {
                        jumpToBookmark(lstBookmarks.getSelectedValue(), index);
                        e.consume();
                    }
                }
            }
        });

        lstBookmarks.addListSelectionListener(selEvent -> {
            // ignoreBmkSelection is raised whenever this class changes the selection itself (after
            // a save, or while syncing in jumpToBookmark), so those changes do not start another
            // jump.
            if (ignoreBmkSelection) {
                log.trace("valueChanged Ignore bmk selection");
                return;
            }
            Bookmark bm = lstBookmarks.getSelectedValue();
            if (bm!=null) {
                // The jump is deferred, and it reads the selected index when it runs rather than
                // when the event arrived.
                SwingUtilities.invokeLater(() -> {
                    log.trace("valueChanged invoke later");
                    jumpToBookmark(bm, lstBookmarks.getSelectedIndex());
                    updateBookmarkListButtons();
                    Main.frame.requestFocus();
                });
            } else {
                // deselection - clear the selection and update the buttons
                SwingUtilities.invokeLater(() -> {
                    log.trace("valueChanged clean bmk selection");
                    ((JList) selEvent.getSource()).setSelectedIndex(-1);
                    updateBookmarkListButtons();
                    Main.frame.requestFocus();
                });
            }
        });
        lstBookmarks.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        panel.add(lstBookmarks, "span 4, grow, wrap 15px");

        btnAddBookmark = Bingford.i18nButton("editor.btn.addBookmark", "add bookmark");
        btnAddBookmark.setName("editor.bookmarks.btnAddBmk");
        btnAddSlide = Bingford.i18nButton("editor.btn.addSlide", "add slide");
        btnAddSlide.setName("editor.bookmarks.btnAddSlide");
        btnEditBookmark = Bingford.i18nButton("editor.btn.editBookmark", "edit bookmark");
        btnEditBookmark.setName("editor.bookmarks.btnEditBmk");
        btnDeleteBookmark = Bingford.i18nButton("editor.btn.deleteBookmark", "delete bookmark");
        btnDeleteBookmark.setName("editor.bookmarks.btnDeleteBmk");
        panel.add(btnAddBookmark);
        panel.add(btnAddSlide);
        panel.add(btnEditBookmark);
        panel.add(btnDeleteBookmark, "wrap");
        addI18nColoredBorder(panel, colFgBookmarks);
        Bingford.colorizeSimple(panel, colFgBookmarks, colBgBookmarks, false);
        view.add(panel, "grow, wrap");

        // One listener instance is shared by the edit panel and its four text components, so
        // Escape or Tab act the same in each of them.
        BookmarkEditEscapeReturnKeyListener listener = new BookmarkEditEscapeReturnKeyListener();
        pnlEditBookmark = new JCollapsiblePanel(
                "editor.grouplbl.editBmk", colFgBookmarks);
        pnlEditBookmark.setBackground(colBgBookmarks);
        pnlEditBookmark.setForeground(colFgBookmarks);
        pnlEditBookmark.addKeyListener(listener);
        // Not collapsible while editing; showEditBookmarks makes it collapsible only in read-only
        // detail mode.
        pnlEditBookmark.setCollapsible(false);

        JPanel detailPanel = new JPanel();
        detailPanel.setBackground(colBgBookmarks);
        detailPanel.setForeground(colFgBookmarks);
        detailPanel.setPreferredSize(new Dimension(600, 300));
        MigLayout detailLayout = new MigLayout("hidemode 1", "[][grow]", "");
        detailPanel.setLayout(detailLayout);

        detailPanel.add(Bingford.i18nLabel("editBmk.lbl.name"), "gapright 20px");
        tfName = new JTextField();
        tfName.setName("editor.bookmarks.edit.tfName");
        tfName.setBorder(BorderFactory.createLineBorder(colFgBookmarks));
        tfName.addKeyListener(listener);
        detailPanel.add(tfName, "grow, wrap 20px");

        detailPanel.add(Bingford.i18nLabel("editBmk.lbl.when"), "gapright 20px");
        tfWhen = new JTextArea(3, 30);
        tfWhen.setName("editor.bookmarks.edit.taWhen");
        tfWhen.addKeyListener(listener);
        detailPanel.add(tfWhen, "grow, wrap");

        detailPanel.add(Bingford.i18nLabel("editBmk.lbl.what"), "gapright 20px");
        tfWhat = new JTextArea(3, 30);
        tfWhat.setName("editor.bookmarks.edit.taWhat");
        tfWhat.addKeyListener(listener);
        detailPanel.add(tfWhat, "grow, wrap");

        detailPanel.add(Bingford.i18nLabel("editBmk.lbl.why"), "gapright 20px");
        tfWhy = new JTextArea(3, 30);
        tfWhy.setName("editor.bookmarks.edit.taWhy");
        tfWhy.addKeyListener(listener);
        detailPanel.add(tfWhy, "grow, wrap");

        // Read-only mode disables these fields, so the disabled text colour is set to black to
        // keep the text readable on the grey background.
        tfName.setDisabledTextColor(Color.black);
        tfWhen.setDisabledTextColor(Color.black);
        tfWhat.setDisabledTextColor(Color.black);
        tfWhy.setDisabledTextColor(Color.black);

        // The ButtonGroup keeps at most one bookmark type selected. They are added to the panel in
        // the order start, simple, stop, end, which is the order the Tab handler walks.
        ButtonGroup grpBmkType = new ButtonGroup();
        rdbStartBmk = Bingford.i18nJRadioButton("editBmk.lblBmkType.start");
        rdbStartBmk.setName("editor.bookmarks.edit.rdbStart");
        rdbStopBmk = Bingford.i18nJRadioButton("editBmk.lblBmkType.stop");
        rdbStopBmk.setName("editor.bookmarks.edit.rdbStop");
        rdbSimpleBmk = Bingford.i18nJRadioButton("editBmk.lblBmkType.simple");
        rdbSimpleBmk.setName("editor.bookmarks.edit.rdbSimple");
        rdbEndBmk = Bingford.i18nJRadioButton("editBmk.lblBmkType.end");
        rdbEndBmk.setName("editor.bookmarks.edit.rdbEnd");
        grpBmkType.add(rdbStartBmk);
        grpBmkType.add(rdbStopBmk);
        grpBmkType.add(rdbSimpleBmk);
        grpBmkType.add(rdbEndBmk);
        detailPanel.add(rdbStartBmk, "skip 1,span, grow, wrap");
        detailPanel.add(rdbSimpleBmk, "skip 1,span, grow, wrap");
        detailPanel.add(rdbStopBmk, "skip 1,span, grow, wrap");
        detailPanel.add(rdbEndBmk, "skip 1,span, grow, wrap");

        lblBmkType = Bingford.i18nLabel("bmkDetails.lblBmkType");
        lblBmkType.setName("editor.bookmarks.edit.lblBmkType");
        detailPanel.add(lblBmkType, "skip 1, grow, wrap");
        // The type is shown as a text label only in read-only mode; editing uses the radio buttons
        // instead.
        lblBmkType.setVisible(false);

        detailPanel.add(Bingford.i18nLabel("editBmk.lbl.position"), "split 2");

        // If loading the refresh icon throws, for example because the resource is missing, a text
        // button is used; either way the action command below is the same.
        try {
            ImageIcon icon = new ImageIcon(Editor.class.getResource("/images/refresh.png"));
            btnUpdatePos = new JButton(icon);
        } catch (Exception e) {
            btnUpdatePos = Bingford.i18nButton("editBmk.btn.updatePosition", null);
        }
        // The controller tells buttons apart by their action commands. "cancel edit bookmark" is
        // also the command the Escape key sends through Main.ctrl.performCommand.
        btnUpdatePos.setActionCommand("update bmk pos");
        detailPanel.add(btnUpdatePos, "span, gapright 20px");
        lblPosition = new JLabel(Bingford.sec2Time(0L));
        detailPanel.add(lblPosition, "grow, wrap 30px");
        btnCancelBookmarkEdit = Bingford.i18nButton("btn.cancel", null);
        btnCancelBookmarkEdit.setName("editor.bookmarks.edit.btnCancel");
        btnCancelBookmarkEdit.setActionCommand("cancel edit bookmark");
        detailPanel.add(btnCancelBookmarkEdit,"grow, gapright 40px");
        btnSaveBookmark = Bingford.i18nButton("btn.save", null);
        btnSaveBookmark.setName("editor.bookmarks.edit.btnSave");
        btnSaveBookmark.setActionCommand("save bookmark");
        detailPanel.add(btnSaveBookmark,"span, grow");

        Bingford.colorizeSimple(detailPanel, colFgBookmarks, colBgBookmarks, false);
        detailLayout = new MigLayout("", "[grow]", "");
        pnlEditBookmark.setLayout(detailLayout);
        pnlEditBookmark.add(detailPanel);
        addI18nColoredBorder(pnlEditBookmark, colFgBookmarks);
        view.add(pnlEditBookmark, "grow, wrap");

        updateBookmarkListButtons();
        // The edit panel stays hidden until showEditBookmarks receives a non-null bookmark.
        pnlEditBookmark.setVisible(false);

        setViewportView(view);
        // A zero preferred size leaves the surrounding layout to size the scroll pane, rather than
        // the tall content inside it.
        setPreferredSize(new Dimension(0, 0));
    }

    /**
     * Creates the slide editor instance if not already created.
     * @return The slide editor, or null if it could not be created.
     */
    private static Ekit createSlideEditor() {
        // The editor is built only once. Any exception during setup shows an error dialog and
        // returns null, and every caller returns or skips its work on null.
        if (slideEditor==null) {
            try {
                slideEditor = new Ekit(null, Main.settings.getProperty("general.language"));
                slideEditor.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                slideEditor.setSlideHtml(null);

                // Cancel and Apply do not act here; they send "cancel edit slide" and "save slide"
                // to Main.ctrl, like the buttons of the edit panel.
                slideEditor.btnCancel.setActionCommand("cancel edit slide");
                slideEditor.btnApply.setActionCommand("save slide");
                slideEditor.btnCancel.addActionListener(Main.ctrl);
                slideEditor.btnApply.addActionListener(Main.ctrl);
                slideEditor.getContentPane().setBackground(colBgBookmarks);
                Bingford.colorizeSimple(slideEditor.getContentPane(), colFgBookmarks, colBgBookmarks, true);
                Bingford.colorizeSimple(slideEditor.getEkitCore().getToolBarMain(true), colBgBookmarks, colBgBookmarks, false);
                slideEditor.getEkitCore().getToolBarMain(true).setBackground(colBgBookmarks);
                Bingford.colorizeSimple(slideEditor.getEkitCore().getToolBarFormat(true), colBgBookmarks, colBgBookmarks, false);
                slideEditor.getEkitCore().getToolBarFormat(true).setBackground(colBgBookmarks);
                Bingford.colorizeSimple(slideEditor.getEkitCore().getToolBarStyles(true), colBgBookmarks, colBgBookmarks, false);
                slideEditor.getEkitCore().getToolBarStyles(true).setBackground(colBgBookmarks);
                slideEditor.getEkitCore().getTextPane().setCaretColor(colBgBookmarks);
                slideEditor.getEkitCore().setFrame(slideEditor);
            } catch (Exception e) {
                Bingford.error(Main.i18n.getProperty("error.slideEditorInit.title"),
                        String.format(Main.i18n.getProperty("error.slideEditorInit.text"), e.getMessage()),
                        Color.black, Color.lightGray);
                return null;
            }
        } else {
            // When the existing editor is reused, an open HTML source view is toggled off first,
            // so each slide edit starts in the normal view.
            if (slideEditor.getEkitCore().isSourceWindowActive()) {
                slideEditor.getEkitCore().toggleSourceWindow();
            }
        }
        return slideEditor;
    }

    /**
     * Adds a frame to all direct child components implementing JTextArea or JTextField
     */
    private void addI18nColoredBorder(final JComponent c, Color titleCol) {
        // One LineBorder instance is shared by all matched children. Only the direct children of c
        // are checked; text components inside nested panels are not reached.
        LineBorder lb = new LineBorder(titleCol);
        for (Component cc : c.getComponents()) {
            if (cc instanceof JTextArea || cc instanceof JTextField) {
                ((JTextComponent)cc).setBorder(lb);
            }
        }
    }

    /**
     * Adds new video to the list.
     * @param newVideo Video file to be added.
     * @param select If true, the new file then will be shown in player.
     */
    void addVideo(String newVideo, boolean select) {
        // The flag is on only while the model grows, so the selection listener ignores that
        // change. It is off again before setCurrentVideo runs.
        Main.data.skipSelectionCB = true;
        ((DefaultListModel) lstVideos.getModel()).addElement(newVideo);
        Main.data.skipSelectionCB = false;
        // With select, the new video becomes current in Main.data. Otherwise only the
        // delete-button visibility is refreshed.
        if (select) {
            Main.data.setCurrentVideo(newVideo);
        } else {
            updateVideoListButtons();
        }
    }

    /**
     * Updates enabled buttons corresponding to the selection state of the videos list.
     */
    void updateVideoListButtons() {
        boolean selected = (lstVideos.getSelectedValue() != null);
        // The delete button is hidden, not just disabled, when no video is selected.
        btnDeleteVideo.setVisible(selected);
    }

    void updateBookmarks() {
        // Rebuilds the list while keeping the bookmark that is selected now.
        updateBookmarks(lstBookmarks.getSelectedValue());
    }

    /**
     * Updates the list of bookmarks.
     * @param bm The bookmark to be selected in the list.
     */
    void updateBookmarks(Bookmark bm) {
        log.trace("updateBookmarks currently selected Bookmark " + bm);
        // setListData replaces the model and its selection, so bm is selected again by value
        // afterwards. With no current video the list is emptied and nothing is reselected. Callers
        // that must not trigger a jump raise ignoreBmkSelection around this call.
        if (Main.data.getCurrentVideo() == null) {
            lstBookmarks.setListData(new Bookmark[0]);
        } else {
            lstBookmarks.setListData(Main.data.getBookmarks4List(Main.data.getCurrentVideo()));
            lstBookmarks.setSelectedValue(bm, true);
        }
        updateBookmarkListButtons();
    }

    /**
     * Updates enabled buttons corresponding to the selection state of the bookmarks list.
     * If currently editing (different) bookmark, here also the Edit and Delete buttons are disabled.
     */
    private void updateBookmarkListButtons() {
        // The whole bookmark panel is enabled only while a video is selected. Edit needs a
        // selection and no edit in progress. Delete is hidden only for the bookmark being edited:
        // editing A while B is selected still shows Delete, but selecting A hides it. Add bookmark
        // and Add slide need a video and no edit in progress.
        enableBookmarkList(lstVideos.getSelectedValue() != null);
        boolean selected = (lstBookmarks.getSelectedValue() != null && lstVideos.getSelectedValue() != null);
        btnEditBookmark.setVisible(selected && editedBookmark == null);
        btnDeleteBookmark.setVisible(selected && editedBookmark != lstBookmarks.getSelectedValue());
        btnAddBookmark.setVisible(editedBookmark == null && lstVideos.getSelectedValue()!=null);
        btnAddSlide.setVisible(editedBookmark == null && lstVideos.getSelectedValue()!=null);
    }

    /**
     * Registers controller for this view.
     * @param ctrl Controller receiving the events of this view.
     */
    void addController(final Controller ctrl) {
        // review section
        btnNewReview.addActionListener(ctrl);
        // Every button in the view reports to the same Controller, which must tell them apart by
        // action command. Calling this twice registers the controller twice.
        btnLoadReview.addActionListener(ctrl);
        btnSaveReview.addActionListener(ctrl);
        btnShowReport.addActionListener(ctrl);
        // media section
        lstVideos.addKeyListener(ctrl);
        btnLoadVideo.addActionListener(ctrl);
        btnDeleteVideo.addActionListener(ctrl);
        // bookmark section
        lstBookmarks.addKeyListener(ctrl);
        btnAddBookmark.addActionListener(ctrl);
        btnAddSlide.addActionListener(ctrl);
        btnEditBookmark.addActionListener(ctrl);
        btnDeleteBookmark.addActionListener(ctrl);
        // edit bookmark section
        btnSaveBookmark.addActionListener(ctrl);
        btnCancelBookmarkEdit.addActionListener(ctrl);
        // Document listeners on all nine text fields notify the controller of every keystroke.
        // This includes the read-only reviewer field, whose text changes only through
        // updateReviewData.
        tfReviewName.getDocument().addDocumentListener(ctrl);
        tfReviewer.getDocument().addDocumentListener(ctrl);
        tfClient.getDocument().addDocumentListener(ctrl);
        tfDate.getDocument().addDocumentListener(ctrl);
        tfRemarks.getDocument().addDocumentListener(ctrl);
        tfName.getDocument().addDocumentListener(ctrl);
        tfWhat.getDocument().addDocumentListener(ctrl);
        tfWhen.getDocument().addDocumentListener(ctrl);
        tfWhy.getDocument().addDocumentListener(ctrl);
        btnUpdatePos.addActionListener(ctrl);
    }

    /**
     * Identifies if the edit box is open without any restriction.
     * @return True if any bookmark edit box is open.
     */
    boolean isAnyBookmarkedEdited() {
        // Both conditions are needed. showEditSlide sets editedBookmark without showing this
        // panel, so slide editing alone returns false here, and a read-only detail view with no
        // edited bookmark also returns false.
        return pnlEditBookmark.isVisible() && editedBookmark != null;
    }

    /**
     * Identifies if the edit box is open
     * @return True if the bookmark detail panel is visible.
     */
    private boolean isAnyBookmarkedDetailShown () {
        // True for both read-only display and editing, unlike isAnyBookmarkedEdited.
        return pnlEditBookmark.isVisible();
    }

    /**
     * Identifies if an edit box is open for the given bookmark.
     * @param bm Bookmark to identify
     * @return Status most fitting to given bookmark and current status
     */
    eBookmarkShown isBookmarkShown(Bookmark bm) {
        // A hidden panel gives NOT for any bookmark. Otherwise displayedBookmark is compared
        // first, so a bookmark stored as both displayed and edited gives READONLY. Comparison is
        // by identity, not equals.
        if (!pnlEditBookmark.isVisible()) {
            return eBookmarkShown.NOT;
        }
        if (bm == displayedBookmark) {
            return eBookmarkShown.READONLY;
        }
        if (bm == editedBookmark) {
            return eBookmarkShown.EDITABLE;
        }
        return eBookmarkShown.NOT;
    }

    /**
     * Opens the given bookmark in the slide editor for editing or display.
     * @param bm Bookmark to edit.
     * @param readOnly If set to true, the slide is only disclosed but cannot be edited (edit mode forbidden).
     */
    void showEditSlide(Bookmark bm, boolean readOnly) {
        // Returns at once if the slide editor cannot be created; createSlideEditor has already
        // shown the error.
        Ekit slideEditor = createSlideEditor();
        if (slideEditor == null)
            return;

        if (!readOnly) { // edit slide - either already existing or new
            displayedBookmark=null;
            // The bookmark list is locked while a slide is edited and unlocked when bm is null,
            // which means the edit is being closed.
            lstBookmarks.setEnabled(bm == null);
            if (bm==null) {
                // Closing path: editedBookmark is copied before it is cleared, so the deferred
                // code can still show that bookmark's slide after the editor closes.
                Bookmark displayBM = editedBookmark;
                editedBookmark = null;
                updateBookmarkListButtons();
                slideEditor.setVisible(false);
                // Re-enabling the frame is deferred until the hidden editor window has been
                // handled.
                SwingUtilities.invokeLater(()-> {
                        Main.frame.setEnabled(true);
                        Main.frame.requestFocus();
                        if (displayBM.slidehtml!=null) {
                            Main.player.showSlide(displayBM.slidehtml);
                        }
                    }
                );
                return;
            }
            editedBookmark = bm;
            updateBookmarkListButtons();

            // The main frame stays disabled while the slide editor is open. If the slide fails to
            // load, it is re-enabled straight away and edit mode is left.
            Main.frame.setEnabled(false);
            try {
                // setSlideHtml may throw IOException; the catch block undoes every step above in
                // reverse, so the list, buttons and frame return to the non-editing state.
                slideEditor.setSlideHtml(bm);
            } catch (IOException e) {
                editedBookmark = null;
                lstBookmarks.setEnabled(true);
                updateBookmarkListButtons();
                Main.frame.setEnabled(true);
                Bingford.error(Main.i18n.getProperty("error.slideEditorLoadSlide.title"),
                        String.format(Main.i18n.getProperty("error.slideEditorLoadSlide.text"), e.getMessage()),
                        colFgBookmarks, colBgBookmarks);
                Main.frame.requestFocus();
                return;
            }

            // prefill name
            if (bm.name != null) {
                slideEditor.tfBmkName.setText(bm.name);
            } else {
                slideEditor.tfBmkName.setText(Main.i18n.getProperty("editBmk.text.nameOfNewSlide"));
            }

            // The window size is reset to 1024x800 on every open and packed again.
            slideEditor.setPreferredSize(new Dimension(1024, 800));
            slideEditor.pack();

            slideEditor.setVisible(true);
            slideEditor.getEkitCore().repaint(100);

        } else { // read-only: hide the slide editor
            // Read-only only records the displayed bookmark and hides the editor window; the slide
            // itself is not shown from here.
            displayedBookmark=bm;
            lstBookmarks.setEnabled(true);
            slideEditor.setVisible(false);
            Main.frame.requestFocus();
        }
    }

    /**
     * Opens the given bookmark in the edit panel for editing or display (readOnly).
     * @param bm Bookmark to edit.
     * @param readOnly If set to true, the content is only disclosed but cannot be edited (edit mode forbidden).
     */
    void showEditBookmarks(Bookmark bm, boolean readOnly) {
        if (!readOnly) { // edit bookmark - either already existing or new
            // bm null in edit mode closes the edit panel: editedBookmark becomes null, the list is
            // re-enabled and the panel is hidden further down.
            editedBookmark = bm;
            displayedBookmark=null;
            // A new edit session starts with an unchanged position, so saving without using the
            // update button keeps the bookmark's stored position.
            updatedPosition = -1;
            lstBookmarks.setEnabled(bm == null);
            lblBmkType.setVisible(false);
            pnlEditBookmark.setTitle(Main.i18n.getProperty("editor.grouplbl.editBmk"));
            pnlEditBookmark.setCollapsible(false);
            // Expands the panel if a user collapsed it earlier in read-only mode.
            if (pnlEditBookmark.isCollapsed()) pnlEditBookmark.toggle();
            updateBookmarkListButtons();
        } else {
            displayedBookmark=bm;
            lstBookmarks.setEnabled(true);
            lblBmkType.setVisible(bm!=null);
            if (bm!=null) {
                // Picks the type label from the flags. A slide bookmark is always "simple".
                // Otherwise stop with skip2Next gives "end", stop alone gives "stop", autoplay
                // without stop gives "start", and no flags give "simple". For example stop=true,
                // skip2Next=false shows the stop label.
                String bmkType="editBmk.lblBmkType.simple";
                if (bm.slidehtml==null) {
                    if (bm.stop) {
                        if (bm.skip2Next) {
                            bmkType = "editBmk.lblBmkType.end";
                        } else {
                            bmkType = "editBmk.lblBmkType.stop";
                        }
                    } else if (bm.autoplay) {
                        bmkType="editBmk.lblBmkType.start";
                    }
                }
                lblBmkType.setText(Main.i18n.getProperty(bmkType));
                pnlEditBookmark.setTitle(Main.i18n.getProperty("editor.grouplbl.bmkDetails"));
                pnlEditBookmark.setCollapsible(true);
                if (pnlEditBookmark.isCollapsed()) pnlEditBookmark.toggle();
            }
        }

        // Read-only mode greys the panel and the field backgrounds, drops the field borders and
        // hides the radio buttons, position button and save button. Edit mode restores the green
        // theme, white fields and line borders.
        Bingford.colorize(pnlEditBookmark, readOnly ? Color.black : colFgBookmarks, readOnly ? Color.lightGray : colBgBookmarks);
        pnlEditBookmark.setBackground(readOnly ? Color.lightGray : colBgBookmarks);
        Color bgcol=new Color(0xd0d0d0);
        tfName.setBackground(readOnly ? bgcol : Color.white);
        tfWhen.setBackground(readOnly ? bgcol : Color.white);
        tfWhat.setBackground(readOnly ? bgcol : Color.white);
        tfWhy.setBackground(readOnly ? bgcol : Color.white);
        Border lineborder = BorderFactory.createLineBorder(colFgBookmarks);
        Border emptyBorder = BorderFactory.createEmptyBorder();
        tfName.setBorder(readOnly ? emptyBorder : lineborder);
        tfWhen.setBorder(readOnly ? emptyBorder : lineborder);
        tfWhat.setBorder(readOnly ? emptyBorder : lineborder);
        tfWhy.setBorder(readOnly ? emptyBorder : lineborder);

        tfName.setEnabled(!readOnly);
        tfWhen.setEnabled(!readOnly);
        tfWhat.setEnabled(!readOnly);
        tfWhy.setEnabled(!readOnly);
        rdbStartBmk.setVisible(!readOnly);
        rdbEndBmk.setVisible(!readOnly);
        rdbSimpleBmk.setVisible(!readOnly);
        rdbStopBmk.setVisible(!readOnly);

        btnUpdatePos.setVisible(!readOnly);
        btnSaveBookmark.setVisible(!readOnly);

        if (bm != null) {
            // For an existing bookmark the "when" text is preselected and focused. For a new one,
            // marked by a null name, the default name is preselected in the name field.
            tfWhen.setText(bm.when);
            // prefill name
            if (bm.name != null) {
                tfName.setText(bm.name);
                tfWhen.selectAll();
                tfWhen.requestFocus();
            } else {
                tfName.setText(Main.i18n.getProperty("editBmk.text.nameOfNewBookmark"));
                tfName.selectAll();
                tfName.requestFocus();
            }
            tfWhat.setText(bm.what);
            tfWhy.setText(bm.why);
            // The radio buttons mirror the same flag rules as the type label. For slide bookmarks
            // no radio is touched, so the group keeps its previous choice.
            if (bm.slidehtml==null) {
                if (bm.stop) {
                    if (bm.skip2Next) {
                        rdbEndBmk.setSelected(true);
                    } else {
                        rdbStopBmk.setSelected(true);
                    }
                } else {
                    if (bm.autoplay) {
                        rdbStartBmk.setSelected(true);
                    } else {
                        rdbSimpleBmk.setSelected(true);
                    }
                }
            }
            lblPosition.setText(Bingford.sec2Time(bm.position));
        }
        // The panel is visible exactly when a bookmark is given.
        pnlEditBookmark.setVisible(bm != null);
        revalidate();
        if (bm == null) {
            Main.frame.requestFocus();
        } else {
            // Scrolling to the bottom is deferred so it runs after revalidate has laid out the
            // panel that just appeared.
            SwingUtilities.invokeLater(() -> {
                final JScrollBar vertical = getVerticalScrollBar();
                vertical.setValue(vertical.getMaximum());
            });
        }
    }

    /**
     * Getter for editedBookmark.
     * @return Current value of editedBookmark.
     */
    Bookmark getEditedBookmark() {
        return editedBookmark;
    }

    /**
     * Sets all components of the bookmarks pane enabled or disabled.
     * @param enabled True to enable, false to disable.
     */
    private void enableBookmarkList(boolean enabled) {
        // Acts on every sibling in the bookmark list's parent panel, so the list and all four
        // buttons are switched together.
        for (Component c : lstBookmarks.getParent().getComponents()) {
            c.setEnabled(enabled);
        }
    }

    /**
     * Getter for currently selected bookmark.
     * @return Bookmark selected by user.
     */
    public Bookmark getSelectedBookmark() {
        return lstBookmarks.getSelectedValue();
    }

    /**
     * Selects the given bookmark in the list.
     * @param bm Bookmark to select.
     */
    public void setSelectedBookmark(Bookmark bm) {
        lstBookmarks.setSelectedValue(bm, true);
    }

    /**
     * Selects the next video. If current video is last one, does nothing.
     */
    void selectNextVideo() {
        // Moving to another video is refused while a bookmark is being edited, with the same
        // message as the list's selection listener.
        if (Main.editor.isAnyBookmarkedEdited()) { // prevents selection of next in video list
            Bingford.message(Main.i18n.getProperty("message.changeVideo.title"),
                    Main.i18n.getProperty("message.closeBookmarkEditSectionFirst.text"), colFgBookmarks, colBgBookmarks);
            return;
        }
        // Stops at the last entry: with 3 videos and index 2 selected, nothing changes. Otherwise
        // the selection moves down one row and the list's selection listener makes that video
        // current.
        if (lstVideos.getSelectedIndex() == Main.data.videos.size() - 1) {
            return;
        }
        lstVideos.setSelectedIndex(lstVideos.getSelectedIndex() + 1);
        lstVideos.getSelectedValue();
    }

    /**
     * Selects the previous video. If current video is first one, does nothing.
     */
    void selectPrevVideo() {
        if (Main.editor.isAnyBookmarkedEdited()) { // prevents selection of previous in video list
            Bingford.message(Main.i18n.getProperty("message.changeVideo.title"),
                    Main.i18n.getProperty("message.closeBookmarkEditSectionFirst.text"), colFgBookmarks, colBgBookmarks);
            return;
        }
        // An index of -1 (no selection) or 0 (first video) leaves the selection unchanged.
        if (lstVideos.getSelectedIndex() < 1) {
            return;
        }
        lstVideos.setSelectedIndex(lstVideos.getSelectedIndex() - 1);
        lstVideos.getSelectedValue();
    }

    /**
     * Saves content of slide editor to current bookmark and closes slide editor view.
     */
    void saveEditedSlide() {
        // Must be called only while a slide is being edited. A null editedBookmark throws, after
        // the frame has already been re-enabled.
        Main.frame.setEnabled(true);
        if (editedBookmark == null) {
            throw new RuntimeException("Shouldnt happen!");
        }
        // A saved slide always gets the stop flag, so playback pauses when the slide's bookmark is
        // reached in jumpToBookmark.
        editedBookmark.stop = true;
        Ekit slideEditor = createSlideEditor();
        if (slideEditor != null) {
            // A null name marks a new slide. An empty name field shows a message and returns with
            // the editor still open; nothing is saved or added.
            if (editedBookmark.name == null) { //new
                if (slideEditor.tfBmkName.getText().isEmpty()) {
                    Bingford.message(Main.i18n.getProperty("message.saveSlideNoName.title"),
                            Main.i18n.getProperty("message.saveSlideNoName.text"), colFgBookmarks, colBgBookmarks);
                    return;
                }
                editedBookmark.name = slideEditor.tfBmkName.getText();
                editedBookmark.slidehtml = slideEditor.getEkitCore().getDocumentText();
                Main.data.addBookmark(editedBookmark);
                // The list is rebuilt with ignoreBmkSelection raised, so reselecting the current
                // bookmark does not jump the player.
                ignoreBmkSelection = true;
                updateBookmarks();
                ignoreBmkSelection=false;
            } else {
                editedBookmark.name = slideEditor.tfBmkName.getText();
                editedBookmark.slidehtml = slideEditor.getEkitCore().getDocumentText();
                lstBookmarks.repaint();
            }
        }
        // Closes the editor through the closing path of showEditSlide, which clears editedBookmark
        // and shows the saved slide.
        showEditSlide(null, false);
    }

    /**
     * Saves content of the edit box to current bookmark and closes the box.
     */
    void saveEditedBookmark() {
        if (editedBookmark == null) {
            throw new RuntimeException("Shouldnt happen!");
        }
        if (editedBookmark.name == null) { // new bookmark
            // The fields are applied first to read the name. An empty name is set back to null so
            // the bookmark still counts as new, and the panel stays open with a message.
            applyFields2Bookmark();
            if (editedBookmark.name.isEmpty()) {
                // keep the bookmark marked as new
                editedBookmark.name = null;
                Bingford.message(Main.i18n.getProperty("message.saveBmkNoName.title"),
                        Main.i18n.getProperty("message.saveBmkNoName.text"), colFgBookmarks, colBgBookmarks);
                return;
            }
            // Only a named new bookmark is added to Main.data. The list is then rebuilt without
            // triggering a jump. An existing bookmark is changed in place, so a repaint is enough.
            Main.data.addBookmark(editedBookmark);
            ignoreBmkSelection = true;
            updateBookmarks();
            ignoreBmkSelection=false;
        } else {
            applyFields2Bookmark();
            lstBookmarks.repaint();
        }
        showEditBookmarks(null, false);
    }

    private void applyFields2Bookmark() {
        // The three type flags are cleared before one radio button sets them again. With no radio
        // selected the bookmark ends up simple: no stop, autoplay or skip2Next.
        editedBookmark.name = tfName.getText();
        editedBookmark.what = tfWhat.getText();
        editedBookmark.when = tfWhen.getText();
        editedBookmark.why = tfWhy.getText();
        editedBookmark.stop = false;
        editedBookmark.autoplay = false;
        editedBookmark.skip2Next = false;
        if (rdbStartBmk.isSelected()) {
            editedBookmark.autoplay = true;
        } else if (rdbStopBmk.isSelected()) {
            editedBookmark.stop = true;
        } else if (rdbEndBmk.isSelected()) {
            editedBookmark.stop = true;
            editedBookmark.skip2Next=true;
        }
        // slidehtml is cleared, so a bookmark saved through this panel is always a plain bookmark.
        editedBookmark.slidehtml = null;
        if (updatedPosition != -1) {
            editedBookmark.position = updatedPosition;
        }
        // Refreshes the control bar with the player's current time after the bookmark has changed.
        Main.controls.updateBar(Main.player.getMediaPlayer().getTime(),true);
    }

    /**
     * Fills the review fields from the given Model.
     * @param model Model holding the review data.
     */
    void updateReviewData(Model model) {
        // Null model fields show as empty text, and stored values are trimmed before display.
        tfReviewName.setText(model.reviewTitle == null ? "" : model.reviewTitle.trim());
        tfReviewer.setText(model.reviewer == null ? "" : model.reviewer.trim());
        tfClient.setText(model.client == null ? "" : model.client.trim());
        tfDate.setText(model.date == null ? "" : model.date.trim());
        tfRemarks.setText(model.remarks == null ? "" : model.remarks.trim());
    }

    /**
     * Updates the Model (argument) with review data as currently entered.
     * @param model Model to be updated.
     */
    void saveReviewData(Model model) {
        // Values are trimmed on the way back, so leading or trailing spaces typed by the user are
        // not stored.
        model.reviewTitle = tfReviewName.getText().trim();
        model.reviewer = tfReviewer.getText().trim();
        model.client = tfClient.getText().trim();
        model.date = tfDate.getText().trim();
        model.remarks = tfRemarks.getText().trim();
    }

    /**
     * Identifies any change in the review data and in the currently edited bookmark.
     * @return True if there are unsaved changes.
     */
    boolean isLocallyModified() {
        boolean localMod;
        if (Main.savedData == null) {
            // Uses non-short-circuit | so every comparison runs. With no saved data, any non-empty
            // title, client, date or remarks field counts as a change.
            localMod = !tfReviewName.getText().isEmpty() | !tfClient.getText().isEmpty() | !tfDate.getText().isEmpty() | !tfRemarks.getText().isEmpty();

        } else {
            // String.equals is false against a null saved value, so an empty field compared with a
            // null saved date still counts as modified.
            localMod = !tfReviewName.getText().equals(Main.savedData.reviewTitle) | !tfClient.getText().equals(Main.savedData.client) | !tfDate.getText().equals(Main.savedData.date) | !tfRemarks.getText().equals(Main.savedData.remarks);
        }

        if (isAnyBookmarkedEdited()) {
            JRadioButton rdb=null;
            // Works out which radio button matches the stored flags. If the user selected another
            // one, the bookmark counts as modified: stored stop=true with Start selected makes
            // rdbStopBmk unselected. Slide bookmarks leave rdb null, so their radios are ignored.
            if (editedBookmark.slidehtml==null) {
                if (editedBookmark.stop) {
                    if (editedBookmark.skip2Next) {
                        rdb = rdbEndBmk;
                    } else {
                        rdb = rdbStopBmk;
                    }
                } else if (editedBookmark.autoplay) {
                    rdb = rdbStartBmk;
                } else {
                    rdb  = rdbSimpleBmk;
                }
            }
            localMod |= !tfName.getText().equals(editedBookmark.name) | !tfWhen.getText().equals(editedBookmark.when) |
                    !tfWhat.getText().equals(editedBookmark.what) | !tfWhy.getText().equals(editedBookmark.why) |
                    (rdb!=null && !rdb.isSelected());
        }
        return localMod;
    }

    public void jumpToBookmark (Bookmark bm, int index) {
        // A null bookmark rewinds the player to 0 and clears the selection without firing another
        // jump.
        if (bm == null) {
            Main.player.getMediaPlayer().setTime(0L);
            ignoreBmkSelection = true;
            setSelectedBookmark(null);
            ignoreBmkSelection=false;
            updateBookmarkListButtons();
            return;
        }
        long pos = bm.position;
        // A plain bookmark closes any open slide and shows its details read-only, unless an edit
        // is in progress. The marquee number is index + 1, so the first bookmark shows as 1.
        if (bm.slidehtml==null) {
            Main.player.closeSlide();
            if (!isAnyBookmarkedEdited()) {
                showEditBookmarks(bm, true);
            }
            Main.player.showMarquee(String.format(Main.i18n.getProperty("marquee.bookmark"), index + 1), Color.white, 1500);
        } else {
            // A slide bookmark hides a read-only detail panel but leaves an edit in progress open,
            // then shows the slide HTML.
            if (isAnyBookmarkedDetailShown() && !isAnyBookmarkedEdited()) {
                showEditBookmarks(null, true);
            }
            Main.player.showSlide(bm.slidehtml);
        }
        Main.player.getMediaPlayer().notifyBookmarkSelected(bm);
        // Seeking, syncing the list and play/pause are deferred until the current event has been
        // handled. Only bm.position, copied into pos above, is used for the seek.
        SwingUtilities.invokeLater(() -> {
            Main.player.getMediaPlayer().setTime(pos);
            // Selecting the bookmark in the list is guarded by ignoreBmkSelection, so it does not
            // call jumpToBookmark again.
            if (getSelectedBookmark()!=bm) {
                ignoreBmkSelection = true;
                lstBookmarks.setSelectedValue(bm,false);
                ignoreBmkSelection=false;
                updateBookmarkListButtons();
            }
            // An autoplay bookmark starts a paused player, and a stop bookmark pauses a playing
            // one. A bookmark with both flags takes both steps in that order and ends paused.
            if (bm.autoplay && !Main.player.getMediaPlayer().isPlaying()) {
                Main.player.getMediaPlayer().play();
            }
            if (bm.stop && Main.player.getMediaPlayer().isPlaying()) {
                Main.player.getMediaPlayer().pause();
            }

            // always set keyboard focus to main frame
            getVerticalScrollBar().setValue(getVerticalScrollBar().getMaximum());
            Main.frame.requestFocus();
        });
    }

    /**
     * Raised only around selection changes made by this class, and lowered right after each one.
     * Other code must do the same around similar calls.
     */
    private boolean ignoreBmkSelection = false;

    /**
     * Handles keys in the edit panel and its text fields. Escape cancels the edit through the
     * controller. Tab or Shift+Enter moves focus to the next sibling that is not a JLabel,
     * wrapping to the first one after the end.
     */
    private class BookmarkEditEscapeReturnKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            // The event is consumed before the command is sent, so the key does not reach the text
            // component.
            if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
                e.consume();
                Main.ctrl.performCommand("cancel edit bookmark");
            } else if (((e.isShiftDown() && e.getKeyCode()== KeyEvent.VK_ENTER) || e.getKeyCode()==KeyEvent.VK_TAB)
                    && e.getSource() instanceof Component && e.getSource() != pnlEditBookmark) {
                // Consuming Tab also stops a JTextArea from inserting a tab character.
                e.consume();
                // move focus to the next non-label component, wrapping around
                Container parent=((Component)e.getSource()).getParent();
                // For example, with siblings [label, tfName, label, tfWhen], Tab in tfName starts
                // at index 2, skips the label and focuses tfWhen at 3.
                int num = parent.getComponentCount();
                int idx=-1;
                for (int i=0; i<num; i++) {
                    if (parent.getComponent(i) ==  e.getSource()) {
                        idx=i+1;
                        break;
                    }
                }
                while (idx<num && parent.getComponent(idx) instanceof JLabel) {
                    idx++;
                }
                // Past the end, the search starts over from 0 and again skips labels. The focused
                // text component has its whole content selected.
                if (idx==num) {
                    idx=0;
                    while (idx<num && parent.getComponent(idx) instanceof JLabel)
                        idx++;
                }
                Component c=parent.getComponent(idx);
                c.requestFocus();
                if (c instanceof JTextComponent) {
                    ((JTextComponent)c).selectAll();
                }
                return;
            }
        }
    }

    /**
     * Adds the given VideoCutThread to the ThreadList.
     * @param t Thread to be added.
     */
    void addCutThread(VideoCutThread t) {
        // Everything runs on the Swing event thread, so callers on any thread can register a
        // thread here. The model is cleared and refilled from the static cutThreads list, and the
        // section is shown on its first use.
        SwingUtilities.invokeLater(()-> {
            cutThreads.add(t);
            lstMdlCutThreads.removeAllElements();
            for (VideoCutThread cutThread : cutThreads) {
                lstMdlCutThreads.addElement(cutThread);
            }
            if (!pnlCutThreads.isVisible()) {
                pnlCutThreads.setVisible(true);
            } else {
                pnlCutThreads.repaint(200);
            }
            // A second invokeLater runs after the reveal and repaint queued above, so the maximum
            // of the scroll bar already includes the expanded section.
            SwingUtilities.invokeLater(()-> {
                final JScrollBar vertical = Editor.this.getVerticalScrollBar();
                vertical.setValue(vertical.getMaximum()); // *after* expanded and repainted!
            });
        });
    }

    /**
     * Updates status of the cut thread panel (calls repaint).
     */
    void updateCutThreadStatus() {
        // Only repaints the list, because the cell renderer reads each thread's current status
        // when it draws.
        SwingUtilities.invokeLater(()-> this.lstCutThreads.repaint(200));
    }

    /**
     * Callback for normal ending.
     */
    void cbCutThreadEnded() {
        // Normal end and abort are handled the same way.
        showThreadPanelNUpdateCancelButton();
    }

    /**
     * Callback for abortion.
     */
    void cbCutThreadAborted() {
        showThreadPanelNUpdateCancelButton();
    }

    /**
     * Opens panel of cutthreads (if not done previously), and updates "cancel" button.
     */
    private void showThreadPanelNUpdateCancelButton() {
        // Expands the section if collapsed, then re-evaluates the cancel button: a thread that is
        // no longer "ong" can no longer be cancelled.
        if (pnlCutThreads.isCollapsed()) {
            pnlCutThreads.toggle();
        }
        VideoCutThread t = lstCutThreads.getSelectedValue();
        btnCancelCutThread.setEnabled(t!=null && t.getThreadStatus().equals("ong"));
        updateCutThreadStatus();
    }

    /**
     * Identifies if there are cutthreads ongoing.
     * @return True iff there are still cutthreads ongoing.
     */
    boolean cutThreadsRunning() {
        // True as soon as any registered thread reports isAlive; an empty list gives false.
        for (VideoCutThread t : cutThreads) {
            if (t.isAlive()) return true;
        }
        return false;
    }
}
