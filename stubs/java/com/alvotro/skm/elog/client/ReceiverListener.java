// Replacement for the event log client's listener interface.
package com.alvotro.skm.elog.client;

import com.alvotro.skm.elog.iface.Event;

public interface ReceiverListener {
  boolean isProcessingEnabled();

  void eventReceived(Event e);

  void offlineNotification();
}
