/*
 * Runs one thread per monitor that logs in to the display controller, polls its displays about
 * every half second and sends queued commands to it one at a time. run drives the loop. loopLogin
 * retries until the controller is authorized and has acknowledged hardware. Each later pass
 * queries displays, requests pending snapshots and checks for a stale connection. When no command
 * is awaiting acknowledgement, the pass also polls the monitor's queue and dispatches the next
 * command. Controller replies arrive in onReceive, which refreshes tsLastUpdated, imports cell
 * state into the Monitor, releases the awaited command when its ACK matches and forwards the reply
 * to listeners; the awaitCmd record, guarded by its own lock, is the state the two paths share.
 */
package com.alvotro.vmuxd;

import com.alvotro.VSDK.SDKException;
import com.alvotro.VSDK.SDKLog;
import com.alvotro.ds.Acknowledge;
import com.alvotro.ds.AcknowledgeSink;
import com.alvotro.ds.Cell;
import com.alvotro.ds.Controller;
import com.alvotro.ds.DisplayUnit;
import com.alvotro.ds.TreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorSupervisor extends Thread implements AcknowledgeSink, ActionListener, Shared_consts {

  private Monitor mMonitor;
  private Controller controller;
  private long tsStarted;
  /**
   * Time of the last reply or completed login, written by onReceive and loopLogin; run disconnects
   * when more than waitTimeout ms pass without an update.
   */
  private volatile long tsLastUpdated;
  private int waitTimeout = 5000;
  /**
   * Record of the single command sent and not yet acknowledged, where a null Name means none is
   * awaited; it is also the lock held for every read and write of that record.
   */
  private final MonitorCommand awaitCmd = new MonitorCommand(null, null);
  /**
   * Milliseconds after SubmittedAt at which run gives up waiting for the awaited command's
   * acknowledgement.
   */
  private final static int awaitCmdTimeout = 10000;
  private volatile boolean keepAlive = true;
  private String mLogPrefix = "";
  /**
   * 1,800,000 ms, i.e. 30 minutes: the longest gap between repeated login-failure log
   * lines.
   */
  private static int maxReportTimeout = 1800000;
  private static int ThreadSleepTimeout = 500;
  /**
   * Copy-on-write so onReceive can iterate while addListener adds entries from another thread.
   */
  private CopyOnWriteArrayList<CommandListener> Listeners = new CopyOnWriteArrayList<CommandListener>();
  /**
   * Pending snapshot request: empty for none, "all" for every cell, otherwise cell IDs joined by
   * NUL characters.
   */
  private volatile String querySnapshotIds = "";

  /**
   * Both timestamps start at construction, so the first stale check in run measures from here.
   */
  public MonitorSupervisor(Monitor m) {
    super("Supervisor (" + m.getIP() + ")");
    mMonitor = m;
    tsStarted = tsLastUpdated = System.currentTimeMillis();
    mLogPrefix = mMonitor.LogIDString + " ";
  }

  /**
   * Null until run creates the controller.
   */
  public Controller getController() {
    return controller;
  }

  @Override
  public void onConnect() {
    SDKLog.get(LOGGER_ID).info(mLogPrefix + "OnConnect");
  }

  @Override
  public void onDisconnect() {
    SDKLog.get(LOGGER_ID).info(mLogPrefix + "OnDisconnect");
    // The interrupt wakes the supervisor from its sleep or login retry; run catches the
    // InterruptedException and calls disconnect.
    interrupt();
  }

  /**
   * Releases the awaited command and marks the monitor disconnected. The state is bumped only on a
   * connected-to-disconnected change. It then empties the command queue and cells and closes the
   * controller, so run logs in again on its next pass.
   */
  public void disconnect() {
    synchronized (awaitCmd) {
      awaitCmd.Name = null;
    }

    if (mMonitor.isConnected() == true) {
      mMonitor.setConnected(false);
      mMonitor.incrState();
    }

    mMonitor.clearCmdQueue();
    mMonitor.clearCells();

    /* Clearing touring/apc from the monitor must think it is not connected */
    mMonitor.removeTouring();
    mMonitor.removeAPC();
    controller.close();
  }

  /**
   * Restores the monitor from its configuration on a separate thread so loopLogin returns without
   * waiting; failures are only logged.
   */
  public void restoreConf() {
    (new Thread("Restore conf for Monitor " + mMonitor.getIP()) {
      @Override
      public void run() {
        try {
          mMonitor.restoreMonitorStateFromCfg();
        } catch (Exception e) {
          SDKLog.get(LOGGER_ID).error(mLogPrefix + "Exception in confRestore thread : " + e.getMessage());
        }
      }
    }).start();
  }

  /**
   * Writes the monitor to its configuration on a separate thread after a 500 ms pause; onReceive
   * calls it when an awaited command that needed acknowledgement is confirmed.
   */
  public void saveConf() {
    (new Thread("Save conf for Monitor " + mMonitor.getIP()) {
      @Override
      public void run() {
        try {
          sleep(500L);
          mMonitor.serializeMonitorToCfg();
        } catch (Exception e) {
          SDKLog.get(LOGGER_ID).error(mLogPrefix + "Exception in confSave thread : " + e.getMessage());
        }
      }
    }).start();
  }

  @Override
  public void onReceive(Acknowledge r) {
    boolean hardwareChanged = false;
    boolean userModeChanged = false;
    boolean cellsChanged = false;

    // Updated before any other check, so even a reply while no display is known keeps run from
    // timing the connection out.
    tsLastUpdated = System.currentTimeMillis();
    if (controller.getDisplayCount() == 0) {
      return;
    }

    // only one display per monitor is considered
    DisplayUnit display = controller.getDisplay(0);

    mMonitor.setHorizontalRes(display.HorizontalRes);
    mMonitor.setVerticalRes(display.VerticalRes);
    mMonitor.setDisplayID(display.ID);

    // The first reply after being disconnected counts as a hardware change, so the queue is
    // rechecked at the end.
    if (mMonitor.isConnected() == false) {
      hardwareChanged = true;
    }

    mMonitor.setConnected(true);

    try {

      TreeNode answer = r.Answer;
      if (r.Succeed) {

        boolean receivedNotify = false;
        boolean receivedCommands = false;
        boolean receivedQueryRes = false;
        String command = answer.attrByName(DS_ACK).Value;
        String queryTopic = "";

        if (command.equals(DS_NOTIFY)) {
          receivedNotify = true;
          // A CHANGED notification carrying a CELL node re-imports only that cell from display 0.
          if (answer.optionalAttr(DS_TOPIC, "").equals("CHANGED")) {
            // check if only one cell changed
            TreeNode DisplayNode = answer.findNode(DS_DISPLAY);
            TreeNode CellNode = (DisplayNode != null) ? DisplayNode.findNode("CELL") : null;
            if (CellNode != null) {
              String cellId = CellNode.attrByName("ID").Value;
              Cell cell = display.getCell(cellId, false);
              mMonitor.importCell(cell);
              hardwareChanged = true;
            }
          }
        } else if (command.equals(DS_QUERY)) {
          receivedQueryRes = true;
          queryTopic = answer.attrByName(DS_TOPIC).Value;
          // Only a DISPLAYS query re-imports all cells; other topics, such as the SNAPSHOT replies
          // SnapshotManager stores, only reach the listeners.
          if ( queryTopic.equals("DISPLAYS") ) {
            cellsChanged = true;
          }
        } else {
          // acknowledgement of an executed command
          receivedCommands = true;
          cellsChanged = true;
          hardwareChanged = true;
        }

        if (cellsChanged) {
          mMonitor.importCells(display.getCells());
        }
        // clear command handle if it is present
        synchronized (awaitCmd) {
          if (awaitCmd.Name != null) {
            // The ACK value is matched against the name run recorded before sending; with NeedAck
            // the confirmed state is also saved to configuration.
            if (!awaitCmd.Name.isEmpty() && awaitCmd.Name.equals(command)) {
              awaitCmd.Name = null;
              if (awaitCmd.NeedAck) {
                saveConf();
              }
            }

          }
        }

        // Each listener gets one callback chosen by the reply kind; failed replies skip this loop.
        for (CommandListener listener : Listeners) {
          if (receivedCommands) {
            listener.commandExecuted(mMonitor, command, answer);
          } else if (receivedNotify) {
            listener.notificationReceived(mMonitor, command, answer);
          } else if (receivedQueryRes) {
            listener.queryResult(mMonitor, queryTopic, answer);
          }
        }
      } else {
        // A failed reply still releases the matching awaited command so run can send the next one,
        // but nothing is saved.
        synchronized (awaitCmd) {
          if (awaitCmd.Name != null) {
            if (!awaitCmd.Name.isEmpty() && awaitCmd.Name.equals(answer.attrByName(DS_ACK).Value)) {
              awaitCmd.Name = null;
            }
          }
        }
      }
    } catch (Exception e) {
      // Any error while reading the reply is logged, and the state bump below still runs.
      SDKLog.get(LOGGER_ID).warn(mLogPrefix + "Error in update monitor state: " + e.getMessage());
    }
    if (hardwareChanged) {
      mMonitor.incrState(); // cmd queue should be checked
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // indexOf must be greater than zero: an action command that begins with "timestamp" (index 0)
    // bumps nothing, while "cell timestamp" (index 5) does.
    if (e.getActionCommand().indexOf("timestamp") > 0) {
      mMonitor.incrState();
    }
  }

  /**
   * Blocks until the controller is authorized and has acknowledged the hardware query, retrying
   * every 500 ms and closing the link after each failure. The first failure always logs, since the
   * last report time starts at 0. Each logged failure then doubles the required gap from 5,000 ms
   * (10,000, 20,000, ...), until doubling 1,280,000 to 2,560,000 is capped at maxReportTimeout.
   */
  public void loopLogin() throws InterruptedException {
    int nInterval = 5000;
    long nLastReportTime = 0;

    SDKLog.get(LOGGER_ID).info(mLogPrefix + "loopLogin called");

    controller.setServerAddr(mMonitor.getIP(), mMonitor.getPort());
    mLogPrefix = "[" + mMonitor.getIP() + "] ";

    while (controller.isAuthorized() == false || controller.hasHWAck() == false) {
      if (controller.isConnected()) {
        controller.close();
      }

      sleep(500L); // delay before next try

      try {
        controller.login(mMonitor.getLogin(), mMonitor.getPwd());
        controller.queryHW();

      } catch (InterruptedException e) {
        // Interruption from finish or onDisconnect is passed up so run disconnects instead of
        // retrying.
        throw e;

      } catch (Exception e) {
        long nNow = System.currentTimeMillis();

        if ((nNow - nLastReportTime) >= nInterval) {
          SDKLog.get(LOGGER_ID).info(mLogPrefix + "Login failed : " + e.getClass().getName() + " -> " + e.getMessage());

          nLastReportTime = nNow;
          if (nInterval < maxReportTimeout) {
            nInterval *= 2;
            if (nInterval > maxReportTimeout) {
              nInterval = maxReportTimeout;
            }
          }
        }

        controller.close();

      }
    }

    // Resetting the timestamp keeps time spent logging in from counting toward the
    // stale-connection timeout.
    tsLastUpdated = System.currentTimeMillis();
    mMonitor.setConnected(true);
    mMonitor.incrState(); // monitor can now receive cmds

    SDKLog.get(LOGGER_ID).info(mLogPrefix + "Login stage completed -> Must restore configuration");

    restoreConf();
  }

  /**
   * Null requests every cell; once the request is "all", later IDs are ignored until
   * querySnapshots clears it. Otherwise IDs are appended with NUL separators, so a pending "3"
   * plus {"5","7"} becomes 3, NUL, 5, NUL, 7. An empty array leaves the request unchanged.
   */
  public void updateSnapshots(String[] ids) {
    if (ids == null) {
      querySnapshotIds = "all";
    } else if (!querySnapshotIds.equals("all")) {
      int l = ids.length;
      // keep ids from an earlier request separated from the new ones
      if (l > 0 && querySnapshotIds.length() > 0) {
        querySnapshotIds += "\0";
      }
      for (int i = 0; i < l; i++) {
        querySnapshotIds += ids[i];
        if (i != l - 1) {
          querySnapshotIds += "\0";
        }
      }
    }
  }

  /**
   * Sends a snapshot query for each requested cell, then clears the request. If a query throws,
   * the request stays pending and the SDKException makes run disconnect, so the pass after the
   * next login retries it.
   */
  private void querySnapshots() throws SDKException {

    if (querySnapshotIds == null || querySnapshotIds.length() == 0) {
      return;
    }

    boolean updateSnapshotForAll = querySnapshotIds.equals("all");
    String[] ids = null;

    if (!updateSnapshotForAll) {
      ids = querySnapshotIds.split("\0");
    }

    DisplayUnit display = controller.getDisplay(0);
    for (Cell cell : display.getCells()) {

      boolean skip = true;
      if (updateSnapshotForAll) {
        skip = false;
      } else if (ids != null) {
        for (String val : ids) {
          if (cell.ID.equals(val)) {
            skip = false;
            break;
          }
        }
      }
      if (skip == false) {
        // A null Scale counts as not hidden.
        if (cell.Scale == null || cell.Scale != Cell.TScale.Hidden) {
          // When the agent screen is empty we still receive that the cell is VNC
          // when anser for QuerySnapshot command this check will take place
          if (cell.isVNC() || cell.isWeb()) {
            try {
              controller.queryCellSnapshot(display.ID, cell.ID);
            } catch (Exception e) {
              throw new SDKException("Error querying cell snapshot: " + e);
            }
          }
        }
      }
    }

    querySnapshotIds = "";
  }

  /**
   * Creates the controller with this object as its acknowledgement sink and action listener, then
   * loops until finish clears keepAlive.
   */
  @Override
  public void run() {
    SDKLog.get(LOGGER_ID).info(mLogPrefix + "Start supervisor thread");

    controller = new Controller(mMonitor.getIP(), mMonitor.getPort(), this);
    controller.addActionListener(this);

    for (; keepAlive;) {
      try {

        if (controller.isConnected() == false) {
          loopLogin();
        }

        try {
          controller.queryDisplays(); // receiving updated commands will be done in onReceive method
          if (querySnapshotIds.length() > 0) {
            querySnapshots();
          }
        } catch (Exception e) {
          SDKLog.get(LOGGER_ID).error(mLogPrefix + "Got exception in Supervisor loop: " + e.getMessage());
          // Any failure while querying drops the session; the next pass logs in again.
          disconnect();
          continue;
        }

        long nTimestamp = System.currentTimeMillis();

        // With waitTimeout 5000, a monitor whose last reply came 5,001 ms ago is disconnected.
        if ((nTimestamp - tsLastUpdated) > waitTimeout) {
          SDKLog.get(LOGGER_ID).info(mLogPrefix + "Timeout expired");
          disconnect();
          continue;
        }

        boolean waitingCmd = false;

        synchronized (awaitCmd) {   // wait until the executed command finishes
          if (awaitCmd.Name != null) {     // any other command will be ignored (will be proceeded only when the correct command finishes)
            // An awaited command blocks the queue for up to 10,000 ms after SubmittedAt; past that
            // the wait is dropped and the next command may be sent.
            if (nTimestamp - awaitCmd.SubmittedAt < awaitCmdTimeout) {
              waitingCmd = true;
            } else {
              SDKLog.get(LOGGER_ID).warn(mLogPrefix + "Response to command (" + awaitCmd.Name + ") did not arrive for timeout. Wait cancelled");
              awaitCmd.Name = null;
            }
          }
        }
        if (waitingCmd == false) {
          MonitorCommand qItem = mMonitor.pollCmd();
          if (qItem != null) {
            // The monitor's merge and split counters are logged and reset each time a command is
            // taken, so each log line covers the commands since the previous send.
            if (mMonitor.MergedCommandCount > 0) {
              SDKLog.get(LOGGER_ID).info(mLogPrefix + "MergedCommandCount=" + mMonitor.MergedCommandCount);
            }

            if (mMonitor.SplitCommandCount > 0) {
              SDKLog.get(LOGGER_ID).info(mLogPrefix + "SplitCommandCount=" + mMonitor.SplitCommandCount);
            }

            mMonitor.MergedCommandCount = 0;
            mMonitor.SplitCommandCount = 0;

            if (qItem.SystemCmd == false) {
              SDKLog.get(LOGGER_ID).info(mLogPrefix + "Sending cmd=" + qItem.Name + "; needack=" + qItem.NeedAck + "; inqueue=" + mMonitor.getQueueSize());
            }

            // Recorded as awaited before sending, so a reply that arrives during the send can
            // already match it.
            synchronized (awaitCmd) {
              awaitCmd.Name = qItem.Name;
              awaitCmd.NeedAck = qItem.NeedAck;
              awaitCmd.SubmittedAt = System.currentTimeMillis();
            }

            try {
              //apply license limitation
              if (Daemon.getInstance().isLicenseExpired()) {
                for (Cell cell : qItem.Args) {
                  // Only cells with a non-empty stream URL get the limitation.
                  if (cell.Stream != null && cell.Stream.URL != null && cell.Stream.URL.length() > 0) {
                    cell.applyLicenseLimitation();
                  }
                }
              }

              if (qItem.Name.equals(DS_ASSIGN)) {
                boolean canSend = true;
                // A system assign is dropped when a split or assign needing acknowledgement is
                // queued or a target cell's source has changed.
                if (qItem.SystemCmd) {
                  canSend = analyzeSystemCmd(qItem);
                }
                if (canSend) {
                  controller.assign(qItem.Args);
                } else {
                  SDKLog.get(LOGGER_ID).info("Remove assign from queue!");
                }

              } else if (qItem.Name.equals(DS_SPLIT)) {
                controller.split(qItem.Args);
              } else if (qItem.Name.equals(DS_CTRL)) {
                controller.ctrl(qItem.Args);
              }
            } catch (Exception e) {
              // A send failure drops the session.
              SDKLog.get(LOGGER_ID).info(mLogPrefix + "Error executing command " + qItem.Name);
              disconnect();
              continue;
            }
          }
        }
        sleep(ThreadSleepTimeout);

      } catch (InterruptedException e) {
        // After disconnect the loop condition decides whether to log in again or stop.
        disconnect();
        continue;

      } catch (Exception e) {
        SDKLog.get(LOGGER_ID).error(mLogPrefix + "Unexpected exception in Supervisor loop -> " + e.getClass().getName() + ": " + e.getMessage());

        for (StackTraceElement line : e.getStackTrace()) {
          SDKLog.get(LOGGER_ID).error(mLogPrefix + "MonitorSupervisor exception stack: " + line.toString());
        }

      } catch (java.lang.Throwable t) {
        // Any Error or other Throwable not caught above ends the whole process with status 1.
        System.exit(1);

      }

    }
    // Reached only after finish clears keepAlive.
    if (controller.isConnected()) {
      controller.close();
    }

    SDKLog.get(LOGGER_ID).info(mLogPrefix + "MonitorSupervisor thread finished");
  }

  /**
   * Clears keepAlive and interrupts, so a sleep or login retry ends at once.
   */
  public void finish() {
    keepAlive = false;
    interrupt();
  }

  public boolean isStopped() {
    return !keepAlive;
  }

  /**
   * Null listeners are ignored; a listener added twice is notified once per entry.
   */
  public synchronized void addListener(CommandListener l) {
    if (l != null) {
      Listeners.add(l);
    }
  }

  /**
   * Returns a copy, so callers cannot change the registered list.
   */
  public CommandListener[] getListeners() {
    CommandListener[] listeners = new CommandListener[Listeners.size()];
    Listeners.toArray(listeners);
    return listeners;
  }

  /**
   * Decides whether a system ASSIGN may still be sent. Returns false when the monitor queue holds
   * a SPLIT or ASSIGN that needs acknowledgement. Also false when a target cell exists on display
   * 0 with a different source than the command's cell. Null queue entries and cells that cannot be
   * looked up are skipped.
   */
  public boolean analyzeSystemCmd(MonitorCommand sysCmd) {
    Cell findCell;
    for (MonitorCommand cmd : mMonitor.cmdList()) {
      if (cmd != null && cmd.NeedAck && (cmd.Name.equals(DS_SPLIT) || cmd.Name.equals(DS_ASSIGN))) {
        return false;
      }
    }
    for (Cell sysCell : sysCmd.Args) {
      findCell = null;
      try {
        findCell = controller.getDisplay(0).getCell(sysCell.ID, false);
      } catch (Exception e) {
        continue;
      }

      if (findCell != null && !sysCell.equalSource(findCell)) {
        SDKLog.get(LOGGER_ID).info("QUEUE: Remove cell from assign (source changed):" + sysCell.ID);
        return false;
      }
    }
    return true;
  }
}
