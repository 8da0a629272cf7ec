package org.et.mmplayer;

import java.util.HashMap;

/**
 * Very bare bones logger
 */
public class Logger {

  /**
   * Level of verbosity and level of messages,
   * messages with a lower rank than the logger's level will be muted
   */
  public enum LVL {
    TRACE (-1, "TRACE"),
    DEBUG (0, "DEBUG"),
    INFO  (1, "INFO"),
    WARN  (2, "WARN"),
    ERROR (3, "ERROR");

    private int rank;
    private String name;

    private LVL(int r, String n) {
      rank = r;
      name = n;
    }

    /**
     * A message is muted when its rank is below this level. For example, a logger at INFO (1)
     * drops DEBUG (0) and TRACE (-1).
     */
    public boolean isMute(LVL msgLvl) {
      return rank > msgLvl.rank;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Loggers are shared by name. The map is not synchronized, so lookups and updates from several
   * threads can race.
   */
  private static HashMap<String, Logger> loggers = new HashMap<>();
  private static LVL defaultLevel = LVL.INFO;

  private LVL level = LVL.INFO;
  private String name;

  public static Logger get(String logger) {
    Logger l = loggers.get(logger);
    if(l == null) {
      l = new Logger(logger);
      loggers.put(logger, l);
      // A new logger starts at the default level; a level set on it later stays.
      l.setLevel(defaultLevel);
    }
    return l;
  }

  public Logger(String n) {
    name = n;
  }

  public void setLevel(LVL l) {
    level = l;
  }

  /**
   * Changes the default for later lookups and for every logger already created.
   */
  public static void setLevels(LVL l) {
    defaultLevel = l;
    for (Logger log : loggers.values()) log.setLevel(l);
  }

  public LVL getLevel() {
    return level;
  }

  public void log(String txt, LVL lvl) {
    if(level.isMute(lvl)) return;

    // Each line has the form "[thread] LEVEL name text".
    StringBuilder sb = new StringBuilder(200)
      .append('[').append(Thread.currentThread().getName()).append("] ")
      .append(lvl.toString())
      .append(' ').append(name).append(' ')
      .append(txt).append('\n');

    System.out.print(sb);

  }

  public void trace(String txt) {
    log(txt, LVL.TRACE);
  }

  public void debug(String txt) {
    log(txt, LVL.DEBUG);
  }

  public void info(String txt) {
    log(txt, LVL.INFO);
  }

  public void warn(String txt) {
    log(txt, LVL.WARN);
  }

  public void err(String txt) {
    log(txt, LVL.ERROR);
  }


  /***************************************
   ********** Exception logging **********
   ***************************************/

  public void trace(Throwable e) {
    // The stack trace is printed to stderr only when the message itself is not muted.
    log("Interner Fehler: " + e.getMessage(), LVL.TRACE);
    if (!level.isMute(LVL.TRACE)) e.printStackTrace();
  }
  public void debug(Throwable e) {
    log("Interner Fehler: " + e.getMessage(), LVL.DEBUG);
    if (!level.isMute(LVL.DEBUG)) e.printStackTrace();
  }
  public void info(Throwable e) {
    log("Interner Fehler: " + e.getMessage(), LVL.INFO);
    if (!level.isMute(LVL.INFO)) e.printStackTrace();
  }
  public void warn(Throwable e) {
    log("Interner Fehler: " + e.getMessage(), LVL.WARN);
    if (!level.isMute(LVL.WARN)) e.printStackTrace();
  }
  public void err(Throwable e) {
    log("Interner Fehler: " + e.getMessage(), LVL.ERROR);
    if (!level.isMute(LVL.ERROR)) e.printStackTrace();
  }

}//class
