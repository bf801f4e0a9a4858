// Replacement for the system SDK's logging front end (com.alvotro.VSDK is not served by any
// registry): named log4j 1.2 loggers, configured once by init.
package com.alvotro.VSDK;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class SDKLog {
  private static Log4j_Logger s_logger;

  public static void init(Log4j_Logger logger) {
    s_logger = logger;
  }

  public static Logger get(String name) {
    return Logger.getLogger(name);
  }

  /** Logs the stack trace of ex as an error of the named logger. */
  public static void logStackTrace(String name, Throwable ex, String where) {
    get(name).error((where == null ? "" : where + ": ") + processError(name, ex, where));
  }

  /** Returns the stack trace of ex as text. */
  public static String processError(String name, Throwable ex, String where) {
    StringWriter sw = new StringWriter();
    ex.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
}
