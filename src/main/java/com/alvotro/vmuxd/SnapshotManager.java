/*
 * Keeps JPEG snapshot files of monitor cells in one folder, named by monitor ID and cell ID. The
 * thread wakes every 15 seconds and, for each connected, licensed monitor, deletes the files of
 * empty or video cells and asks the monitor for fresh snapshots. It then deletes files whose names
 * start with no known monitor ID. As a command listener it stores decoded SNAPSHOT query results
 * and requests a snapshot for a cell reported in Play state. It also deletes a monitor's files
 * after a SPLIT is acknowledged.
 */
package com.alvotro.vmuxd;

import com.alvotro.VSDK.SDKLog;
import com.alvotro.ds.Cell;
import com.alvotro.ds.TreeNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import java.util.Base64;

public class SnapshotManager extends Thread implements CommandListener, Shared_consts {

  public static final String VMX_SNAPSHOT_PATH = "/opt/sarch/var/vwall/snapshot";
  private static final int QuerySnapshotTimeout = 15000;
  private final Object syncObject = new Object();
  private boolean keepRunning = true;
  private Daemon daemon;

  SnapshotManager(Daemon d) {

    super("SnapshotManager");
    daemon = d;
  }

  public void stopManage() {
    synchronized (syncObject) {
      keepRunning = false;
      syncObject.notifyAll();
    }
  }

  @Override
  public void run() {

    synchronized (syncObject) {

      while (keepRunning) {
        try {
          // The wait releases syncObject so stopManage can notify; after any wake-up, timed or
          // notified, one manageSnapshots pass runs before keepRunning is checked again.
          syncObject.wait(QuerySnapshotTimeout);
          manageSnapshots();
        } catch (InterruptedException ex) {
          SDKLog.get(LOGGER_ID).info("SnapshotManager thread interrupted : " + ex);
          break;
        }
      }
    }
  }

  /**
   * The MIME decoder skips line breaks in the base64 text; decode, path and write errors are
   * logged and nothing is thrown.
   */
  private void storeSnapshot(int monID, String cellId, String code) {
    FileOutputStream out = null;
    try {

      Base64.Decoder dec = Base64.getMimeDecoder();
      byte[] bytes = dec.decode(code);

      out = new FileOutputStream(snapshotFile(monID, cellId));

      out.write(bytes);
      out.flush();
      out.close();
    } catch (Exception ex) {
      SDKLog.get(LOGGER_ID).error("Error saving snapshot: " + ex);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ex) {
          SDKLog.get(LOGGER_ID).error("Error closing file: " + ex);
        }
      }
    }
  }

  /**
   * Monitor 4 and cell "2" give 4.2.jpg in the snapshot folder. A cell ID containing "../" or a
   * path separator would resolve to another parent directory and is rejected with an IOException.
   */
  private static File snapshotFile(int monID, String cellId) throws IOException {
    File base = new File(VMX_SNAPSHOT_PATH).getCanonicalFile();
    File file = new File(base, monID + "." + cellId + ".jpg").getCanonicalFile();
    if (!base.equals(file.getParentFile())) {
      throw new IOException("Invalid cell id: " + cellId);
    }
    return file;
  }

  /** The files in the snapshot folder; none when the folder is missing. */
  private static File[] storedSnapshots() {
    File[] snapshots = new File(VMX_SNAPSHOT_PATH).listFiles();
    return snapshots != null ? snapshots : new File[0];
  }

  private void manageSnapshots() {
    for (Monitor mon : daemon.m_monlist.values()) {
      if (mon.isConnected() == false || mon.isLicensed() == false) {
        continue;
      }

      int monID = mon.getObjectId();
      ArrayList<String> cellsToUpdate = new ArrayList<>();

      // Cell IDs are copied under the monitor's lock, and files are deleted after it is released.
      synchronized (mon) {
        for (Cell cell : mon.getCells().values()) {

          if (cell.empty() || cell.isVideo()) {
            cellsToUpdate.add(cell.ID);
          }
        }
      }

      for (String cellID : cellsToUpdate) {
        File snapshotFile;
        try {
          snapshotFile = snapshotFile(monID, cellID);
        } catch (IOException ex) {
          SDKLog.get(LOGGER_ID).error("Error resolving snapshot: " + ex);
          continue;
        }

        if (snapshotFile.exists()) {
          snapshotFile.delete();
        }
      }

      mon.updateSnapshots();
    }

    /* Stored snapshots may be not active(cell or monitor deleted) */

    for (File snapshot : storedSnapshots()) {
      // A file is deleted when its name begins with no known monitor ID followed by a dot; the dot
      // keeps monitor 1 from matching 12.3.jpg.
      boolean isActive = true;

      for (Integer monID : daemon.m_monlist.keySet()) {
        if (snapshot.getName().startsWith(monID.toString() + ".")) {
          isActive = false;
          break;
        }
      }
      if (isActive) {
        snapshot.delete();
      }
    }
  }

  private void clearSnapshots(int headId) {
    SDKLog.get(LOGGER_ID).info("Clear snapshot for monitor ID=" + headId);

    for (File snapshot : storedSnapshots()) {
      if (snapshot.getName().startsWith(headId + ".")) {
        snapshot.delete();
      }
    }
  }

  /**
   * Only an acknowledged SPLIT clears the monitor's files; synchronized with queryResult so a
   * store and a clear on this manager do not interleave.
   */
  @Override
  public synchronized void commandExecuted(Monitor monitor, String command, TreeNode record) {
    if (command.equals(DS_SPLIT)) {
      clearSnapshots(monitor.getObjectId());
    }
  }

  @Override
  public void commandFailed(Monitor monitor, String command, TreeNode record) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Notifications that lack the cell ID or STATE attribute are ignored.
   */
  @Override
  public void notificationReceived(Monitor monitor, String command, TreeNode record) {
    TreeNode display = record.findNode(DS_DISPLAY);
    TreeNode displayCell = display != null ? display.findNode("CELL") : null;

    if (displayCell != null) {

      String cellID = null;
      String state = null;
      TreeNode.Attr idAttr = displayCell.findAttribute("ID");
      TreeNode.Attr stateAttr = displayCell.findAttribute("STATE");

      if (idAttr != null && stateAttr != null) {
        cellID = idAttr.Value;
        state = stateAttr.Value;

        if ((state.equals("Play"))) {
          monitor.updateSnapshots(new String[]{cellID});
        }
      }
    }
  }

  /**
   * Stores the IMAGE of a SNAPSHOT reply under its CELLID; a missing attribute or other failure is
   * logged.
   */
  @Override
  public synchronized void queryResult(Monitor monitor, String topic, TreeNode record) {
    int monID = monitor.getObjectId();

    if (topic.equals("SNAPSHOT")) {
      try {
        TreeNode snapshot = record.findNode("SNAPSHOT");

        if (snapshot != null) {
          String snapshotImage = snapshot.attrByName("IMAGE").Value;
          String cellID = snapshot.attrByName("CELLID").Value;

          storeSnapshot(monID, cellID, snapshotImage);
          SDKLog.get(LOGGER_ID).debug("Update snapshot for cell " + cellID);
        }
      } catch (Exception ex) {
        SDKLog.get(LOGGER_ID).error("Error fetching snapshot: " + ex);
      }
    }
  }
}
