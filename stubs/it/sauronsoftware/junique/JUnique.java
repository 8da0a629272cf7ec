/*
 * Stand-in for the JUnique library, which no registry here serves; written from the calls in
 * org.et.mmplayer.Main. The lock is a file lock in ~/.junique; the lock holder listens on a
 * loopback socket whose port it records beside the lock, and runs each message it receives
 * through its MessageHandler.
 */
package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class JUnique {

    private static final Map<String, FileLock> locks = new HashMap<>();

    private static File file(String id, String ending) {
        File folder = new File(System.getProperty("user.home"), ".junique");
        folder.mkdirs();
        return new File(folder, id + ending);
    }

    public static synchronized void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
        FileLock lock;
        try {
            lock = new RandomAccessFile(file(id, ".lock"), "rw").getChannel().tryLock();
        } catch (OverlappingFileLockException | IOException e) {
            lock = null;
        }
        if (lock == null) {
            throw new AlreadyLockedException(id);
        }
        locks.put(id, lock);
        try {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Files.writeString(file(id, ".port").toPath(), String.valueOf(server.getLocalPort()));
            Thread listener = new Thread(() -> {
                while (true) {
                    try (Socket s = server.accept()) {
                        String message = new DataInputStream(s.getInputStream()).readUTF();
                        String answer = handler.handle(message);
                        new DataOutputStream(s.getOutputStream()).writeUTF(answer == null ? "" : answer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, "JUnique-" + id);
            listener.setDaemon(true);
            listener.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the message to the process holding the lock and returns its handler's answer, or
     * null when it can't be reached.
     */
    public static String sendMessage(String id, String message) {
        try {
            int port = Integer.parseInt(Files.readString(file(id, ".port").toPath(), StandardCharsets.UTF_8).trim());
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                new DataOutputStream(s.getOutputStream()).writeUTF(message);
                return new DataInputStream(s.getInputStream()).readUTF();
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }
}
