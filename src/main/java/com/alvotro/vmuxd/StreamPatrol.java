/*
 * Runs a background loop that keeps video cells on every connected, licensed monitor playing and
 * advances camera tours. Each pass it builds two sets of cloned cells under the monitor's lock:
 * tour cells switched to their next source, and restore cells whose stream has stalled. It then
 * resolves stream URLs outside the lock, and re-locks to drop restore cells that pending commands
 * or source changes have overtaken. Survivors are queued on the monitor as ASSIGN commands. Tour
 * switches that carry a camera preset are passed through a one-slot mailbox to a helper thread,
 * which sends them to a local HTTP service.
 */
package com.alvotro.vmuxd;

import com.alvotro.VSDK.SDKLog;
import com.alvotro.ds.Cell;
import com.alvotro.ds.Stream;
import com.alvotro.vwall.I_Wall;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

public class StreamPatrol extends Thread implements Shared_consts {

	private Daemon daemon;

	/**
	 * Stall counter for one cell, kept across respawn passes in the per-monitor check queue.
	 */
	public static class RestoreInfo {
		/**
		 * The first sighting counts as check 1, so an Opening cell is respawned on its 10th
		 * consecutive Opening sighting, 9 passes later, and a Stop cell on the next pass; other
		 * states get a limit of 0.
		 */
		RestoreInfo(String cellID, Stream.TState state) {
			this.cellID = cellID;
			this.State = state;
			this.nChecks = 1;
			switch (state) {
				case Opening : nMaxChecks = MAX_OPENING_CHECKS; break;
				case Stop    : nMaxChecks = MAX_STOP_CHECKS; break;
				default      : nMaxChecks = 0 ;
			}
		}

		String cellID; // not used
		Stream.TState State;
		int nChecks;
		int nMaxChecks;
	};

	/**
	 * One-slot mailbox guarded by its own monitor: a newer preset overwrites an unsent one, so
	 * only the latest preset set before the helper thread takes it is sent.
	 */
	private static class PTZCommand {
		public int objid;
		public int presetid;
		public boolean pending;
	}

	/**
	 * Sends preset moves off the patrol thread, so a slow PTZ reply stalls only this thread and
	 * not the patrol loop.
	 */
	private class PTZControlThread extends Thread {
		public PTZControlThread() {
			super("PTZControlThread");
		}

		public void run() {
			while (true) {
				int objid, presetid;
				synchronized(lastCommand) {
					try {
						// Woken by notify from a tour switch; an interrupt ends the thread. A
						// command set while the previous one was being sent is taken at once.
						while (!lastCommand.pending)
							lastCommand.wait();
					} catch (InterruptedException e) {
						break;
					}
					// Clearing pending while still holding the lock lets a command posted during
					// the HTTP call wake the loop again without being lost.
					lastCommand.pending = false;
					objid = lastCommand.objid;
					presetid = lastCommand.presetid;
				}

				try {
					// The patrol loop posts only positive presets, but the object id is passed
					// through unchecked, so zero or negative ids are dropped here.
					if (objid > 0 && presetid > 0) {
						ptz2preset(objid, presetid);
					}
				} catch (Exception e) {
					SDKLog.get(LOGGER_ID).debug("send2preset error: " + e);
				}
			}
			SDKLog.get(LOGGER_ID).info(getName() + " exited");
		}

		/**
		 * Any connect, read or encoding failure is thrown to run(), which logs it at debug level
		 * and waits for the next command.
		 */
		private void ptz2preset(int objid, int presetid) throws Exception {
			String line;
			String urlstr = "<PTZ_Command>do.ptz?dev=" + objid + "&mode=preset&goto=" + presetid + "&priority=low</PTZ_Command>";

			// The PTZ message is URL-encoded and passed as the data parameter. The connect and read
			// timeouts are 1000 ms each.
			String encodedstr = "http://localhost/ptz/cgi-bin/send_message.pl?data=" + URLEncoder.encode(urlstr, "utf8");
			URL url = new URL(encodedstr);
			URLConnection urlConn = url.openConnection();
			urlConn.setConnectTimeout(1000);
			urlConn.setReadTimeout(1000);
			urlConn.setUseCaches(false);
			urlConn.connect();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()))) {
				// only the first reply line is read
				while ((line = reader.readLine()) != null) {
					break;
				}
			}
		}
	} // end class PTZControlThread

	// ================= class StreamPatrol ================================================

	final int THREAD_SLEEP_TIME = 1500;
	/**
	 * Keyed by monitor object id, then by cell id; read and written only by the patrol thread.
	 */
	private HashMap<Integer, HashMap<String, RestoreInfo>> RestoreMap;
	private static final int MAX_OPENING_CHECKS = 10;
	private static final int MAX_STOP_CHECKS = 2;
	private static final int RESPAWN_TIMEOUT = 1000*3;

	private long tsLastRespawn = 0;
	private final PTZCommand lastCommand = new PTZCommand();
	private PTZControlThread ptzThread;
	/**
	 * Checked at each monitor, so setting it from another thread ends the current pass early; the
	 * license refresh and the sleep still run.
	 */
	public volatile boolean suspendThread = false;


	StreamPatrol(Daemon d) {
		super("StreamPatrol");
		daemon = d;
		RestoreMap = new HashMap<Integer, HashMap<String, RestoreInfo>>();
	}

	public void run() {
		SDKLog.get(LOGGER_ID).info("StreamPatrol thread started");
		boolean respawnAll;
		HashMap<String, Cell> restoreCells = new HashMap<String, Cell>(20, 10f);
		HashMap<String, Cell> tourCells = new HashMap<String, Cell>(20, 10f);
		ptzThread = new PTZControlThread();
		ptzThread.start();
		while (!interrupted()) {
	try {
		long currentTimeMillis = System.currentTimeMillis();
		// Stall detection runs only on passes more than 3000 ms apart, so the counters above count
		// respawn passes rather than 1500 ms iterations.
		respawnAll = (currentTimeMillis - tsLastRespawn) > RESPAWN_TIMEOUT;
		for (Monitor mon : daemon.m_monlist.values()) {

			if (suspendThread)
				break;

			// A monitor that drops offline or loses its license has its stall counters wiped, so
			// counting restarts from scratch when it returns.
			if (!mon.isConnected() || !mon.isLicensed()) {
				if (RestoreMap.containsKey(mon.getObjectId())) {
					RestoreMap.get(mon.getObjectId()).clear();
				}
				continue;
			}

			restoreCells.clear();
			tourCells.clear();

			HashMap<String, RestoreInfo> checkQueue;
			if ((checkQueue = RestoreMap.get(mon.getObjectId())) == null) {
				checkQueue = new HashMap<String, RestoreInfo>(20);
				RestoreMap.put(mon.getObjectId(), checkQueue);
			}

			// look for cells to restore
			synchronized (mon) {

				// check touring cells
				for (CellTour v : mon.TourInfo.values()) {
					// skip already disabled cells
					Cell cell = mon.getCellById(v.cellID);
					// A tour whose cell no longer exists on the monitor is skipped but keeps its
					// position and timestamp.
					if (cell == null) continue;

					I_Wall.TourInfo.TourSrcInfo[] src_list = v.get_sources();
					if (v.delay == 0) continue; 					// if delay == 0 - assume pause mode
					if (src_list.length == 0) {						// empty tour list.
						// The header check keeps an empty tour from re-sending the same Empty
						// assignment on every pass.
						if( !cell.appearance.Header.Text.startsWith("T: (empty)")){
							// Changes are made on a clone; the live cell changes only when the
							// monitor applies the queued ASSIGN.
							cell = cell.clone();
							cell.Scale = null;
							cell.Stream.State = Stream.TState.Empty;
							cell.Stream.URL = "";
							daemon.setCellText(cell, 0, true, mon.getFontSize());
							tourCells.put(cell.ID, cell);
						}
						continue;
					}
					// The delay is in seconds, so with delay 5 the tour switches once more than
					// 5000 ms have passed since tsSwitched.
					if ((currentTimeMillis - v.tsSwitched) > v.delay * 1000) {// dwell time expired
						int currentSrcid = 0;
						int nextSrcid;
						int nextPresetid;
						if (v.pos >=0 && v.pos < src_list.length)
							currentSrcid = src_list[v.pos].srcid;
						// With 3 sources, position 2 wraps to 0; an out-of-range position such as
						// -1 becomes 0.
						v.pos = ((v.pos < (src_list.length-1)) ? (v.pos+1) : 0); // switch to next entry in the list
						nextSrcid = src_list[v.pos].srcid;
						nextPresetid = src_list[v.pos].presetid;
						String name = "";
						String uid = "";
						Daemon.StreamInfo si = Daemon.getStreamInfo(nextSrcid);
						if (si != null) {
							name = si.CameraName;
							uid = si.UDID;
						}

						Cell new_cell = cell.clone();	// создаем новую ячейку

						new_cell.Scale = null;
						// The URL temporarily holds the source's object id as text; it is turned
						// into a real stream URL after the lock is released.
						new_cell.Stream.URL = "" + nextSrcid;
						new_cell.Stream.State = Stream.TState.Play;
						new_cell.Stream.BufferLength = Daemon.getBufferLength();
						new_cell.Stream.RTPOverTCP = Daemon.getRTPOverTCP();
						new_cell.Stream.PlayTimeout = Daemon.getStreamDelay();
						new_cell.Stream.Indication = Daemon.getStreamIndication();

						daemon.setCellText(new_cell, nextSrcid, true, mon.getFontSize());
						tourCells.put(new_cell.ID, new_cell);	// заланируем новую ячейку в TourCells
						v.tsSwitched = currentTimeMillis;		// изменяем время начала просмотра ячейки
						SDKLog.get(LOGGER_ID).debug("Tour -> monitor " + mon.getIP() + ", cell " + new_cell.ID + " : switching to next entry (" + nextSrcid + ")");

						// The preset is handed off without waiting, so the camera move and the
						// stream switch are not ordered relative to each other.
						if (nextPresetid > 0) {
							synchronized (lastCommand) {
								lastCommand.objid = nextSrcid;
								lastCommand.presetid = nextPresetid;
								lastCommand.pending = true;
								lastCommand.notify();
							}
						}
					}
				}

				if (respawnAll) {

				for (Cell cell : mon.getCells().values()) { // for each cell in a monitor
					if (cell == null) continue; // gone by this moment
					// ignore touring cells
					if (tourCells.get(cell.ID) != null) continue;

					// Web cells and cells without a stream or URL are never respawned; they fall
					// through to lose any stall counter.
					if (cell.Stream != null && cell.Stream.URL != null && !cell.isWeb()) {

						// cells without a start position or without an auth id
						if ((!cell.Stream.URL.contains("start=") || !cell.Stream.hasAuthId())) {
							// An Invalid cell without a start position or without an auth id is
							// respawned at once, with no counting, and its counter is discarded.
							if( cell.Stream.State == Stream.TState.Invalid ) {
								Cell new_cell = cell.clone();
								new_cell.Scale = null;
								new_cell.Stream.State = Stream.TState.Play;
								restoreCells.put(new_cell.ID, new_cell);
								checkQueue.remove(cell.ID);
								continue;
							}
						}
						// non-VNC cells without a start position
						if((!cell.isVNC() && !cell.isWeb() && !cell.Stream.URL.contains("start="))) {
							// Only Opening and Stop count as stalls; any other state skips this
							// branch and reaches the counter removal below.
							if( (cell.Stream.State == Stream.TState.Opening || cell.Stream.State == Stream.TState.Stop) ) {
								RestoreInfo info = checkQueue.get(cell.ID);
								if (info == null) {
									info = new RestoreInfo(cell.ID, cell.Stream.State);
									checkQueue.put(cell.ID, info);
									continue;
								}
								// compare state
								if (cell.Stream.State == info.State) {
									// Example for Stop: sighted on pass 1 (nChecks 1), still Stop
									// on pass 2 (nChecks 2), so 2 reaches the limit of 2 and the
									// cell is respawned.
									info.nChecks += 1;
									// check if max check exceeded
									if (info.nChecks >= info.nMaxChecks) {
										Cell new_cell = cell.clone();
										new_cell.Scale = null;
										new_cell.Stream.State = Stream.TState.Play;
										restoreCells.put(new_cell.ID, new_cell);
										SDKLog.get(LOGGER_ID).info(
											"Detected cell hanged up in " + cell.Stream.State.toString()
											+ " state: " + cell.ID
											+ " on monitor " + mon.getIP() + ". Respawning stream...");
										// Resetting instead of removing means a cell that stays
										// stuck is respawned again after another full round of
										// checks.
										info.nChecks = 1;
									}
								} else {
									// A cell that moved between Opening and Stop is counted anew.
									checkQueue.put(cell.ID, new RestoreInfo(cell.ID, cell.Stream.State));
								}
								// Skips the removal below so the counter survives to the next
								// pass.
								continue;
							}
						}

					}
					// A cell that is playing, or not subject to stall checks, loses its counter,
					// so only consecutive stalled sightings add up.
					checkQueue.remove(cell.ID);
				} // end monitor foreach cell

				// Drops counters for cells that have disappeared from the monitor, so the queue
				// does not keep ids of removed cells.
				Iterator<String> iter = checkQueue.keySet().iterator();
				while (iter.hasNext()) {
					if (mon.getCellById(iter.next()) == null) {
						iter.remove();
					}
				}
				// end check restore map

				}

			}	// end sync

			// URL resolution runs after the monitor lock is released, so the monitor may change
			// meanwhile; the second locked block below rechecks the restore cells.
			if (tourCells.size() > 0) {
				Iterator<Cell> iter = tourCells.values().iterator();
				while (iter.hasNext()) {
					Cell cell = iter.next();
					if (cell.Stream.URL.length() == 0)
						continue; // no need to resolve empty url
					String streamUrl;
					try {
						// A tour cell whose object id cannot be parsed or resolved is dropped from
						// this pass rather than sent with a bad URL.
						streamUrl = Daemon.getUrlForObjid(Integer.parseInt(cell.Stream.URL));
					} catch (Exception e) {
						SDKLog.get(LOGGER_ID).error(e.getMessage() + " : Failed to resolve URL for tour camera: cell " + cell.ID + ", ObjID " + cell.Stream.URL);
						iter.remove();
						continue;
					}
					cell.Stream.URL = streamUrl; // save new url in outgoing cell object
				}
			}

			// resolve urls for restore cells
			if (restoreCells.size() > 0) {
				Iterator<Cell> iter = restoreCells.values().iterator();
				while (iter.hasNext()) {
					Cell cell = iter.next();
					int objid = 0;
					String streamUrl = "";
					// resolve url
					try {
						// VNC cells keep their URL as is; other cells are mapped back to an object
						// id and given a fresh URL with the same time range, position, analytics
						// mode, stream number and audio source.
						if (cell.isVNC())
							streamUrl = cell.Stream.URL;
						else{
							objid = Daemon.getObjidForUrl(cell.Stream.URL);
							streamUrl = Daemon.getUrlForObjid(objid, cell.Stream.From, cell.Stream.To, cell.Stream.Position,
												cell.getAnalyticsMode()				// AnalyticsMode
												, cell.getStreamNumber()				// StreamNumber
												, cell.getAudioObjid()				// Audio only
												);
						}
					} catch (Exception e) {
						SDKLog.get(LOGGER_ID).error("Unable to resolve Stream URL for cell : " + cell + " : " + e.getMessage());
						iter.remove();
						continue;
					}
					if (streamUrl.length() == 0) {     // camera or tour not available any more
						iter.remove();
						continue;
					}
					cell.Stream.URL = streamUrl; // save new url in outgoing cell object
					// Playback settings are reapplied from the daemon's current values rather than
					// copied from the stalled cell.
					cell.Stream.BufferLength = Daemon.getBufferLength();
					cell.Stream.RTPOverTCP = Daemon.getRTPOverTCP();
					cell.Stream.PlayTimeout = Daemon.getStreamDelay();
					cell.Stream.Indication = Daemon.getStreamIndication();

					// For VNC cells objid stays 0 when the text is rebuilt.
					daemon.setCellText(cell, objid, mon.isTouringSet(cell.ID), mon.getFontSize());
				}
			}

			// Re-locks the monitor, because pending commands and live cells may have changed while
			// URLs were being resolved.
			if (restoreCells.size() > 0 || tourCells.size() > 0) {
				synchronized (mon) {
				// some restore cells might be pending removal from viewing list
				// check if uncompleted commands affect cells in a restore list
				for (MonitorCommand cmd : mon.cmdList()) {
					if (cmd == null) continue; // gone
					// A pending SPLIT drops every restore cell, and a pending ASSIGN drops the
					// restore cells it names; tour cells are kept in both cases.
					if (cmd.NeedAck) {
						// got some pending command
						if (cmd.Name.equals("SPLIT")) {
							// what about tour cells?
							restoreCells.clear();
						}
						else if (cmd.Name.equals("ASSIGN")) {
							for (Cell assignCell: cmd.Args) {
								if (restoreCells.containsKey(assignCell.ID)) {
									SDKLog.get(LOGGER_ID).info("Remove cell from restore queue (assign pending): " + assignCell.ID);
									restoreCells.remove(assignCell.ID);
								}
							}
						}
					}
				}
				// A restore cell whose live cell now shows a different source was reassigned
				// meanwhile, so respawning it would undo that change.
				Iterator<Cell> iter = restoreCells.values().iterator();
				while (iter.hasNext()) {
					Cell restoreCell = iter.next();
					Cell liveCell = mon.getCellById(restoreCell.ID);
					if (liveCell != null) {
						if (!restoreCell.equalSource(liveCell)) {
							SDKLog.get(LOGGER_ID).info("Remove cell from restore queue (source changed):" + restoreCell.ID);
							iter.remove();
							continue;
						}
					}
				}
			} // end synchronized
			}

			// Restore cells go out through the system command queue and tour switches through the
			// regular one.
			if (restoreCells.size() > 0) {
				Cell[] cells = new Cell[restoreCells.size()];
				mon.offerSystemCmd("ASSIGN", restoreCells.values().toArray(cells));
				SDKLog.get(LOGGER_ID).debug("Must restore " + cells.length + " cells on monitor " + mon.getIP());
			}
			if (tourCells.size() > 0) {
				Cell[] cells = new Cell[tourCells.size()];
				mon.offerCmd("ASSIGN", tourCells.values().toArray(cells));
				SDKLog.get(LOGGER_ID).debug("Switch " + cells.length + " cells on monitor " + mon.getIP());
			}

		}	// end foreach mon

		// The respawn timestamp and license refresh are updated once per pass, after all monitors,
		// even if the pass ended early through suspendThread.
		if (respawnAll) {
			tsLastRespawn = currentTimeMillis;
			daemon.get_licenses();
		}

		// An interrupt during this sleep ends the loop through the InterruptedException handler
		// below.
		Thread.sleep(THREAD_SLEEP_TIME);
	}
	catch (InterruptedException e) {
		SDKLog.get(LOGGER_ID).info("StreamPatrol Thread interrupted : " + e.getMessage());
		break;
	}
	catch (ConcurrentModificationException e) {
		// Skips the rest of this pass, including the sleep, and restarts the loop at once.
		SDKLog.get(LOGGER_ID).warn("Detected monitor list change. Skipping iteration: " + e.getMessage());
		for (StackTraceElement el : e.getStackTrace()) {
			SDKLog.get(LOGGER_ID).error("StreamPatrol exception stack: " + el.toString());
		}
		continue;
	}
	catch (Exception e) {
		// Also retries without sleeping, so an error that repeats on every pass makes the loop
		// retry back to back with no pause.
		SDKLog.get(LOGGER_ID).error("Unexpected exception in main loop -> " + e.getClass().getName() + ": " + e.getMessage());
		for (StackTraceElement el : e.getStackTrace()) {
			SDKLog.get(LOGGER_ID).error("StreamPatrol exception stack: " + el.toString());
		}
		continue;
	}
	catch(Throwable t) {
			// Errors and other throwables not caught above terminate the whole process.
			System.exit(1);
	}
		} // end while
		// Stops the PTZ helper, which exits when its wait is interrupted.
		ptzThread.interrupt();
		SDKLog.get(LOGGER_ID).info("StreamPatrol thread finished");
	} // end run
} // end class StreamPatrol
