/*
 * Stand-in for the JUnique library, which no registry here serves; written from the calls in
 * org.et.mmplayer.Main. Thrown by JUnique.acquireLock while another process holds the lock.
 */
package it.sauronsoftware.junique;

public class AlreadyLockedException extends Exception {

    public AlreadyLockedException(String id) {
        super("Lock already held for " + id);
    }
}
