/*
 * Stand-in for the JUnique library, which no registry here serves; written from the calls in
 * org.et.mmplayer.Main. Receives the messages that later processes send to the lock holder.
 */
package it.sauronsoftware.junique;

public interface MessageHandler {

    String handle(String message);
}
