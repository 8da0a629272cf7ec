package org.et.mmplayer;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;

/**
 * A start of the program in a JVM of its own. With -Dquit=true it uses the slide editor and quits;
 * otherwise it prints the entries of the recent reviews menu.
 */
public class Child {

    public static void main(String[] args) throws Exception {
        // Taken before the program starts, so the entries go to the original standard output.
        PrintStream out = System.out;
        Main.main(args);
        App.waitFor(() -> Main.isReady, 60);
        App.idle();
        if (Boolean.getBoolean("quit")) {
            // the slide editor opened and cancelled, the menu bar rebuilt as a change of language
            // does, then quit: the program has to end by itself
            App.waitFor(() -> Main.data.getCurrentVideo() != null, 30);
            App.cmd("add slide");
            App.waitFor(() -> Editor.slideEditor != null && Editor.slideEditor.isShowing(), 20);
            App.cmd("cancel edit slide");
            App.onEdt(() -> { Main.createMenuBar(); return null; });
            App.dropChanges("quit");
            // No System.exit on this path: the JVM has to end by itself. If it does not, run's
            // timeout fails.
            return;
        } else {
            JMenu recent = (JMenu) Main.frame.getJMenuBar().getMenu(0).getItem(2);
            for (int i = 0; i < recent.getItemCount(); i++) {
                out.println(recent.getItem(i).getText());
            }
        }
        // Explicit exit, because the program's windows would keep this JVM alive.
        System.exit(0);
    }

    /** Runs the main class in a new JVM with the given home folder and returns what it printed. */
    static List<String> run(File home, boolean quit, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Dquit=" + quit, mainClass));
        cmd.addAll(List.of(args));
        File out = File.createTempFile("child", ".out");
        // Output goes to a file rather than a pipe, so an unread pipe cannot block the child.
        // Error output is merged into it.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // A child still running after 120 s is killed and counts as a failure.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not end");
        }
        List<String> lines = Files.readAllLines(out.toPath());
        if (p.exitValue() != 0) {
            throw new IllegalStateException(mainClass + " ended with " + p.exitValue() + ": " + lines);
        }
        return lines;
    }
}
