/*
 * Turns alarm events from a notification receiver into cell ASSIGN commands for monitors, using
 * groups of APC slots to choose which monitor cell shows an alarm camera. The receiver callback
 * eventReceived runs processEvent, which picks or reuses an APC in each group, builds a cloned
 * Cell for a camera witness and appends it to a per-monitor queue. A background thread started by
 * start() drains those queues once a second, resolves each stream URL through Daemon and sends
 * them with offerCmd; at least CLEANUP_INTERVAL seconds apart it also frees stale APCs by queuing
 * empty cells. groupList, eventQueue and APC state are shared between the two threads and guarded
 * by syncObject.
 */
package com.alvotro.vmuxd;

import com.alvotro.VSDK.I_ParamData;
import com.alvotro.VSDK.I_SDK_impl;
import com.alvotro.VSDK.SDKException;
import com.alvotro.VSDK.SDKLog;
import com.alvotro.ds.Cell;
import com.alvotro.ds.Stream;
import com.alvotro.skm.elog.client.NotificationReceiver;
import com.alvotro.skm.elog.client.ReceiverListener;
import com.alvotro.skm.elog.iface.Event;
import com.alvotro.skm.fw.iface.ObjectInfo;
import com.alvotro.vmuxd.apc.APC;
import com.alvotro.vmuxd.apc.APCGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class EventProcessor implements Runnable, ReceiverListener, Shared_consts {
	/**
	 * Seconds; run() multiplies by 1000 to compare with the millisecond APC.utc, so 600 becomes
	 * 600000 ms.
	 */
	public static final int MAX_APC_DELAY = 600; //10min
	public static final int CLEANUP_INTERVAL = 10; //sec
	public static final int ET_ALARM = 1; //alarm event type
	/**
	 * Starts at 0, so the first loop pass after start() runs the cleanup at once.
	 */
	private long lastCleanupTime;
	public static final int TOUR_DELAY = 5; //sec to display any CAM stream during event notification touring

	/**
	 * Zero means the tag was not found; initELogConsts throws if either stays 0, so the tag checks
	 * in processEvent depend on start() having run.
	 */
	private int tagCleared = 0;
	private int tagAcknowledged = 0;

	//  groupID->APCGroup map
	private final HashMap<Integer, APCGroup> groupList;
	/**
	 * Pending cells per monitor, filled by processEvent and by the cleanup pass and drained by
	 * run(); read and written only under syncObject.
	 */
	private final HashMap<Monitor, ArrayList<Cell>> eventQueue;
	private HashMap<Integer, String> eventTag;
	private NotificationReceiver eventReceiver;
	private Daemon daemon;
	/**
	 * When true, an alarm on the same objId as an APC's current event reuses that APC instead of
	 * taking another cell.
	 */
	private boolean merge = true;
	private final Object syncObject = new Object();
	/**
	 * processEvent drops a new cell once a monitor's queue already holds this many; the cleanup
	 * pass does not apply the limit.
	 */
	public static final int MAX_QUEUE_SIZE = 20;  //per monitor
	public static final String CAM_OTYPE = "D";
	public static final String CAM_SUBTYPE = "C";
	public volatile boolean keepRunning = true;


	public EventProcessor(Daemon d) {
		daemon = d;
		// This object is passed as the listener, so received events arrive in eventReceived on the
		// receiver's own thread.
		eventReceiver = new NotificationReceiver("localhost", null, this);
		groupList = new HashMap<Integer, APCGroup>(2);
		eventQueue = new HashMap<Monitor, ArrayList<Cell>>(8);
	}

	/**
	 * Tag ids are loaded before either thread starts, so a failed query throws before any event
	 * can be handled.
	 */
	public void start() throws SDKException {
		SDKLog.get(LOGGER_ID).info("starting EventProcessor thread...");
		keepRunning = true;
		initELogConsts();
		Thread thread = new Thread(this);
		thread.setName("EventProcessor");
		thread.start();
		eventReceiver.start();
	}

	/**
	 * The loop ends after its current pass; pending cells are dropped under the lock so a
	 * concurrent processEvent cannot add to a half-cleared map.
	 */
	public void stop() {
		keepRunning = false;
		eventReceiver.close();
		synchronized (syncObject) {
			eventQueue.clear();
		}
	}

	/**
	 * Builds an id-to-name map from the eventtag table, skipping rows whose id is not an integer,
	 * then picks the ids named CLEARED and ACKNOWLEDGED; with duplicate names the last one
	 * iterated wins.
	 */
	private void initELogConsts() throws SDKException {
		String query = "SELECT eventtag,name FROM eventtag";
		I_ParamData result = I_SDK_impl.get_instance().get_DB().query(query);

		if (result.getParamCount() == 0) {
			throw new SDKException("Unable to load eventtag");
		}
		
		eventTag = new HashMap<Integer, String>(result.getParamCount());
		for (int i = 0; i < result.getParamCount(); i++) {
			I_ParamData.I_Param tag = result.getParam(i);
			int eventid;
			try {
				eventid = Integer.parseInt(tag.getAttrValue("eventtag"));
			}
			catch (NumberFormatException ex) {
				SDKLog.get(LOGGER_ID).warn("Bad eventtag value: " + ex);
				continue;
			}
			String name = tag.getAttrValue("name");
			eventTag.put(eventid, name);
		}

		for (int i : eventTag.keySet()) {
			if (eventTag.get(i).equalsIgnoreCase("CLEARED")) {
				tagCleared = i;
			}
			if (eventTag.get(i).equalsIgnoreCase("ACKNOWLEDGED")) {
				tagAcknowledged = i;
			}
		}

		if (tagCleared == 0) {
			throw new SDKException("Event tag for 'cleared' state not found!");
		}
		if (tagAcknowledged == 0) {
			throw new SDKException("Event tag for 'acknowledged' state not found!");
		}
	}

	@Override
	public void run() {
		boolean wasCommand = false;
		int scheduled;
		long currentTime;
		HashMap<Monitor, ArrayList<APC>> monapc_map = new HashMap<Monitor, ArrayList<APC>>(10);
		HashMap<Monitor, ArrayList<Cell>> cmds = new HashMap<Monitor, ArrayList<Cell>>(10);

		while (keepRunning) {
			try {
				Thread.sleep(1000);
				// Queued cells are moved into the local cmds map under the lock, so URL resolution
				// and offerCmd run without holding syncObject.
				synchronized (syncObject) {
					for (Monitor m : eventQueue.keySet()) {
						ArrayList<Cell> cl = eventQueue.get(m);
						if (cl != null && !cl.isEmpty()) {
							ArrayList<Cell> mergedCL = cmds.containsKey(m) ? cmds.get(m) : new ArrayList<Cell>(cl.size());
							mergedCL.addAll(cl);
							cmds.put(m, mergedCL);
							cl.clear();
						}
					}
				}

				for (Monitor m : cmds.keySet()) {
					ArrayList<Cell> cl = cmds.get(m);
					if (cl != null && !cl.isEmpty()) {
						//resolve stream's url
						for (Cell cell : cl) {
							// Cells with no URL, such as the empty ones built for cleared events,
							// are sent unchanged.
							if (cell.Stream == null || cell.Stream.URL == null || cell.Stream.URL.length() == 0)
								continue;
							String url = cell.Stream.URL;
							// constructAssignCell writes the URL as "objid,from,to"; for
							// "17,1000,2000" only objid 17 is used and the whole string is
							// replaced by the URL Daemon resolves.
							String a[] = url.split(",");
							if (a.length < 3) {
								SDKLog.get(LOGGER_ID).error("Error parsing URL: " + url);
								continue;
							}
							int objid = Integer.parseInt(a[0]);
							Daemon.StreamInfo si;
							// Stays -1 when Daemon has no StreamInfo for this object.
							int analytics = -1;
							si = Daemon.getStreamInfo(objid);

							if (si != null) {
								analytics = si.Analytics;
							}
							try {
								url = Daemon.getUrlForObjid(objid, 0, 0, 0, analytics, -1, 0);
							} catch (Exception e) {
								SDKLog.get(LOGGER_ID).error("Unable to resolve Stream URL for cell : " + cell.Display.ID + "->" + cell.ID + " : " + e.getMessage());
								continue;
							}
							// An empty resolved URL leaves the "objid,from,to" string in place.
							if (url.length() == 0) {
								continue;
							} else {
								cell.Stream.URL = url;
							}
						}
						// All pending cells for one monitor go out as a single ASSIGN command.
						m.offerCmd("ASSIGN", cl.toArray(new Cell[0]));
						wasCommand = cl.size() > 0;
						cl.clear();
					}
				}

				currentTime = System.currentTimeMillis();
				if ((currentTime - lastCleanupTime) > (CLEANUP_INTERVAL * 1000)) {
					lastCleanupTime = currentTime;
					synchronized (syncObject) {
						for (APCGroup group : groupList.values()) {
							for (APC a : group.apcList) {
								if (a.event != null) {
									// An APC expires when its last refresh in processEvent is more
									// than 600 s old; its event is cleared here and it is queued
									// for blanking below.
									if ((currentTime - a.utc) > (MAX_APC_DELAY * 1000)) {
										a.event = null;
										Monitor m = daemon.m_monlist.get(a.monitorID);
										ArrayList<APC> l = monapc_map.get(m);
										if (l == null) {
											l = new ArrayList<APC>(5);
											monapc_map.put(m, l);
										}
										l.add(a);
									}
								}
							}
						}
					}
					scheduled = 0;
					for (Monitor m : monapc_map.keySet()) {
						ArrayList<APC> alist = monapc_map.get(m);
						ArrayList<Cell> cmdlist = new ArrayList<Cell>(alist.size());

						for (APC a : alist) {
							// A null event makes constructAssignCell build an empty-stream cell
							// with blank text.
							Cell c = constructAssignCell(a.monitorID, a.cellID, null, true);
							if (c == null) {
								continue;
							}
							cmdlist.add(c);
						}

						scheduled += cmdlist.size();
						// The blanking cells are queued rather than sent, so the drain at the
						// start of the next pass delivers them.
						synchronized (syncObject) {
							ArrayList<Cell> cl = eventQueue.get(m);
							if (cl == null) {
								cl = new ArrayList<Cell>(cmdlist.size());
								eventQueue.put(m, cl);
							}
							cl.addAll(cmdlist);
						}
						alist.clear();
					}
					if (scheduled > 0)
						SDKLog.get(LOGGER_ID).info("Total scheduled for cleanup: " + scheduled);
					if (wasCommand == true) {
						wasCommand = false;
					}
				}
			} catch (Exception ex) {
				SDKLog.get(LOGGER_ID).error("Exception in main loop -> " + ex.getClass().getName() + ": " + ex.getMessage());
			}
		}
	}

	/**
	 * Always returns true.
	 */
	public boolean isProcessingEnabled() {
		return(true);
	}

	/**
	 * Exceptions are logged with their whole stack here, so a bad event does not propagate into
	 * the receiver.
	 */
	public void eventReceived(Event e) {
		try {
			processEvent(e);
		} catch (Exception ex) {
			SDKLog.get(LOGGER_ID).error("Exception when processing event ->" + ex.getClass().getName() + ": " + ex.getMessage());
			for (StackTraceElement elem : ex.getStackTrace()) {
				SDKLog.get(LOGGER_ID).error("Exception stack: " + elem.toString());
			}
		}
	}

	public void offlineNotification() {
		SDKLog.get(LOGGER_ID).warn("offlineNotification");
	}

	/**
	 * Ignores non-alarm events. It first reserves or frees one APC per group under the lock, then
	 * builds the cells and queues them; cleared alarms blank the cell and active ones show the
	 * camera.
	 */
	private void processEvent(Event e) {
		ArrayList<APC> apcList;

		if (e.eventtype != ET_ALARM) {
			if (SDKLog.get(LOGGER_ID).isDebugEnabled()) {
				SDKLog.get(LOGGER_ID).debug("Informational event received");
			}
			return;
		}

		boolean clearedTag = false;
		boolean acknowledgedTag = false;
		// Null tags are skipped; only the cleared and acknowledged ids are looked for.
		for (Integer i : e.tags) {
			if (i == null) {
				continue;
			}
			if (i == tagCleared) {
				clearedTag = true;
			}
			if (i == tagAcknowledged) {
				acknowledgedTag = true;
			}
		}

		// Cleared events go through without the witness checks; other alarms need at least one
		// camera witness.
		if (clearedTag || (canProcess(e))) {
			apcList = new ArrayList<APC>(3);
			// In each group, look for an APC already showing this event id or, with merge on, any
			// event on the same objId.
			synchronized (syncObject) {
				for (APCGroup group : groupList.values()) {
					APC apc = null;

					//check if we are already processing this event
					for (APC a : group.apcList) {
						if (a.event != null && a.event.id == e.id) {
							apc = a;
							break;
						}
						if (merge && a.event != null && a.event.objId == (e.objId)) {
							apc = a;
							break;
						}
					}
					// A cleared event frees the matching APC; groups with no match are skipped.
					if (clearedTag) {
						if (apc != null) {
							apc.event = null;
						} else
							continue;
					} else {
						//we can proceed with event
						if (apc != null) {
							apc.utc = System.currentTimeMillis();
							continue; //event is still valid
						}
						// A null result means the group has no cell to give; the warning is logged
						// only when the group is not empty.
						apc = group.nextCell();
						if (apc == null) {
							if (group.isEmpty() == false) {
								SDKLog.get(LOGGER_ID).warn("nextCell() returned null for groupID=" + group.groupID);
							}
							continue;
						}
						apc.utc = System.currentTimeMillis();
					}
					// APCs pointing at an unknown monitor are removed from their group.
					Monitor mon = daemon.m_monlist.get(apc.monitorID);
					if (mon == null) {
						SDKLog.get(LOGGER_ID).warn("Got APC with illegal monID (" + apc.monitorID + ")");
						group.remove(apc);
						continue;
					}
					apcList.add(apc);
				}
			}

			for (APC apc : apcList) {
				Monitor m = daemon.m_monlist.get(apc.monitorID);
				if (clearedTag == false) { //alarm touring
					if (e.witnesses.isEmpty()) {
						continue;
					} else {
						int witnesses_count = 0;
						CellTour t = new CellTour(apc.monitorID, apc.cellID, TOUR_DELAY);

						for (ObjectInfo o : e.witnesses) {
							if (o == null)
								continue;

							if (o.type.equals(CAM_OTYPE) && (o.subtype.equals(CAM_SUBTYPE))) {
								witnesses_count++;
								t.set_sourceInfo(o.objid, "", 0);
							}
						}

						// With two or more camera witnesses the monitor tours the cell through
						// each camera every TOUR_DELAY seconds instead of getting one assign;
						// exactly one witness falls through to a plain assign, and zero is
						// skipped.
						if (witnesses_count > 1) {
							m.setTouring(t);
							apc.event = e;
							continue;
						} else if (witnesses_count == 0) {
							continue;
						}
					}
				}
				Cell c = constructAssignCell(apc.monitorID, apc.cellID, e, clearedTag);
				if (c == null)
					continue;

				synchronized (syncObject) {
					ArrayList<Cell> cl = eventQueue.get(m);
					if (cl == null) {
						cl = new ArrayList<Cell>(10);
						eventQueue.put(m, cl);
					}
					// When the queue is full the cell is dropped and apc.event is left unchanged.
					if (cl.size() < MAX_QUEUE_SIZE) {
						apc.event = (clearedTag ? null : e);
						cl.add(c);
					}
				}
			}
		}
	}

	/**
	 * True only when the event has tags and at least one witness of type "D" with subtype "C".
	 */
	private boolean canProcess(Event e) {
		if (e.witnesses == null || e.witnesses.isEmpty())
			return false;

		if (e.tags == null || e.tags.isEmpty())
			return false;

		int camwitnesses = 0;
		for (ObjectInfo o : e.witnesses) {
			if (o == null)
				continue;

			if (o.type.equals(CAM_OTYPE) && (o.subtype.equals(CAM_SUBTYPE))) {
				camwitnesses++;
			}
		}
		if (camwitnesses <= 0)
			return false;
		
		else return true;
	}


	/**
	 * Works on a clone of the monitor's cell so the live cell is untouched, and stops any touring
	 * on that cell first; a null event is treated as cleared.
	 */
	private Cell constructAssignCell(int monID, String cellID, Event e, boolean clearedTag) {
		if (e == null)
			clearedTag = true;

		Monitor m = daemon.m_monlist.get(monID);
		if (m == null) {
			SDKLog.get(LOGGER_ID).warn("Got APC with illegal monID (" + monID + ")");
			return null;
		}
		
		Cell c = m.getCellById(cellID);
		if (c == null) {
			SDKLog.get(LOGGER_ID).warn("Cell '" + cellID + "' doesnt exist " + "on monitor " + m.getIP());
			return null;
		}
		m.removeTouring(cellID);
		Cell c2 = c.clone();
		c2.Scale = null;
		int objid;
		String url = "";

		if (!clearedTag) {
			objid = 0;
			
			// Only the first camera witness is shown.
			for (ObjectInfo o : e.witnesses) {
				if (o != null && o.type.equals(CAM_OTYPE) && (o.subtype.equals(CAM_SUBTYPE))) {
					objid = o.objid;
					break;
				}
			}
			
			if (objid == 0) {
				SDKLog.get(LOGGER_ID).warn("assignCellForAPC(): no valid witnesses for event " + e.id);
				return null;
			}
			// With objid 17, from 1000 and to 2000 this gives "17,1000,2000", which run() splits
			// to resolve the real URL.
			url = objid + "," + e.utc.from + "," + e.utc.to;
			c2.Stream = new Stream(url, Stream.TState.Play);
			Daemon.getInstance().setCellText(c2, objid, false, m.getFontSize());
		} else {
			// Cleared cells get an empty URL in the Empty state, which run() passes through
			// without resolving.
			c2.Stream = new Stream(url, Stream.TState.Empty);
			c2.setText("");
		}
		return c2;
	}

	/**
	 * Builds map for specified monitor.
	 *
	 * @param monitorID
	 */
	public HashMap<String, APC> getMonitorAPCMap(int monitorID) {
		// Keyed by cellID, so if APCs from two groups share a cell, the group iterated last wins.
		HashMap<String, APC> r = new HashMap<String, APC>();
		synchronized (syncObject) {
			for (APCGroup g : groupList.values()) {
				for (int i = 0; i < g.apcList.size(); i++) {
					APC a = g.apcList.get(i);
					if (a.monitorID == monitorID) {
						r.put(a.cellID, a);
					}
				}
			}
		}
		return(r);
	}

	/**
	 * Groups are created on demand; an APC the group already contains is skipped.
	 */
	public void addAPC(APC[] items) {
		ArrayList<APC> clist;
		HashMap<Integer, ArrayList<APC>> cmap = new HashMap<Integer, ArrayList<APC>>();

		clist = new ArrayList<APC>(items.length);
		synchronized (syncObject) {
			for (APC apc : items) {
				APCGroup g = groupList.get(apc.groupID);
				if (g == null) {
					g = new APCGroup(apc.groupID);
					groupList.put(apc.groupID, g);
				}

				if (g.contains(apc)) {
					continue;
				}
				g.add(apc);
				clist.add(apc);
				cmap.put(apc.monitorID, clist);
			}
		}
	}

	/**
	 * Removes the first APC in the group matching monitor and cell; the break right after remove
	 * keeps the for-each iterator from advancing over the changed list.
	 */
	public void removeAPC(int groupID, int monitorID, String cellID) {
		synchronized (syncObject) {
			APCGroup g = groupList.get(groupID);
			if (g != null) {
				for (APC apc : g.apcList) {
					if (apc.monitorID == monitorID && apc.cellID.equals(cellID)) {
						g.apcList.remove(apc);
						break;
					}
				}
			} else {
				SDKLog.get(LOGGER_ID).warn("Attempt to remove APC from unexisting group " + groupID);
			}
		}
	}

	/**
	 * Tries removal by equality first, then falls back to matching groupID, monitorID and cellID.
	 */
	public void removeAPC(APC apc) {
		synchronized (syncObject) {
			boolean removed = false;
			for (APCGroup g : groupList.values()) {
				if (g.apcList.contains(apc)) {
					removed = true;
					g.apcList.remove(apc);
					break;
				}
			}
			if (!removed) {
				for (APCGroup g : groupList.values()) {
					for (APC _apc : g.apcList) {
						if (_apc.groupID == apc.groupID && _apc.monitorID == apc.monitorID && _apc.cellID.equals(apc.cellID)) {
							removed = true;
							g.apcList.remove(_apc);
							break;
						}
					}
					if (removed) {
						break;
					}
				}
			}
		}
	}

	
	/**
	 * Deletes every APC of the monitor whose cellID is not a key of exclude (a null exclude
	 * removes them all), and drops null entries, using iterator.remove during the walk.
	 */
	public void removeAll(int monitorID, HashMap<String,Integer> exclude) {
		synchronized (syncObject) {
			for (APCGroup g : groupList.values()) {
				if (g == null) {
					continue;
				}
				for (Iterator<APC> iter = g.apcList.iterator(); iter.hasNext();) {
					APC a = iter.next();
					if (a == null) {
						iter.remove();
					} else {
						if (a.monitorID == monitorID  && (exclude==null || exclude.containsKey(a.cellID) == false)) {
							iter.remove();
						}
					}
				}
			}
		}
	}

	
	public void removeAll(int monitorID) {
		removeAll(monitorID, null);
	}
}
