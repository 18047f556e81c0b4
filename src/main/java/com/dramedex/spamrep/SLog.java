/*
 * Routes log messages either to a file-backed java.util.logging Logger or to logcat, filtered by a
 * LogFilter level. initialize must run first: it sets the filter and, for debuggable builds with a
 * filter other than NONE, creates the logger and attaches a file handler on external storage. Each
 * wrapper then checks the shared static logger. When it is set, the message becomes a record
 * tagged with the caller's method name and formatted by LogFormatter; otherwise it goes to logcat
 * if the filter allows.
 */
package com.dramedex.spamrep;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging utility - wrapper to log to a file or to logcat and parsing
 * severity
 */
public class SLog {
  private static Logger logger = null;

  /**
   * Order matters, because the wrappers compare ordinals: a filter lets through its own level and
   * every level declared before it. INFO, for example, lets w and i through and drops v and d.
   */
  public static enum LogFilter {
    NONE,
    ERROR,
    WARNING,
    INFO,
    VERBOSE,
    DEBUG,
    ALL
  };

  // this is the default filter
  private static LogFilter filter = LogFilter.NONE;

  /**
   * Open a log file on external storage and use it in subsequent log messages
   */
  static void initialize(LogFilter filterValue, Boolean apkDebuggable) {
    String state = Environment.getExternalStorageState();
    Level level;

    // Stored before the debuggable check, so logcat filtering applies even when no file logger is
    // created.
    filter = filterValue;

    if (!apkDebuggable) {
      return;
    }

    // Maps each filter to the matching java.util.logging level; NONE returns without creating a
    // logger.
    switch (filter) {
      case ALL:
        level = Level.ALL;
        break;
      case DEBUG:
        level = Level.FINE;
        break;
      case VERBOSE:
        level = Level.CONFIG;
        break;
      case INFO:
        level = Level.INFO;
        break;
      case WARNING:
        level = Level.WARNING;
        break;
      case ERROR:
        level = Level.SEVERE;
        break;
      case NONE:
        return;
      default:
        level = Level.OFF;
        break;
    }

    // From here logger is non-null, so the wrappers send records to it rather than to logcat,
    // whether or not the file handler below gets attached.
    logger = Logger.getLogger("SpamRep");
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      File dir = Environment.getExternalStorageDirectory();
      File pdir = new File(dir.getAbsolutePath() +
          "/Android/data/com.dramedex.SpamRep/files");
      pdir.mkdirs();

      try {
        File logFile = new File(pdir, "SpamRep.log");

        // Each initialization starts a fresh log. A failed delete, such as when no old file
        // exists, is only reported.
        if (!logFile.delete()) {
          Log.e("Logging", "Unable to delete old mLog");
        }

        logger.setLevel(level);

        FileHandler fh = new FileHandler(logFile.getAbsolutePath());
        // Parent handlers are turned off so records reach only the file, not the default console
        // handler.
        logger.setUseParentHandlers(false);
        fh.setFormatter(new LogFormatter());
        logger.addHandler(fh);
      } catch (IOException e) {
        Log.e("Logging", "Unable to initialize logging");
        // Clearing logger sends later messages back to logcat.
        logger = null;
      }
      i("Log", "Logging initialized");
    }
  }

  /**
   * Errors go to logcat whenever there is no logger, whatever the filter, even NONE.
   */
  public static void e(String tag, String msg) {
    if (logger != null) {
      logRecord(Level.SEVERE, tag, msg);
    } else {
      Log.e(tag, msg);
    }
  }

  public static void w(String tag, String msg) {
    if (logger != null) {
      logRecord(Level.WARNING, tag, msg);
    } else {
      if (filter.ordinal() >= LogFilter.WARNING.ordinal()) {
        Log.w(tag, msg);
      }
    }
  }

  public static void i(String tag, String msg) {
    if (logger != null) {
      logRecord(Level.INFO, tag, msg);
    } else {
      if (filter.ordinal() >= LogFilter.INFO.ordinal()) {
        Log.i(tag, msg);
      }
    }
  }

  public static void v(String tag, String msg) {
    if (logger != null) {
      logRecord(Level.CONFIG, tag, msg);
    } else {
      if (filter.ordinal() >= LogFilter.VERBOSE.ordinal()) {
        Log.v(tag, msg);
      }
    }
  }

  public static void d(String tag, String msg) {
    if (logger != null) {
      logRecord(Level.FINE, tag, msg);
    } else {
      if (filter.ordinal() >= LogFilter.DEBUG.ordinal()) {
        Log.d(tag, msg);
      }
    }
  }

  private static void logRecord(Level level, String tag, String msg) {
    if (logger == null) {
      return;
    }
    // Stack index 2 skips logRecord and the wrapper that called it, giving the method that called
    // e, w, i, v or d. The tag is passed as the source class name.
    Exception throwable = new Exception();
    String method = throwable.getStackTrace()[2].getMethodName();
    logger.logp(level, tag, method, msg);
  }

  private static final class LogFormatter extends Formatter {
    private LogFormatter() {
    }

    @Override
    public String format(LogRecord rec) {
      String result = "";
      String className = rec.getSourceClassName();
      String methodName = rec.getSourceMethodName();
      Level level = rec.getLevel();

      SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss ");
      Date resultDate = new Date(rec.getMillis());
      result = result + dateFormat.format(resultDate);

      // Labels mirror the LogFilter names, so FINE to FINEST print as DEBUG, and other levels get
      // no label. For example, the i call in initialize gives a line ending "INFO Log initialize -
      // Logging initialized".
      if (level == Level.SEVERE) {
        result += "ERROR ";
      } else if (level == Level.WARNING || level == Level.INFO) {
        result += level.getName() + " ";
      } else if (level == Level.CONFIG) {
        result += "VERBOSE ";
      } else if (level == Level.FINE || level == Level.FINER ||
          level == Level.FINEST) {
        result += "DEBUG ";
      }

      if (className != null) {
        result += className + " ";
      }
      if (methodName != null) {
        result += methodName + " ";
      }

      result += "- " + rec.getMessage() + "\n";
      return result;
    }
  }
}
