package com.alvotro.vmuxd;

import com.alvotro.VSDK.I_ParamData;
import com.alvotro.VSDK.I_ParamDataImpl;
import com.alvotro.VSDK.I_ParamImpl;
import com.alvotro.VSDK.I_SDK_impl;
import com.alvotro.VSDK.SDKException;
import com.alvotro.VSDK.SDKLog;
import com.alvotro.ds.Appearance;
import com.alvotro.ds.Cell;
import com.alvotro.ds.DisplayUnit;
import com.alvotro.ds.Stream;
import com.alvotro.vmuxd.apc.APC;
import com.alvotro.vwall.I_Wall;
import com.alvotro.vwall.MonitorInfoImpl;
import com.alvotro.vwall.VmuxdProtocolConsts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressWarnings("restriction")
public class Monitor implements VmuxdProtocolConsts, Shared_consts {
	
    final static String TOURING = "tourinfo";
    
    String LogIDString;
    
	private int MonitorObjId;
	
	int StateNum;

	public Monitor(int objid, 
			       String ipAddr, int ipPort, String login, String password,
			       String name, String descr, String run_state) {
	 LogIDString = "[" + ipAddr + "]";
	 MonitorObjId = objid;	 
	 IPAddr = ipAddr; IPPort = ipPort;
	 Username = login; Pwd = password;
	 Name = name; Description = descr; RunState = run_state;
	 IsConnected = false;
	 IsLicensed = true;
	 CellMap = new HashMap<String, Cell>(20, 10);
	 CmdQueue = new LinkedBlockingQueue<MonitorCommand>();
	 Supervisor = new MonitorSupervisor(this);
	}
	HashMap<String, CellTour> TourInfo = new HashMap<String, CellTour>();

	 
    int id;
    int state;
    int displayID;


    public int MergedCommandCount = 0;
    public int SplitCommandCount = 0;
    HashMap<String, CellTour> tourInfo = new HashMap<String, CellTour>();

    // Monitor RT tunables
    private int fontSize = Daemon.defHdrFontsize;
    
	private BlockingQueue<MonitorCommand> CmdQueue;
	private HashMap<String, Cell> CellMap;
	private String IPAddr;
	private int IPPort;
	private String Username;
	private String Pwd;
	private String Name;
	private String Description;
	private String RunState = "on";
	private MonitorSupervisor Supervisor;
	
	private boolean IsConnected;
	private boolean IsLicensed;
	private int VerticalRes, HorizontalRes;
	private String DisplayID;
	
	public synchronized int getFontSize() {
      return fontSize;
	}

	public int getObjectId() {
	 return this.MonitorObjId;
	}
	public synchronized String getIP() {
	  return IPAddr;
	}
	public synchronized int getPort() {
	  return IPPort;
	}
	public synchronized String getLogin() {
	  return Username;
	}
	public synchronized String getPwd() {
	 return Pwd;
	}
	
	public synchronized String getName() {
	 return Name;
	}
	
	public synchronized String getDesc() {
	 return Description;
	}

	public synchronized String getRunState() {
	 return RunState;
	}

	/**
	 * Returns the internal map itself, not a copy.
	 */
	public synchronized HashMap<String, Cell> getCells() {
	 return CellMap;
	}

	public synchronized boolean isConnected() {
      // A monitor set to "off" always reports disconnected, whatever the connection flag holds.
      if (RunState.equals("off"))
    	  return false;
    	else
          return IsConnected;
    }
	
	public synchronized void setConnected(boolean connected) {
	 this.IsConnected = connected;
	}
	
	public synchronized boolean isLicensed() {
	  return IsLicensed;
	}
	
	public synchronized int getHorizontalRes() {
      return HorizontalRes;
    }

	public synchronized int getVerticalRes() {
      return VerticalRes;
	}

	public synchronized void setHorizontalRes(int HorizontalRes) {
      this.HorizontalRes = HorizontalRes;
	}

	public synchronized void setVerticalRes(int VerticalRes) {
      this.VerticalRes = VerticalRes;
	}
	
	public synchronized String getDisplayID() {
      return DisplayID;
	}
    
	public synchronized void setDisplayID(String displayID) {
      this.DisplayID = displayID;
	}
	
	public synchronized void setFontSize(int font_size) {
	 this.fontSize = font_size;
	}

    public synchronized void importCells(Cell[] cells) {
      // Replaces the whole layout; an empty array leaves no cells.
      this.CellMap.clear();
      for (Cell cell : cells) {
    	 this.importCell(cell);
      }
    }
    
    public synchronized void importCell(Cell cell) {
     // Cells with a null or empty ID are ignored. A repeated ID replaces the earlier cell.
     if (null == cell || cell.ID.length() == 0)
    	 return;
     this.CellMap.put(cell.ID, cell);	
    }

    public synchronized void clearCells() {
     this.CellMap.clear();
    }
    
    public synchronized Cell getCellById(String id) {
      return this.CellMap.get(id);
    }
     
    public synchronized int getState() {
     return StateNum;
    }

    public synchronized void setState(int state) {
       this.StateNum = state;
    }
    
    public synchronized void incrState() {
      this.StateNum++;
    }

    /**
     * Merges a new user command into the queue instead of always appending. An empty queue takes
     * the command as it is. After merging, the command is appended only if it still has Args; a
     * command whose Args end up null or empty is counted in MergedCommandCount and dropped.
     */
    public synchronized void analyzeQueue(MonitorCommand MC) {
     
	 if (CmdQueue.size() == 0) {
	   CmdQueue.offer(MC);
	   return;
     }

     MonitorCommand []cmdlist = this.cmdList();
     MonitorCommand lastCMD = null;
     MonitorCommand preLastCMD = null;

     // (1). Find first from rear USER (not system command) and save it as 'last CMD' (lastCMD)
     for (int i = cmdlist.length - 1; i >= 0; --i) {
      // System commands are never merged into or rewritten. The search looks past them for the
      // last and the second-to-last user command.
      if (cmdlist[i].SystemCmd)
	    	 continue;
       if (null == lastCMD) {
    	   lastCMD = cmdlist[i];
           continue;
       }
       preLastCMD = cmdlist[i];
       break;
     }
     
     // (2). If there is no exist USER command in queue - add the active command to queue (do not merge it with system cmds)
     if (null == lastCMD) {
	   // The queue holds only system commands, so the new command is appended unmerged and keeps
	   // its place after them.
	   CmdQueue.offer(MC);
	   return; // no need to continue
     }
     
     // (3). Find the possible command location in queue - just behind the 'last' CMD  
     // If it not system command -> merge/join with last CMD.
     // If it is system command (need to interrupt current tour, for example !!!) -> do not change the last CMD
     
     if (MC.Name.equals("SPLIT")) {
      // Split command resets queue - we may need only last true stable split; system commands stay
      CmdQueue.removeIf(cmd -> !cmd.SystemCmd);
     }
     else if (MC.Name.equals("ASSIGN")) {  
    	 
      // If the LAST command is SPLIT -> we take assigning position
      // from last SPLIT command and add all folowing assigns to it
      if (lastCMD.Name.equals("SPLIT")) {
       // First -> join all assigns with MAIN SPLIT in case No split cmds in queue
       lastCMD.merge(MC, MonitorCommand.MergeType.FIRST);
      }
      else if (lastCMD.Name.equals("ASSIGN")) {
       // Join assigns to the same last position in queue
       lastCMD.merge(MC, MonitorCommand.MergeType.JOIN);
      }
      else if (lastCMD.Name.equals("CTRL")) { // CTRL's assigns are executed AFTER all merged splits
       
    	 // 1. We have to do split requires for all cells that assign on old ctrl.
    	 // We do not care about cell content here yet
    	 MC.merge(lastCMD, MonitorCommand.MergeType.SPLIT, true);
    	 
    	 // 2. From second CTRL -> do simple cell by cell 'JOIN' -> global transform
         if (lastCMD.Args == null) {
          // If CTRL command is redundant -> we erase all its components
          // and put it in Args of MC with null assign cmds
          lastCMD.copy(MC);
          // The CTRL command's content now lives in lastCMD. Clearing MC.Args makes the tail below
          // count MC as merged and not enqueue it.
          MC.Args = null;
         }
         else {
          // If PreLast CMD is ASIGN -> we append CTRL's cmds to its
          // position in queue
          if (null != preLastCMD && preLastCMD.Name.equals("ASSIGN")) {
           preLastCMD.merge(MC, MonitorCommand.MergeType.JOIN);
          }
         }
      }// if
     }// if ASSIGN
     else if (MC.Name.equals("CTRL")) {
      // Find last (important) command in queue (neutral commands are skeeped)
      if (lastCMD.Name.equals("SPLIT")) { // If the SPLIT in queue - easy -> join to it (with respect to RTSP split)
       // We must first put all URL assigns needed for CTRL
       lastCMD.merge(MC, MonitorCommand.MergeType.FIRST);
      }
      else if (lastCMD.Name.equals("ASSIGN")) {
       // If the last major command is ASSIGN -> this CTRL should stay in queue after it:
       // Remove from it all URL assigns that comes for same cells as in ASSIGN

       // Move CTRL so it will stay after ASSIGN (change ASSIGN, remove assigns from new end CTRL)
       lastCMD.merge(MC, MonitorCommand.MergeType.SPLIT);  

       // If new last command in queue is CTRL its assigns will stay there for sure -> we move all fresh
       // assigns to it. Otherwise (LAST CTRL is redundant) the last stable command (SPLIT, most preferrable) will get them.
       if (MC.Args != null && null != preLastCMD && preLastCMD.Name.equals("CTRL")) {
        preLastCMD.merge(MC, MonitorCommand.MergeType.JOIN);
       }
      }
      else if (lastCMD.Name.equals("CTRL")) {
        // If we catch the second CTRL command in queue -> its cells domain is not a subset 
        // of cells domain of first - we just add the first.
        lastCMD.merge(MC, MonitorCommand.MergeType.JOIN);
      }
     } // CTRL

     // add command to proper place in queue
     if (MC.Args == null || MC.Args.length <= 0)
      this.MergedCommandCount++; // split cmd of caller call may not exist already -> merged suceed -> no more URL's
     else {
      // Args survived the merge, so MC is appended. Against a non-empty queue this counts as a
      // split; against an emptied queue (after SPLIT, with no system command left) it counts as
      // merged.
      if (CmdQueue.size() > 0)
       SplitCommandCount++; // queue has command go form end- we add (or copy from last CMD) new - splitted CTRL
      else
       this.MergedCommandCount++; // queue was empty -> we add new command just as is -> no split  (SPLIT)
      CmdQueue.offer(MC);
     }
   }
   
   /* put the order for command execution to the monitor's command queue
    * will be extracted by a MonitorSupervisor
    */
   public synchronized void offerCmd(String cmdName, Cell[] cells) {
  	 CmdQueue.offer(new MonitorCommand(cmdName, cells));
   }
   
   /* put the order for command execution to the monitor's command queue
    * will be extracted by a MonitorSupervisor
    */
   public synchronized void offerCmd(String cmdName, Cell[] cells, boolean updateSmProperies) {
  	 analyzeQueue(new MonitorCommand(cmdName, cells, updateSmProperies));
   }
   
   /**
    * System commands keep their queue position: analyzeQueue never merges into them.
    */
   public synchronized void offerSystemCmd(String cmdName, Cell[] cells) {
  	 MonitorCommand sysCmd = new MonitorCommand(cmdName, cells, false);
  	 sysCmd.SystemCmd = true;
  	 CmdQueue.offer(sysCmd);
   }
   
   /* extract the command from queue if any
    * @return the command from queue or (null) if queue is empty
    */
   public synchronized MonitorCommand pollCmd() {
   	return CmdQueue.poll();
   }
   
   /* 
    * clear the command queue
    */
   public synchronized void clearCmdQueue() {
     CmdQueue.clear();	 
   }
   
   public synchronized int getQueueSize() {
   	 return CmdQueue.size();
   }
   
   /* peeks the command from queue without extraction
    * 
    * @return the command from queue or (null) if queue is empty
    */
   public synchronized MonitorCommand peekCmd() {
   	 return CmdQueue.peek();
   }
   
   /* get the commands list
    * @return the command list array
    */
   public synchronized MonitorCommand[] cmdList() {
	  MonitorCommand [] cmds = new MonitorCommand[CmdQueue.size()];
	  CmdQueue.toArray(cmds); 
	  return cmds;
   }

   /**
    * A tour is replaced only when its source list differs in length, or in srcid or presetid at
    * any index. Otherwise the stored entry is kept, set started, and only delay and pos are copied
    * into it. The started flag is also set on the passed object.
    */
   public synchronized void setTouring(CellTour info) {
	   CellTour oldInfo;
	   boolean set_new = false;
	   oldInfo = this.TourInfo.get(info.cellID);
	   if (null == oldInfo)
		   set_new = true;
	   else {
		   I_Wall.TourInfo.TourSrcInfo []oldSrcs = oldInfo.get_sources();
		   I_Wall.TourInfo.TourSrcInfo []newSrcs = info.get_sources();
		   if (oldSrcs.length != newSrcs.length) set_new = true;		   
		   // A length mismatch sets set_new before the loop. The loop then never runs, so unequal
		   // arrays are never indexed past their end.
		   for (int i = 0; false == set_new && i < oldSrcs.length; ++i) {
			   if (oldSrcs[i].srcid != newSrcs[i].srcid)
				   set_new = true;
			   else if (oldSrcs[i].presetid != newSrcs[i].presetid)
				   set_new = true;
		   }
	   }
	   // set our flag 
	   info.started = true;
	   if (set_new)
		   this.TourInfo.put(info.cellID, info);
	   else {
		   oldInfo.started  = true;
		   oldInfo.delay    = info.delay;
		   oldInfo.pos      = info.pos;
	   }
	   // Every tour change bumps StateNum, which serializeMonitorToCfg stores with the monitor
	   // info.
	   this.incrState();
   }
   
   public synchronized CellTour getTouring(String cellID) {
	   if (this.TourInfo.containsKey(cellID)) {
		   return this.TourInfo.get(cellID);
	   }
	   return null;
   }
   
   public synchronized void pauseTouring(String cellID) {
	   if (this.TourInfo.containsKey(cellID)) {
		 CellTour tinfo = this.TourInfo.get(cellID);
		 tinfo.started = false;
		 this.TourInfo.put(cellID, tinfo);
	   }
   }
   
   public synchronized void removeTouring() {
	   this.TourInfo.clear();
	   SDKLog.get(LOGGER_ID).info("Remove touring for monitor " + this.IPAddr);
   }
   
   public synchronized void removeTouring(String cellId) {
	   this.TourInfo.remove(cellId);
   }
   
   public synchronized boolean isTouringSet(String cellId) {
	   return this.TourInfo.containsKey(cellId);
   }
   
   public void addAPC(APC []apc) {
	 // APC bookkeeping lives in the daemon's event processor, keyed by monitor object ID. These
	 // calls do not take the monitor lock.
	 Daemon.getInstance().getEventProcessor().addAPC(apc);
   }
   
   public void removeAPC() {
	 Daemon.getInstance().getEventProcessor().removeAll(this.MonitorObjId);
   }
   
   public void removeAPC(APC apc) {
	 Daemon.getInstance().getEventProcessor().removeAPC(apc);
   }
   
   public HashMap<String, APC> getAPCMap() {
	 return Daemon.getInstance().getEventProcessor().getMonitorAPCMap(this.MonitorObjId);
   }
     
   /**
    * Updates Monitor parameters. Starts or stops the supervisor when the run state changes,
    * interrupts it when only the connection parameters change.
    */
   public synchronized void updateConf(String ipAddr, int ipPort, String login, String password, String name, String descr, String run_state) {
     boolean conn_conf_changed = false;
     boolean run_state_changed = false;

     if (false == RunState.equals(run_state)) {
      // RunState has been changed
      run_state_changed = true;
      if (this.running() && run_state.equals("off")) {
    	SDKLog.get(LOGGER_ID).info("Monitor " + this.MonitorObjId + " will be stopped");
        this.stop();
      }
      if (false == this.running() && run_state.equals("on")) {
        SDKLog.get(LOGGER_ID).info("Monitor " + this.MonitorObjId + " will be started");
        this.start();
      }
     }

     // Must run before the assignments on the next lines, or the change can no longer be detected.
     if ( IPAddr.equals(ipAddr) == false || IPPort != ipPort ||
         false == Username.equals(login) || false == Pwd.equals(password))
       conn_conf_changed = true;

     IPAddr = ipAddr; Username = login; RunState = run_state;
     IPPort = ipPort; Pwd = password; Name = name; Description = descr;
     // A run state change already started or stopped the supervisor. Only a pure connection change
     // interrupts it so it picks up the new address and credentials.
     if (run_state_changed == false && conn_conf_changed == true) {
    	
    	SDKLog.get(LOGGER_ID).info("Monitor configuration changed for MonID=" + MonitorObjId);
        Supervisor.interrupt();
     }
   }
    
   /**
    * Starts supervisor 
    */
   public void start() {
    // A stopped supervisor is replaced by a new one, and the registered listeners are carried over
    // to it.
    if (this.Supervisor.isStopped()) {
      // Create new MsupervsorObject and transfer all listeners
      CommandListener [] list = this.Supervisor.getListeners();
      this.Supervisor = new MonitorSupervisor(this);
      for (CommandListener l : list)
       Supervisor.addListener(l);
     }
     
    this.Supervisor.start();
   }
   
   /**
    * Stops supervisor  
    */
   public void stop() {
    this.Supervisor.finish();
   }
   
   public boolean running() {
	 return this.Supervisor.isAlive();
   }

   public void serializeMonitorToCfg() throws SDKException {
    SDKLog.get(LOGGER_ID).info("Called serializeMonitorToCfg for monitor " + IPAddr);
    Cell [] cells;
    int cellsize = 0;
    // Cells are copied under the lock, and the rest of serialization works on that copy.
    synchronized(this) {
      cells = new Cell[this.CellMap.size()];
      Collection<Cell> cs = this.CellMap.values();
      cs.toArray(cells);
      cellsize = this.CellMap.size();
    }
    
    // If monitor has not cells skip serialization step -
    // it means, that layout for this monitor has not been set yet.
    if (0 == cellsize) {
      SDKLog.get(LOGGER_ID).warn("serializeMonitorToCfg called "
          + "but layout is empty. Skipping serialization!");
      return;
    }
    
    MonitorInfoImpl mi = new MonitorInfoImpl(this.MonitorObjId, MonitorObjId +"", "", 
    		    this.HorizontalRes, this.VerticalRes, cellsize, this.StateNum);
    
    HashMap<String, APC> apcmap = Daemon.getInstance().getEventProcessor().getMonitorAPCMap(this.MonitorObjId);
    
    for (Cell c: cells) {
      int sourceObjID = 0;
      int volume = 0;
      int buf_len = 0; 
      int play_timeout = 0;
      boolean rtp_over_tcp = true;
      boolean indication = true;
      if (c.Stream != null && c.isVideo()) {
        volume = c.Stream.Volume;
        buf_len = c.Stream.BufferLength;
        rtp_over_tcp = c.Stream.RTPOverTCP;
        play_timeout = c.Stream.PlayTimeout; 
        indication = c.Stream.Indication;
        try {
          sourceObjID = Daemon.getObjidForUrl(c.Stream.URL);
        } catch (SDKException e) {
        	SDKLog.get(LOGGER_ID).error("Error resolving URL during serialization: " + c.Stream.URL);
          // An unresolvable URL is stored as source -1 rather than aborting serialization.
          sourceObjID = -1;
        }
      }
      Stream.TState state;
      
      if (c.Stream != null && c.Stream.State != null) {
        // Closing or empty states are saved as Empty. Opening, paused, invalid and stopped streams
        // are saved as Play, so restore will reassign them. Any other state is Play only when a
        // URL is set.
        switch (c.Stream.State) {
          case Empty:
          case None:
          case Destroyed:
          case Closing:
             state = Stream.TState.Empty;
             break;
          case Opening:
          case Play:
          case Pause:
          case Invalid:
          case Stop:
             state = Stream.TState.Play;
             break;
           default:
             state = c.Stream.URL.length() > 0 ? Stream.TState.Play: Stream.TState.Empty;
        }
      }
      else
        state = Stream.TState.Empty;
      // groupID 0 means the cell has no APC. Restore treats groupid > 0 as an APC cell.
      APC curAPC = apcmap.get(c.ID);
      int groupID = 0, apcEventId = 0;
      if (null != curAPC) {
    	groupID = curAPC.groupID;
        if (null != curAPC.event)
          apcEventId = curAPC.event.id;
      }

      String vnc_url = null, web_url = null;
      int refresh = 0;
      if (c.isVNC()) {
         vnc_url = c.Stream.URL;
      } else if (c.isWeb()) {
  	     Daemon.URLParsed parsedURL = Daemon.parseURL(c.Stream.URL);
  	     web_url = parsedURL.url;
  	     refresh = parsedURL.refresh;
      } else if (c.getText().equals("[VNC] (Empty)")) { // empty vnc cell
         web_url = null;
         vnc_url = "vnc://";
      }

      
      
      mi.addCell(c.ID, c.X, c.Y, c.H, c.V, sourceObjID,
                 c.getArcFrom(),
                 c.getArcTo(),
                 c.getArcPos(),
                 state.toString(),
                 c.Scale == null ? "" : c.Scale.toString(),
                 groupID,
                 apcEventId,
                 vnc_url,
                 c.getAnalyticsMode(),
                 c.getStreamNumber(),
                 c.getAudioObjid(),
                 volume,
                 web_url, 
                 refresh, 
                 buf_len, 
                 rtp_over_tcp, 
                 play_timeout, 
                 indication
                 );
    }

    I_ParamData.I_Param mi_param = mi.toParam();
    I_ParamData paramdata = new I_ParamDataImpl();
    // Restore expects the monitor info under "MON" and the tours as children under TOURING, each
    // as the first param of its parsed XML.
    paramdata.addParam(new I_ParamImpl("MON", mi_param.toString()));
    
    I_ParamImpl tourParam = new I_ParamImpl(TOURING);
    synchronized(this) {
      for (String key : this.TourInfo.keySet()) {
        tourParam.addParam((this.TourInfo.get(key)).toParam());
      }
    }
    paramdata.addParam(new I_ParamImpl(TOURING, tourParam.toString()));
    
    I_SDK_impl.get_instance().get_Config_Mgr().save_conf(Daemon.m_sobj, MonitorObjId, paramdata);
  }
  
  /**
   * Restores monitor state assuming it has been set by Monitor.serializeMonitorToCfg
   * If the error occurred, the cells set will not be changed
   * So the existing cell layout will be preserved.
   * @throws SDKException 
   *
   */
  public void restoreMonitorStateFromCfg() throws SDKException {
	HashMap<String, APC> aLookup = new HashMap<String, APC>();
    I_ParamData params;
    synchronized(this) {
      SDKLog.get(LOGGER_ID).info("restoreMonitorStateFromCfg(" + this.MonitorObjId + ") called");
      
      // Check license limit. If the limit reached -> do not restore state
      if (this.IsLicensed == false) {
    	SDKLog.get(LOGGER_ID).error("restoreMonitorStateFromCfg: monitor blocked via license limit");
        return;
      }
      params = I_SDK_impl.get_instance().get_Config_Mgr().read_conf(Daemon.m_sobj, this.MonitorObjId);
      I_ParamData.I_Param mon_p = params.getParam("MON");
      ArrayList<Cell> cs = new ArrayList<Cell>();
      if (null != mon_p && mon_p.getValue().length() != 0) {
        I_ParamData mi_param = new I_ParamDataImpl();
        mi_param.fromXML(mon_p.getValue());  
        SDKLog.get(LOGGER_ID).debug("restoreMonitorStateFromCfg: ParamData of Monitor info to restore " + mi_param);
        mon_p = mi_param.getParam(0);
        SDKLog.get(LOGGER_ID).debug("restoreMonitorStateFromCfg: MON Param to restore " + mon_p);
        MonitorInfoImpl mi = new MonitorInfoImpl(mon_p);
        // Adjust cell geometry - based on current monitor resolution.
        // It is needed since it is possible that monitor is now displayed on overlapped desktop 
        // that has different resolution.
        adjustCellGeometry(mi);
        // now create cell data for restore from imported monitor serialization XML
        for (I_Wall.MonitorInfo.MonCell source : mi.getCells()) {
        	// APC cells are restored with no source, no archive range and an Empty state. The APC
        	// is registered after the lock is released.
        	if (source.groupid > 0) { // Restore APC - assign it to our event processor
                aLookup.put(source.cellid, new APC(source.groupid, this.MonitorObjId, source.cellid));
                source.sourceOBJID = 0; // we treat APC has no source
                source.arc_from = source.arc_pos = source.arc_to = 0;// no archive param
                source.streamState = "Empty";
            }
        	
            String url = "";
            if (source.sourceOBJID > 0) { 
              try {
                url = Daemon.getUrlForObjid(source.sourceOBJID, source.arc_from, source.arc_to, source.arc_pos, source.analytics, source.streamnum, source.audioObjid);
              } catch (Exception e) {
                // On a lookup failure url stays "" and the cell restores as empty.
                source.streamState = "Empty";
                SDKLog.get(LOGGER_ID).error("Failed to resolve url for objid " + source.sourceOBJID + 
                  		"while restoring monitor configuration. Setting state to 'empty'");
              }
            }
            
            // A saved VNC or web URL overrides any URL resolved from the source object.
            if (null != source.vncURL && source.vncURL.length() > 0) {
         	  Daemon.URLParsed parsedURL = Daemon.parseURL(source.vncURL);
         	  if (parsedURL.isValidVNC())
           	    url = parsedURL.url;
         	  else if (parsedURL.isEmptyVNC())
           	    url = "vnc://";
            } else if (null != source.webURL && source.webURL.length() > 0) {
           	  Daemon.URLParsed parsedURL = Daemon.parseURL(source.webURL);
           	  if (parsedURL.isAlertLog()) url = source.webURL;
           	  else if (parsedURL.isValidWeb()) {
           		  // Negative saved refresh values become 0.
           		  int refresh = source.refresh > 0 ? source.refresh : 0;
           		  url = parsedURL.attachParam("refresh", refresh + "");
           	  }
           	  else if (parsedURL.isEmptyWeb())
           	    url = "http://";           	  
            }
            Stream s = new Stream(url, source.streamState);
            s.setArchiveParams(source.arc_from, source.arc_to, source.arc_pos);
            s.Volume = source.volume;
            // Buffer length, RTP transport, timeout and indication come from the daemon-wide
            // settings; the values saved with the cell are not read back here.
            s.BufferLength = Daemon.getBufferLength();
            s.RTPOverTCP = Daemon.getRTPOverTCP();
            s.PlayTimeout = Daemon.getStreamDelay();
            s.Indication = Daemon.getStreamIndication();        
            Cell c = new Cell(new DisplayUnit(this.DisplayID, this.HorizontalRes, this.VerticalRes), source.cellid, source.x, source.y, source.w, source.h, s);
            // A cell saved without a scale is stored with an empty one and keeps none.
            c.Scale = source.scale.length() > 0 ? Cell.TScale.valueOf(source.scale) : null;
            Daemon.getInstance().setCellText(c, source.sourceOBJID, false, this.fontSize);
            cs.add(c);    
        }
        
        // If we have no cell data restored
        // -> create default monitor cell layout - 1 cell
        if (cs.isEmpty()) {
         SDKLog.get(LOGGER_ID).warn("restoreMonitorStateFromCfg: empty cell data in DB - will assign single full-screen cell" );
         Cell c = new Cell(new DisplayUnit(this.DisplayID, this.HorizontalRes, this.VerticalRes), "Cell 0.0", 0, 0, this.HorizontalRes, this.VerticalRes, new Stream("", "Empty"));          

         // Set no stream text
         c.setText("");
         cs.add(c);         
        }
      } 
      else {
        // NO Datafields for MON found -> create default cell (empty stream) 
        SDKLog.get(LOGGER_ID).info("restoreMonitorStateFromCfg: No restore info found in DB. Going to clear monitor layout" );
        Cell c = new Cell(new DisplayUnit(this.DisplayID, this.HorizontalRes, this.VerticalRes), "Cell 0.0", 0, 0, this.HorizontalRes, this.VerticalRes, new Stream("", "Empty"));          
        c.setText("");        
        cs.add(c);
      }
      SDKLog.get(LOGGER_ID).debug("restoreState(): cell count=" + cs.size());
      if (cs.size() > 0) {
       // Restore is queued as two steps. SPLIT carries geometry only, with no stream and a blank
       // header. ASSIGN then carries clones that still hold the streams.
       Cell[] splitTo = cs.toArray(new Cell[cs.size()]);
       Cell[] assignTo = new Cell[cs.size()];
       for (int i = 0; i < splitTo.length; ++i) {
        // The clone must be taken before the split cell's Stream is nulled. Otherwise the assign
        // cell would have no stream.
        assignTo[i] = splitTo[i].clone();  // keep IDs and geometry for assigning
        
        // Set empty text -> for sending it to monitor 
        splitTo[i].Stream = null;   // no assign to split cells
        splitTo[i].appearance.Header.Text = "";
        SDKLog.get(LOGGER_ID).debug("Restoring cell " + assignTo[i].ID + 
          ": " + assignTo[i].Stream.URL + "," + assignTo[i].Stream.State);
       } 

       // offerCmd appends directly, so these two commands bypass the merging in analyzeQueue.
       this.offerCmd("SPLIT", splitTo);
       this.offerCmd("ASSIGN", assignTo);
      }
      else
    	SDKLog.get(LOGGER_ID).info("No cells to restore!");
      
      // All tours are cleared first. Saved tours for APC cells are skipped below.
      this.removeTouring();   
      //Directly set the touring info
      I_ParamData.I_Param touring_p = params.getParam(TOURING);      
      if(null != touring_p ) {
       I_ParamDataImpl tourParam = new I_ParamDataImpl();
       tourParam.fromXML(touring_p.getValue());           
       touring_p = tourParam.getParam(0);
       SDKLog.get(LOGGER_ID).debug("restoreState(): TOURING Param to restore " + touring_p + ", childs=" + (touring_p != null ? touring_p.getChildrenCount() : ""));          
       for (int j=0; null != touring_p && j < touring_p.getChildrenCount(); ++j) {
         I_ParamData.I_Param paramTour = touring_p.getChildParam(j);
         CellTour inf = new CellTour();
         inf.fromParam(paramTour);
         if (null == aLookup.get(inf.cellID))
           this.setTouring(inf);
       }
      }
    } // synchronized block
     // Every APC of this monitor is removed, even when none are restored.
     this.removeAPC();
     if (0 < aLookup.size()) { 
 		APC []apc = new APC[aLookup.size()];
 		apc = aLookup.values().toArray(apc);
 		this.addAPC(apc);
 	 }
  }
  
  /**
   * Rescales saved cell geometry to the current resolution, then snaps neighbouring cells so
   * adjacent edges sit one pixel apart. Nothing changes when the saved and current resolutions
   * match. Example: saved 1920x1080, now 1280x720, zoom 0.667. A cell at x=960 w=960 becomes x=640
   * w=640. Because its right edge touched 1920, w is then set to 1280-640=640.
   */
  public synchronized void adjustCellGeometry(I_Wall.MonitorInfo mi) {
	   I_Wall.MonitorInfo.MonCell[] cells = mi.getCells();
       if (mi.hres != this.HorizontalRes || 
  	     mi.vres != this.VerticalRes) {
        // Adjust cells sizes and positions
        double zoomx = ((double)this.HorizontalRes) / mi.hres;
        double zoomy = ((double)this.VerticalRes)   / mi.vres;
        // Geometry adjustment
        for (I_Wall.MonitorInfo.MonCell m: cells) {
          // Edge contact is tested on the unscaled values. After scaling, such cells are stretched
          // to the screen edge so truncation cannot leave a strip uncovered.
          boolean right =  m.x + m.w == mi.hres ? true : false;
          boolean bottom = m.y + m.h == mi.vres ? true : false;
          m.x = (int)(m.x * zoomx); m.y = (int)(m.y * zoomy);
          m.w = (int)(m.w * zoomx); m.h = (int)(m.h * zoomy);
          if (right)  m.w = this.HorizontalRes - m.x;
          if (bottom) m.h = this.VerticalRes - m.y;
        }
        // Size correction 
        ArrayList<I_Wall.MonitorInfo.MonCell> nL = new ArrayList<I_Wall.MonitorInfo.MonCell>();
        ArrayList<I_Wall.MonitorInfo.MonCell> nR = new ArrayList<I_Wall.MonitorInfo.MonCell>();
        ArrayList<I_Wall.MonitorInfo.MonCell> nT = new ArrayList<I_Wall.MonitorInfo.MonCell>();
        ArrayList<I_Wall.MonitorInfo.MonCell> nB = new ArrayList<I_Wall.MonitorInfo.MonCell>();
        for (I_Wall.MonitorInfo.MonCell m: cells) {
         // A cell n counts as a neighbour of m when the gap between their facing edges is 0 to 2
         // pixels and they overlap along the other axis. Each n lands in at most one of the four
         // lists.
         nL.clear(); nR.clear(); nT.clear(); nB.clear();
         for (I_Wall.MonitorInfo.MonCell n : cells) {
          if (n == m) continue;
          // Here we determinate which n is a neigbour of m
          if (m.x - n.x - n.w >= 0 && 
  			  m.x - n.x - n.w <= 2 &&   // accept 1 pixel diff
  			  ((n.y <= m.y && n.y + n.h > m.y) ||
  			   (n.y >= m.y && m.y + m.h > n.y))) 
  		    nL.add(n);
  	      else if (n.x - m.x - m.w >= 0 && n.x - m.x - m.w <= 2 &&  // accept 1 pixel diff
  			      ((n.y <= m.y && n.y + n.h > m.y) ||
  			       (n.y >= m.y && m.y + m.h > n.y)))
  			nR.add(n);
  		  else if (m.y - n.y - n.h >= 0 && m.y - n.y - n.h <= 2 &&  // accept 1 pixel diff
  				  ((n.x <= m.x && n.x + n.w > m.x) ||
     			   (n.x >= m.x && m.x + m.w > n.x)))
     			nT.add(n);
  	      else if (n.y - m.y - m.h >= 0 && n.y - m.y - m.h <= 2 && // accept 1 pixel diff
  		 		  ((n.x <= m.x && n.x + n.w > m.x) ||
  		 		   (n.x >= m.x && m.x + m.w > n.x)))
  	        nB.add(n);
       } // for neighboring intersections
       // Correct size of neighboring cells to be sized from their actual position to m.x
       for (I_Wall.MonitorInfo.MonCell i : nL) i.w = m.x - i.x - 1;
       // Left and top neighbours are shrunk to end one pixel before m. For right and bottom
       // neighbours m itself shrinks, and the last neighbour in the list wins. Example: m at x=0
       // with a right neighbour at x=640 gets w=639.
       for (I_Wall.MonitorInfo.MonCell i : nR) m.w = i.x - m.x - 1;
       for (I_Wall.MonitorInfo.MonCell i : nT) i.h = m.y - i.y - 1;
       for (I_Wall.MonitorInfo.MonCell i : nB) m.h = i.y - m.y - 1;
      }
     }    
  }

  /**
   * Get the count of currently running streams
   */
  public synchronized int getFeedCount() {
	return this.getFeeds().size();
  }
  
  /**
   * Only cells whose stream is in Play or Pause count as feeds. The order follows the HashMap
   * iteration.
   */
  public synchronized ArrayList<Cell> getFeeds() {
	ArrayList<Cell> list = new ArrayList<Cell>(this.CellMap.size());
	for (Cell c: this.CellMap.values()) {
		if (null == c) continue;
		Stream sc = c.Stream;
		if (null != sc && (sc.State == Stream.TState.Play ||
			sc.State == Stream.TState.Pause)) {
			list.add(c);
		}
	}
	return list;
  }
  
  /**
   * Apply license state to the monitor.
   * @return number of currently allowed streams
   */
  public int applyLicense(boolean AllFeedsLimit, int AllLicensedFeedsLimit) {
	 int allowed = 0;
	 if (this.IsLicensed != AllFeedsLimit) {
	  SDKLog.get("NEXTCAM.VMX.DAEMON").debug("License Limit! Monitor ID=" + this.MonitorObjId);
      // License state changed - we put the appropriate text to the cell
      try {
   	   Cell c = new Cell(new DisplayUnit(this.DisplayID, this.HorizontalRes, this.VerticalRes)
        , "Cell 0.0", 0, 0, this.HorizontalRes, this.VerticalRes);
       c.Stream = new Stream("", Stream.TState.Empty);   
       c.appearance = new Appearance();
       c.appearance.Header = new Appearance.THeader(
        AllFeedsLimit ? "" : "Limited by license", "Center", "Bottom");
       c.appearance.Header.RGB = AllFeedsLimit ? CELL_HEADER_TEXT_COLOR : Color.red;
       c.appearance.Header.FontSize = 40;
       
       // APCs are dropped only when the license turns off.
       if (false == AllFeedsLimit) {
         // Remove APCs when license goes off
  		 this.removeAPC();
  	   }
       // Layout first, then content, for the same single cell.
       this.offerCmd("SPLIT", new Cell[] { c });       
       this.offerCmd("CTRL", new Cell[] { c });
      } catch (Exception exc) {
    	SDKLog.get("NEXTCAM.VMX.DAEMON").error("failed to set text NOT LICENSED on Monitor ID=" + this.MonitorObjId);
      }
	 } else if (this.IsLicensed && this.IsConnected) {
      ArrayList<Cell> feeds = this.getFeeds();
      ArrayList<Cell> remove = new ArrayList<Cell>();
       HashMap<String, APC> aTbl = this.getAPCMap();
       // Example: 5 feeds with a limit of 3 empties the feeds at indexes 4 and 3, and allowed=3.
       // Which cells these are depends on the iteration order of CellMap.
       if (feeds.size() > AllLicensedFeedsLimit) {
        // Here we limit feeds on the monitor
        for (int i = feeds.size() - 1; i >= AllLicensedFeedsLimit; --i) {
          // These are the same Cell objects held in CellMap, so the map already shows them empty
          // before the CTRL command runs.
          Cell c = (Cell)feeds.get(i);
          c.Stream = new Stream("", Stream.TState.Empty);  
          c.appearance = new Appearance();
          c.appearance.Header = new Appearance.THeader("License limit", 25, Color.red);
          remove.add(c);
        }
        allowed = feeds.size() - remove.size();
       } else
        allowed = feeds.size();
        
       for (int i = 0; i < remove.size(); ++i) {
        Cell c = remove.get(i);
        // Remove touring
        if (this.isTouringSet(c.ID)) this.removeTouring(c.ID);
        // Remove APC
        if (true == aTbl.containsKey(c.ID))       	
          this.removeAPC(aTbl.get(c.ID));       	
       }
       // Update licensed feeds on device
       if (remove.size() > 0) {
        Cell [] removeCells = new Cell[remove.size()]; 
        // Sends the emptied cells to the device so the cut feeds stop.
        this.offerCmd("CTRL", remove.toArray(removeCells));
        SDKLog.get("NEXTCAM.VMX.DAEMON").debug("Applying feeds license restriction to " +
            removeCells.length + " for monitor " + this.IPAddr);
       }
     } 
	 // Updated last, so the comparison above sees the previous license state.
	 this.IsLicensed = AllFeedsLimit;
    return allowed;
  }
  
	public void addCommandListener(CommandListener l) {
      this.Supervisor.addListener(l);
	}
	
	public void updateSnapshots(String []cellIDs) {
       this.Supervisor.updateSnapshots(cellIDs);
	}

	public void updateSnapshots() {
       this.updateSnapshots(null);
	}
}
