// Replacement for the system SDK's log4j set-up: configures log4j 1.2 from the properties file
// named by the log4j.conf system property, watching it for changes when asked to.
package com.alvotro.VSDK;

import org.apache.log4j.PropertyConfigurator;

public class Log4j_Logger {
  public Log4j_Logger(String name, boolean watch) {
    String conf = System.getProperty("log4j.conf");
    if (watch) {
      PropertyConfigurator.configureAndWatch(conf);
    } else {
      PropertyConfigurator.configure(conf);
    }
  }
}
