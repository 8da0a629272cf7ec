/*
 * Holds one review in memory: its video paths, a bookmark list and a rotation per video, and the
 * title, client, date and remarks. initFromJSON fills it from a review file and resolves the
 * stored names against that file's folder into canonical paths. toJSON writes it back with those
 * paths made relative to a base file's folder. setCurrentVideo switches the active video on the
 * Swing event thread, refreshes the editor's list and starts playback on its own thread. Bookmarks
 * and rotations are keyed by the same path strings as videos, so a lookup matches only the
 * identical string.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class Model {

    /**
     * Full video paths in review order; each entry is also the key used in bookmarks and
     * rotations.
     */
    List<String> videos = new ArrayList<>();
    /**
     * Lists built by addBookmark are kept in ascending position order; lists loaded from JSON keep
     * the file's order.
     */
    Map<String, List<Bookmark>> bookmarks = new HashMap<>();

    // keys are full path names of the videos / files
    private Map<String,Integer> rotations = new HashMap<>();

    /**
     * Kept non-null: clear and initFromJSON reset them to empty strings, and isEmpty calls isEmpty
     * on them directly.
     */
    String reviewTitle;
    String reviewer;
    String client;
    String date;
    String remarks;

    /**
     * Assigned only inside the task that setCurrentVideo queues, so reading it right after that
     * call may still give the previous video.
     */
    private String currentVideo;
    long currentLength;

    /**
     * Static and shared by all instances; the first constructor creates it at INFO level.
     */
    private static Logger log = null;

    Model() {
        if(log == null) {
            log = Logger.get("Model");
            log.setLevel(Logger.LVL.INFO);
        }
        reviewTitle = "";
        reviewer = Main.licensedReviewer;
        client = "";
        date = "";
        remarks = "";

    }

    /**
     * Returned as-is only when a video has no list; as a toArray template it is too short for a
     * non-empty list, so a new array of the right size is made instead.
     */
    private final Bookmark[] emptyBookmark = new Bookmark[0];

    public List<String> getVideos() {
        return videos;
    }

    /**
     * when set, we suppress the effects of selection on the videos selection list.
     * This is needed when the application programmatically sets the video which
     * might change the selection without forcing a reload of the video in itself.
     */
    public boolean skipSelectionCB = false;

    /**
     * Everything runs later on the event thread, so this may be called from any thread; null means
     * no video, which stops playback and blacks the player.
     */
    void setCurrentVideo(String video) {
        log.info("setCurrentVideo " + video);
        SwingUtilities.invokeLater(() -> {
            currentVideo = video;
            currentLength = -1;
            skipSelectionCB = true;
            // reload video list on jlist
            ((DefaultListModel)Main.editor.lstVideos.getModel()).removeAllElements();
            // The list is rebuilt from Main.data's videos, not from this instance's field.
            for(String v : Main.data.getVideos()) {
                ((DefaultListModel) Main.editor.lstVideos.getModel()).addElement(v);
            }
            Main.editor.lstVideos.setSelectedValue(video, true);
            skipSelectionCB = false;
            if (video != null) {
                Main.editor.updateVideoListButtons();
                // show marquee
                Main.player.showMarquee(String.format(Main.i18n.getProperty("marquee.startVideo"), video), Color.white, 1000);
                // Clears the bookmark selection in both editor and player so a slide from the
                // previous video stays hidden.
                Main.editor.setSelectedBookmark(null);
                Main.player.getMediaPlayer().notifyBookmarkSelected(null); // deselect (hide) slide
                // start playing it without blocking the GUI
                new Thread(() -> Main.player.playVideo(video), "playVideo").start();

            } else {
                // video==null -> removed
                log.info("Blacking video player");
                Main.player.getMediaPlayer().stop();
                Main.player.black();
            }
            // Runs in both branches, so the bookmark view always follows the switch.
            Main.editor.updateBookmarks(null);
            Main.editor.updateVideoListButtons();
        });
    }

    public String getCurrentVideo() {
        return currentVideo;
    }

    /**
     * With no current video a fresh unstored list is returned, so anything added to it is not
     * kept.
     */
    public List<Bookmark> getBookmarks() {
        if (currentVideo != null)
            return getBookmarks(currentVideo);
        else
            return new ArrayList<>();

    }

    /**
     * Creates and stores an empty list on first access, so the returned list is live; this also
     * adds a key that makes isEmpty false.
     */
    public List<Bookmark> getBookmarks(String video) {
        return bookmarks.computeIfAbsent(video, k -> new ArrayList<Bookmark>());
    }

    /**
     * Gives a copy for display and, unlike getBookmarks, creates no map entry.
     */
    Bookmark[] getBookmarks4List(String video) {
        List<Bookmark> lst = bookmarks.get(video);
        if (lst == null)
            return emptyBookmark;
        else
            return lst.toArray(emptyBookmark);
    }

    /**
     * Inserts before the first bookmark with a strictly greater position, so equal positions go
     * after existing ones. Example: positions 10, 20, 30 plus a new 20 gives i=2 as the first
     * greater, so the list becomes 10, 20, new 20, 30.
     */
    void addBookmark(Bookmark bm) {
        List<Bookmark> bms = bookmarks.get(currentVideo);
        if (bms == null) {
            bms = new ArrayList<>();
            bms.add(bm);
            bookmarks.put(currentVideo, bms);
            return;
        }
        for (int i = 0; i < bms.size(); i++) {
            Bookmark bml = bms.get(i);
            if (bml.position > bm.position) {
                bms.add(i, bm);
                return;
            }
        }
        bms.add(bm);
    }

    public void setRotation(String video, int rotation) {
        rotations.put(video,rotation);
    }
    /**
     * A video with no stored rotation reads as 0.
     */
    public int getRotation(String video) {
        Integer r = rotations.get(video);
        if(r == null)
            return 0;
        return r;
    }


    /**
     * Optional keys default to empty strings, but "videos" and "bookmarks" must exist; org.json
     * throws when they are missing, and fields set before the failure stay changed.
     */
    void initFromJSON(String jsonStr,String reviewFile) throws IOException {
        JSONObject jsonReview = new JSONObject(jsonStr);
        if (jsonReview.has("title")) {
            reviewTitle = jsonReview.getString("title");
        }
        else
            reviewTitle = "";
        // The reviewer always comes from Main.licensedReviewer; a value in the file is not read.
        reviewer = Main.licensedReviewer;
        if (jsonReview.has("client")) {
            client = jsonReview.getString("client");
        }
        else
            client = "";
        if (jsonReview.has("remarks")) {
            remarks = jsonReview.getString("remarks");
        }
        else
            remarks = "";
        // getString throws when "date" is not a string, for example a number; the date then
        // becomes today's date in the default locale format.
        try {
            if (jsonReview.has("date")) {
                date = jsonReview.getString("date");
            }
            else
                date = "";
        } catch (Exception e) {
            date = SimpleDateFormat.getDateInstance().format(new Date());
        }

        videos = new ArrayList<>();
        // todo basefolder could be null at this point?????
        String baseFolder = (new File(reviewFile)).getCanonicalFile().getParent();
        log.debug("basefolder for load is " + baseFolder);
        for (Object video : jsonReview.getJSONArray("videos").toList()) {
            File f = new File(baseFolder + File.separator + video);
            log.debug("loading video " + video + " as " + f.getCanonicalPath());
            videos.add(f.getCanonicalPath());
        }

        // Cleared in place, whereas videos gets a new list.
        bookmarks.clear();
        JSONObject jsonBmks = jsonReview.getJSONObject("bookmarks");
        // Keys are resolved the same way as the videos, so they match; bookmarks for names not
        // listed under "videos" are still loaded.
        for (String bmkKey : jsonBmks.keySet()) {
            JSONArray jsonBmkList = jsonBmks.getJSONArray(bmkKey);
            List<Bookmark> bmks = new ArrayList<>();
            for (int i = 0; i < jsonBmkList.length(); i++) {
                JSONObject jsonBmk = jsonBmkList.getJSONObject(i);
                Bookmark bm = new Bookmark(jsonBmk);
                bmks.add(bm);
            }
            File f = new File(baseFolder + File.separator + bmkKey);
            log.debug("assigning bmks for " + bmkKey + " as " + f.getCanonicalPath());
            bookmarks.put(f.getCanonicalPath(), bmks);
        }

        // rotations
        if (jsonReview.has("rotations")) {
            JSONObject jsonRots = jsonReview.getJSONObject("rotations");
            for (String videoName : jsonRots.keySet()) {
                int introt = jsonRots.getInt(videoName);
                File f = new File(baseFolder + File.separator + videoName);
                rotations.put(f.getCanonicalPath(), introt);
            }
        }
        else {
            // No rotation data provided by json file. Clear our current ones.
            rotations.clear();
        }
    }

    /**
     * serialize to JSON.
     *
     * @param basefileStr full path of base file name; without one, bookmarks and rotations are
     *                    keyed by the videos' own paths
     */
    JSONObject toJSON(String basefileStr) {
        JSONObject jsonReview = new JSONObject();
        jsonReview.put("title", reviewTitle == null ? "" : reviewTitle);
        jsonReview.put("reviewer", Main.licensedReviewer);
        jsonReview.put("client", client == null ? "" : client);
        jsonReview.put("date", date == null ? "" : date);
        jsonReview.put("remarks", remarks == null ? "" : remarks);
        Map<String,String> relPaths = new HashMap<>();
        List<String> relVideos = new ArrayList<>();
        // Example: base /r/a/review.json and video /r/a/clips/x.mp4 give clips/x.mp4; /r/b/y.mp4
        // gives ../b/y.mp4. A path that cannot be relativized, such as one on another root, fails
        // with the video named in the message.
        if(basefileStr != null) {
            File base = (new File(basefileStr)).getParentFile();
            Path basep;
            try {
                basep = Paths.get(base.getCanonicalPath());
            } catch (IOException ioe) {
                throw new IllegalArgumentException("Review Dateipfadfehler: " + ioe.getMessage(),ioe);
            }
            for (String v : videos) {
                try {
                    File vf = new File(v);
                    Path vp = Paths.get(vf.getAbsolutePath());
                    String rel = basep.relativize(vp).toString();
                    relPaths.put(v, rel);
                    relVideos.add(rel);
                } catch(Throwable iae) {
                    throw new IllegalArgumentException("Betroffenes Video ist " +v,iae);
                }
            }
        }
        // Without basefileStr, relVideos stays empty, so "videos" is written empty while bookmarks
        // and rotations use the full paths.
        jsonReview.put("videos",relVideos);
        JSONObject jsonBmks = new JSONObject();
        JSONObject jsonRots = new JSONObject();
        // Each listed video gets an entry, an empty array if it has no bookmarks; bookmarks keyed
        // by paths outside videos are not written.
        for (String video : videos) {
            JSONArray jsonBmkList = new JSONArray();
            if (bookmarks.get(video) != null) {
                for (Bookmark bmk : bookmarks.get(video)) {
                    JSONObject jsonBmk = new JSONObject();
                    jsonBmk.put("name", bmk.name);
                    jsonBmk.put("what", bmk.what);
                    jsonBmk.put("when", bmk.when);
                    jsonBmk.put("why", bmk.why);
                    jsonBmk.put("stop", bmk.stop);
                    jsonBmk.put("autoplay", bmk.autoplay);
                    jsonBmk.put("skip2next", bmk.skip2Next);
                    jsonBmk.put("position", bmk.position);
                    if (bmk.slidehtml != null)
                        jsonBmk.put("slidehtml", bmk.slidehtml);
                    jsonBmkList.put(jsonBmk);

                }
            }
            jsonBmks.put(relPaths.getOrDefault(video, video), jsonBmkList);
            // rotations
            jsonRots.put(relPaths.getOrDefault(video, video), rotations.get(video));
        }
        jsonReview.put("bookmarks", jsonBmks);
        // rotations
        jsonReview.put("rotations",jsonRots);
        return jsonReview;
    }

    /**
     * Its rotation entry is kept.
     */
    void removeVideo(String video) {
        this.bookmarks.remove(video);
        this.videos.remove(video);
    }

    /**
     * Rotations and the current video are left as they are.
     */
    public void clear() {
        videos = new ArrayList<>();
        bookmarks = new HashMap<>();
        reviewTitle = "";
        reviewer = Main.licensedReviewer;
        client = "";
        date = "";
        remarks = "";
    }

    /**
     * A bookmarks key with an empty list still counts as content; the reviewer and rotations are
     * not checked.
     */
    public boolean isEmpty() {
        return videos.isEmpty() && bookmarks.isEmpty() && reviewTitle.isEmpty()
                && client.isEmpty() && date.isEmpty()
                && remarks.isEmpty();
    }
}
