/*
 * Runs a TCP command server on a loopback address that drives video-wall monitors. Each connection
 * carries one XML request line; a ClientThread dispatches it by its WCMD name to a handler, which
 * builds Cell objects and queues them on the target Monitor as SPLIT, ASSIGN or CTRL commands,
 * then writes one response line. Startup in init follows a set order: open an admin SDK session,
 * fill the static hStreamMap camera cache, load system and wall settings, sync monitors from the
 * database into m_monlist, start the helper threads, and only then bind the listener. The static
 * stream and header settings refreshed by checkSystemSettings shape every cell built afterwards,
 * and changes to them are pushed to the cells of all monitors. getUrlForObjid turns a camera id
 * into a ticketed RTSP URL, and getObjidForUrl maps a played URL back to a camera id for headers,
 * status and reloads.
 */
package com.alvotro.vmuxd;

import com.alvotro.VSDK.I_DB;
import com.alvotro.VSDK.I_ParamData;
import com.alvotro.VSDK.I_ParamDataImpl;
import com.alvotro.VSDK.I_ParamImpl;
import com.alvotro.VSDK.I_SDK_impl;
import com.alvotro.VSDK.I_Session;
import com.alvotro.VSDK.I_SessionManager;
import com.alvotro.VSDK.Log4j_Logger;
import com.alvotro.VSDK.PHP_SDK;
import com.alvotro.VSDK.SDKException;
import com.alvotro.VSDK.SDKLog;
import com.alvotro.VSDK.SDKType.SIDHolder;
import com.alvotro.VSDK.SDKType.SID_Str;
import com.alvotro.ds.Appearance;
import com.alvotro.ds.Cell;
import com.alvotro.ds.DisplayUnit;
import com.alvotro.ds.Stream;
import com.alvotro.vmuxd.alert.AlertLog;
import com.alvotro.vmuxd.apc.APC;
import com.alvotro.vwall.AssignInfo;
import com.alvotro.vwall.I_Wall;
import com.alvotro.vwall.I_Wall.I_Layout;
import com.alvotro.vwall.I_Wall.MonitorInfo;
import com.alvotro.vwall.I_Wall.MonitorInfo.MonCell;
import com.alvotro.vwall.I_Wall.MonitorInfo.e_state;
import com.alvotro.vwall.I_Wall.TourInfo;
import com.alvotro.vwall.I_Wall.WallInfo;
import com.alvotro.vwall.I_WallImpl;
import com.alvotro.vwall.MonitorInfoImpl;
import com.alvotro.vwall.VmuxdProtocolConsts;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as its own thread: run() performs init() and then accepts connections forever, starting one
 * ClientThread per socket. A single instance is created by main and exposed through getInstance.
 */
public class Daemon extends Thread implements Shared_consts  {
  /**
   * Attribute names read from the database rows of a monitor object in scanMonitorObjects: host,
   * port, user name and password for the monitor connection.
   */
  static final String DS_HOST_IP   = "TCP_IP";
  static final String DS_PORT      = "TCP_PORT";
  static final String DS_USER      = "USRNAME";
  static final String DS_PASS      = "PASSWD";
  static final String DS_DISPLAYID = "PORT";

  static final String VNC_EMPTY_HDR_TEXT = "[VNC] (Empty)";
  static final String WEB_EMPTY_HDR_TEXT = "[WWW] (Empty)";

  private static final String P_DAEMON_PORT = "VMUXDAEMON_PORT";
  /**
   * A request longer than 131072 bytes raises an IOException while reading; ClientThread then
   * sends no response and closes the socket. Reads are done in chunks of READ_CHUNK_SIZE bytes.
   */
  private static final int MAX_REQUEST_LENGTH = 131072;
  private static final int READ_CHUNK_SIZE = 4096;

  protected PHP_SDK  m_sdk;
  protected I_SessionManager smgr;
  protected ServerSocket listener;
  /**
   * Monitors keyed by database object id. scanMonitorObjects adds, updates and removes entries;
   * request handlers look monitors up here and skip or reject ids that are absent.
   */
  protected HashMap<Integer,Monitor> m_monlist = new HashMap<Integer, Monitor>();
  private String[] m_cmdArgList;
  private static final String SDK_ADMIN_SESSION_ID = "0000000000";
  private static final java.util.regex.Pattern RTSP_URL_PATTERN = java.util.regex.Pattern.compile("rtsp://(\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}):(\\d*)/.+\\?dev=(\\w+)&.*", java.util.regex.Pattern.CASE_INSENSITIVE);
  private StreamPatrol StreamPatrolThread;
  private ConfigurationManager CfgMgrThread;
  private EventProcessor EvtProcessor;
  private SnapshotManager SnapshotMgr;
  /**
   * Listening port and accept backlog. init overwrites DaemonPort from the daemon properties,
   * which it sets to "10002" just before reading them back.
   */
  private static int DaemonPort = 10002;
  private static int ListenBacklog = 5;

  /**
   * License limits filled by get_licenses: feed count, monitor count, and expiry as epoch
   * milliseconds (0 when unknown, which isLicenseExpired treats as expired).
   */
  private static int m_feed_limit       = 0;
  private static int m_max_monitors     = 0;
  private static long mLicExpTime       = 0;

  /**
   * Shared cache of camera stream locations keyed by camera object id. getUrlForObjid adds entries
   * on a miss, reloadSInfoCache replaces the whole content, and getObjidForUrl and setCellText
   * read it from other threads, hence the concurrent map.
   */
  protected static ConcurrentHashMap<Integer,StreamInfo> hStreamMap = new ConcurrentHashMap<Integer,StreamInfo>();
  /**
   * Admin session opened in init; set_layout uses it in place of a missing client session.
   */
  protected static I_Session m_sobj   = null;

  /**
   * Last rows read by checkSystemSettings as attribute name to value; cleared and refilled on each
   * successful read.
   */
  protected static HashMap<String,String> systemSettings = new HashMap<String,String>();

  /**
   * Selected from the WALL_CELL_HEADERS setting by upper-cased name, so "udid_name" selects
   * UDID_NAME; setCellText builds headers according to it.
   */
  public enum HeaderFormat {
    /** player header format: 'udid' name */
    UDID_NAME,
    /** player header format: udid */
    UDID,
    /** player header format: name */
    NAME,
    /** player header format: no header*/
    EMPTY
  };
  private static final HeaderFormat defHdrFormat = HeaderFormat.UDID_NAME;

  /**
   * Current header format, written by checkSystemSettings and read by setCellText and
   * reloadSInfoCache from other threads, hence volatile.
   */
  private static volatile HeaderFormat hdrFormat = defHdrFormat;

  private static final String defHdrTiming = "None";
  /**
   * Timing text handed to every cell header by setCellText, such as "UTC" or a time zone value
   * with an optional "+" date format.
   */
  private static volatile String hdrTiming = defHdrTiming;


  private static final int defBufferLength = 0;

  /**
   * Current player stream parameters (jitter buffer, RTP over TCP, broken-stream delay and
   * indication). checkSystemSettings replaces them and calls updateStreamParams; new streams built
   * in the handlers copy them.
   */
  private static volatile int sysBufferLength = defBufferLength;
  public static int getBufferLength() {
    return Daemon.sysBufferLength;
  }

  private static final boolean defRTPOverTCP = true;
  private static volatile boolean sysRTPOverTCP = defRTPOverTCP;
  public static boolean getRTPOverTCP() {
    return Daemon.sysRTPOverTCP;
  }

  private static final int defStreamDelay = 0;
  private static volatile int sysStreamDelay = defStreamDelay;
  public static int getStreamDelay() {
    return Daemon.sysStreamDelay;
  }

  private static final boolean defStreamIndication = true;
  private static volatile boolean sysStreamIndication = defStreamIndication;
  public static boolean getStreamIndication() {
    return Daemon.sysStreamIndication;
  }



  /**
   * Selected from VMX_ASPECT_RATIO by upper-cased name. setCellText maps STRETCH and AUTO to fixed
   * strings and CAMERA to the camera's own PIXEL_ASPECT_RATIO value.
   */
  public enum AspectRatio {
    STRETCH,
    AUTO,
    /** Aspect ratio of video file */
    CAMERA
  };
  private static final AspectRatio defAspectRatio = AspectRatio.STRETCH;
  private static volatile AspectRatio sysAspectRatio = defAspectRatio;
  public static AspectRatio getAspectRatio() {
    return Daemon.sysAspectRatio;
  }

  /**
   * Per-wall state kept in wallMap: the wall's header font size and the ids of monitors placed on
   * it, as parsed from the wall's XML_CONF attribute.
   */
  public static class TWall {
    public int Objid;
    public int FontSize = defHdrFontsize;
    public Set<Integer> MonitorObjids = new HashSet<Integer>();
    /**
     * Splits the schema on ';' into rows and each row on ',' and keeps the third field when a row
     * has exactly three fields and it parses to a positive integer. Example:
     * "1,1,101;1,2,0;x;2,1,abc" yields {101}; the zero, the one-field row and the non-numeric id
     * are dropped.
     */
    public static Set<Integer> parseSchema(String schema) {
      Set<Integer> result = new HashSet<Integer>();
      String[] rows = schema.split(";");
      for (String row: rows) {
        if (!row.isEmpty()) {
          String[] cell = row.split(",");
          if (cell.length==3) {
            int monid=0;
            try {
              monid = Integer.parseInt(cell[2]);
            } catch(NumberFormatException ex) {
              continue;
            }
            if (monid>0) {
              result.add(monid);
            }
          }
        }
      }
      return result;
    }

    /**
     * Picks between two wall font sizes for a monitor placed on both walls: the smaller for
     * screens under 1,500,000 pixels, otherwise the larger. Example: 1280x1024 is 1,310,720
     * pixels, so sizes 14 and 18 give 14; 1920x1080 is 2,073,600 pixels and gives 18.
     */
    public static int choosePreferredFontSize(int size1, int size2, Monitor m) {
      int resolution = m.getHorizontalRes() * m.getVerticalRes();
      int res_threshold = 1500000;
      int min=Math.min(size1,size2);
      int max=Math.max(size1,size2);
      if (resolution<res_threshold) {
        return min;
      } else {
        return max;
      }
    }
    public TWall(int wallid, int fontsize) {
      this.Objid = wallid;
      this.FontSize = fontsize;
    }
    public TWall(int wallid, int fontsize, Set<Integer> ids) {
      this(wallid, fontsize);
      this.MonitorObjids = ids;
    }
  }
  /** Data for each wall */
  private HashMap<Integer,TWall> wallMap = new HashMap<Integer,TWall>();

  /**
   * Font size used when a wall's CELL_FONT_SIZE is missing or not numeric.
   */
  public static final int defHdrFontsize = 18;


  /**  Stream source info class */
  public static class StreamInfo {
    /** id of source stream */
    public int ObjectID;
    public String NodeIP;
    /** RTSP port of DRSN where stream source is located */
    public int NodeRTSPPort;
    public String UDID;
    public String CameraName;
    /** Source aspect ratio */
    public String AspectRatio;
    /** From VAE_ACTIVE and VAE_VISUALIZATION attributes of source object */
    public int Analytics;
    /**
     * AspectRatio starts null and Analytics starts at -1 (no analytics); reloadSInfoCache fills
     * both from the camera attributes, while getUrlForObjid leaves them at these values.
     */
    public StreamInfo(int objid, String nodeip, int nodePort, String udid, String cameraName) {
      super();
      this.ObjectID = objid;
      this.NodeIP = nodeip;
      this.NodeRTSPPort =  nodePort;
      this.UDID = udid;
      this.CameraName = cameraName;
      this.AspectRatio = null;
      this.Analytics = -1;
    }

    @Override
    public String toString() {
      return  "rtsp://" + this.NodeIP + ":" + NodeRTSPPort + "/xmedia?dev=" + this.ObjectID;
    }

  }

  /** parsed URL storage. Holds info about source stream/html url */
  public static class URLParsed {
    /** T/F marker: syntax control for original URL */
    public boolean syntaxOk = true;
    /** sheme from URI */
    public String scheme;
    public String userInfo;
    /** original URL */
    public String url;
    /** 'host' part from URL */
    public String host;
    /** 'path' part from URL */
    public String path;
    /** refresh parameter for html page */
    public int refresh = 0;

    private static java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("^(https?|vnc|rtsp)://((.+)@)?([a-zA-Z0-9\\-\\.]+)(:(\\d+))?([/?].*)?$", java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * A URL is valid only when the pattern matched, since host is set only then.
     */
    public boolean isValid() {
      return (this.host!=null);
    }
    public boolean isValidVNC() {
      return isValid() && ( (scheme==null) || scheme.equalsIgnoreCase("vnc"));
    }
    public boolean isEmptyVNC() {
      return this.url.equalsIgnoreCase("vnc://");
    }
    public boolean isValidWeb() {
      return isValid() && ( (scheme == null) || scheme.toLowerCase().startsWith("http") );
    }
    public boolean isEmptyWeb() {
      return this.url.equalsIgnoreCase("http://");
    }
    /**
     * False when the URL did not match the pattern, such as the empty web URL "http://". It accepts
     * either the short form with host alertlog or any URL containing the alert log page path.
     */
    public boolean isAlertLog() {
      return isValid() && (host.equals(AlertLog.ALERTLOG_HOST) || (path.indexOf(AlertLog.ALERTLOG_MASTER_PATH) >= 0));
    }

    /** Attach new parameter to querybase part
     * @param name the name of query parameter
     * @param value the value of query parameter
     * @return URL with given parameter in query part
     */
    public String attachParam(String name, String value) {
      return url + ((url.indexOf("?")>=0)?"&":"?") + name+"="+value;
    }
  }

  /**
   * Trims the input and fills a URLParsed; on no match only url and syntaxOk=false are set,
   * leaving host null so every isValid* check fails. For web URLs a refresh parameter is pulled
   * out of the stored URL.
   */
  public static URLParsed parseURL(final String url) {
    URLParsed result = new URLParsed();
    String U = url.trim();
    result.url = U;
    java.util.regex.Matcher m = URLParsed.pattern.matcher(U);
    if (m.matches()) {
      // group 1 - scheme
      result.scheme = m.group(1);
      result.userInfo = m.group(3);
      // group 4 - host
      result.host = m.group(4);
      // Path is forced to "" when absent so isAlertLog can search it without a null check.
      result.path = m.group(7);
      if (result.path==null) {result.path="";}
    } else {
      result.syntaxOk = false;
      return result;
    }
    if (result.isValidWeb() && !result.isEmptyWeb()) {
      m = java.util.regex.Pattern.compile("(&|\\?)refresh=(\\d+)",java.util.regex.Pattern.CASE_INSENSITIVE).matcher(result.url);
      if (m.find()) {
        result.refresh = Integer.parseInt(m.group(2));
        result.url = m.replaceAll("");
      }
    }
    return result;
  }

  private static Daemon m_instance;


  /**
   * Points log4j at the daemon's own config file unless a log4j.conf property was given,
   * initialises logging, then starts the daemon thread, whose run() does the real initialisation.
   */
  public static void main(String[] args) {
    if (System.getProperty("log4j.conf") == null) {
      System.setProperty("log4j.conf", "logger_vmuxd.conf");
    }
    SDKLog.init(new Log4j_Logger(LOGGER_ID,true));
    m_instance = new Daemon(args);
    m_instance.start();
    SDKLog.get(LOGGER_ID).info("Daemon started");
  }


  public static Daemon getInstance() {return m_instance;}

  private Daemon(String args[]) {
    super("vmuxd");
    m_cmdArgList = args;
  }

  /**
   * Must run before the accept loop: it opens the admin session, warms the camera cache, starts
   * the helper threads and binds the listener. Any SDKException leaves the daemon without a
   * listener, and run() then exits the process with code 255.
   */
  public void init(String[] args) throws SDKException {
      m_sdk = PHP_SDK.get_instance();
      smgr  = m_sdk.get_Session_Mgr();

      Properties daemonProps = new Properties();
      String dbname = "skm_master";
      String svmip  = "127.0.0.1";
      String svmport = "10002";

      daemonProps.setProperty("DB_NAME",dbname);
      daemonProps.setProperty("VMUXDAEMON_IP",svmip);
      daemonProps.setProperty(P_DAEMON_PORT,svmport);

      // The value read back is the one set above, so DaemonPort becomes 10002 unless that default
      // is changed.
      svmport = daemonProps.getProperty(P_DAEMON_PORT);
      try {
          DaemonPort  = Integer.parseInt(svmport);
      } catch (NumberFormatException ex) {
        throw new SDKException("non integer " + P_DAEMON_PORT + " parameter value for port");
      }

        // Opens the admin session that later stands in for requests without a session id in
        // set_layout.
        m_sobj = smgr.openSession(SDK_ADMIN_SESSION_ID, "", "");
        I_DB db=I_SDK_impl.get_instance().get_DB();

        HashMap<String,String> cam_map = new HashMap<String,String>();
        Integer objid;

        // resolve stream URLs of all cameras to fill the stream info cache
        PreparedStatement ps = db.prepareStatement(
          "select obj from _objs where otype='D' and subtype='C' and deleted=0"
         );
        I_ParamData pd = db.executeQuery(ps);
        try {
          ps.close();
        } catch (SQLException ex) {
          SDKLog.get(LOGGER_ID).error("close statement error:"+ex);
        }
        // Resolves every non-deleted camera once so hStreamMap is filled before any monitor is
        // scanned; each call also requests a ticket whose URL is discarded. A non-numeric id skips
        // the row and a failed lookup is only logged.
        for (int i = 0; i < pd.getParamCount(); i++) {
          I_ParamData.I_Param param = pd.getParam(i);
          objid = 0;
          try {
            objid = Integer.parseInt(param.getAttrValue("obj"));
          } catch (NumberFormatException ex) {continue;}
          try {
            getUrlForObjid(objid, 0, 0, 0);
          } catch (Exception ex) {
            SDKLog.get(LOGGER_ID).error("Error resolving URL for camera ObjId="+objid+": "+ex.getMessage());
          }
        }

        // The snapshot manager must exist before scanMonitorObjects, which registers it as command
        // listener on each new monitor.
        SnapshotMgr=new SnapshotManager(this);
        SnapshotMgr.start();

        // Settings are loaded before monitors so wallMap is filled when scanMonitorObjects assigns
        // wall font sizes to new monitors; the header and stream updates done here find no
        // monitors yet.
        checkSystemSettings();
        scanMonitorObjects();

// start thread
        StreamPatrolThread = new StreamPatrol(this);
        // The helper threads start only after m_monlist is filled; each receives this daemon.
        StreamPatrolThread.start();

        CfgMgrThread = new ConfigurationManager(this);
        CfgMgrThread.start();
          
        // A failure to start event processing is logged and startup continues without it.
        EvtProcessor = new EventProcessor(this);
        try {
          EvtProcessor.start();
        } catch (Exception ex) {
          SDKLog.get(LOGGER_ID).error("Failed to start EventProcessorThread ->" + ex.getClass().getName() + ": " + ex.getMessage());
        }




        SDKLog.get(LOGGER_ID).debug("Openinig port " + DaemonPort);
        try {
            // Picks the first loopback interface that has an address and binds there, so the
            // listener accepts only local connections; no loopback address is treated as a fatal
            // init error.
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            // Loop through all network interfaces
            InetAddress local_addr = null;
            while (nets.hasMoreElements()) {
              NetworkInterface ni = nets.nextElement();
              if (!ni.isLoopback()) {continue;}
              Enumeration<InetAddress> ips = ni.getInetAddresses();
              if (ips.hasMoreElements()) {
                //return actual address
                local_addr = ips.nextElement();
                break;
              }
            }
            if (local_addr == null) throw new SDKException("No loopback interfaces available");

            // Binds DaemonPort with a backlog of 5 on the chosen loopback address; an IOException
            // becomes an SDKException that aborts startup.
            listener   = new ServerSocket(DaemonPort, ListenBacklog, local_addr);
        } catch(IOException ioe) {
            SDKLog.get(LOGGER_ID).error(ioe.getMessage());
            throw new SDKException("Could not open listener: " + ioe.getMessage());
        }

  }

  // connection accept loop inside thread
  public void run() {
    // Initialisation runs on this thread, so main returns before it completes; any exception ends
    // the process with code 255.
    try {
      init(m_cmdArgList);
    } catch (Exception ex) {
      SDKLog.get(LOGGER_ID).error("daemon Thread initialization failed: " + ex.getMessage());
      SDKLog.logStackTrace(LOGGER_ID, ex, null);
      System.exit(255);
    }
    SDKLog.get(LOGGER_ID).info("Daemon initialization stage completed");
    Socket sClient;
    int connCnt = 0;
    // Accept loop never exits; an accept failure is logged and the next connection is awaited.
    // Each client is served on its own thread, and connCnt only numbers connections in the log.
    do {
      try {
        sClient = listener.accept();
        SDKLog.get(LOGGER_ID).debug("process external connection #" + connCnt + " from " + sClient.getInetAddress());
        ClientThread tRec = new ClientThread(sClient);
        tRec.start();
        connCnt++;
      } catch (IOException e) {
        SDKLog.get(LOGGER_ID).error("Unable to accept incoming client connection:" + e.getMessage());
      } catch (Exception e) {
        SDKLog.get(LOGGER_ID).error("Unchecked exception while accepting incoming client connection:" + e.getMessage());
      }
    } while (true);
  }

  /** Read monitors configuration from database and sync with monitors in {@link #m_monlist} collection
   *   - newly configured monitors are placed in {@link #m_monlist} collection
   *   - configuration of existing monitors is updated
   *   - deleted monitors are stopped and removed from {@link #m_monlist} collection
   * Monitor STATUS and STAT_ACTIVE_FEEDS attributes are written back to the database.
   *
   * @throws SDKException if any database access problems occured.
   * @see #m_monlist
   */
  public void scanMonitorObjects() throws SDKException {
    // Reads all attribute rows of non-deleted monitor objects, groups them per monitor id, then
    // reconciles m_monlist in two passes and writes STATUS and STAT_ACTIVE_FEEDS back for each
    // monitor still listed.
    I_ParamData pd;
    I_DB db = I_SDK_impl.get_instance().get_DB();
    // first add/modify monitors
    HashMap<Integer, HashMap<String,String>> mhash = new HashMap<Integer,HashMap<String,String>>();
    PreparedStatement ps = db.prepareStatement(
          "select oa.obj,oa.attr,oa.val from _objs o inner join _obj_attr oa on o.obj=oa.obj where o.otype='D' and o.subtype='V' and o.deleted=0"
         );
    pd = db.executeQuery(ps);
    try {
      ps.close();
    } catch (SQLException ex) {
      SDKLog.get(LOGGER_ID).error("close statement error:"+ex);
    }
    // Builds monitor id to attribute map from one row per attribute; a row with a non-numeric id
    // is skipped and a repeated attribute keeps its last value.
    for (int i = 0; i < pd.getParamCount(); i++) {
        I_ParamData.I_Param param = pd.getParam(i);
        Integer monid = 0;
        try {
          monid = Integer.parseInt(param.getAttrValue("obj"));
        } catch (NumberFormatException ex) {continue;}
        if (!mhash.containsKey(monid)) {
          mhash.put(monid,new HashMap<String,String>());
        }
        HashMap<String, String> attrhash = mhash.get(monid);
        attrhash.put(param.getAttrValue("attr"), param.getAttrValue("val"));
    }
    String ip,user,pass,state;
    //old list of monitors is checked in 2 passes:
    // 1) update/create monitor configuration in m_monlist, if monitor still exists in DB.;
    // 2) check for monitors removed from  configuration in DB and and stop removed monitors
    String monName, monDesc;
    // Each monitor is handled inside its own try, so one bad configuration is logged and the
    // others still proceed.
    for (Integer monid : mhash.keySet()) {
      try {
        SDKLog.get(LOGGER_ID).debug("Reading configuration from DB for monitor " + monid);
        HashMap<String, String> h_map = mhash.get(monid);
        if (h_map == null) { continue;}

        ip       = h_map.get(DS_HOST_IP);
        String sport     = h_map.get(DS_PORT);
        // A missing or non-numeric TCP_PORT throws here; the catch below logs it and the monitor
        // is neither added nor updated.
        int port = Integer.parseInt(sport);
        user     = h_map.get(DS_USER);
        pass     = h_map.get(DS_PASS);
        state    = h_map.get("STATE");

        monName  = h_map.get("NAME");
        monDesc  = h_map.get("DESCRIPTION");

        // Monitors without host, user or password are skipped, but an existing entry is still
        // kept, since the removal pass only checks that the id is present in the database rows.
        if ((ip == null) || (user == null) || (pass == null)) {
          continue;
        }
        if ((state == null) || (state.length()==0)) {
          state="on";
        }
        if ((monName == null) || (monName.length()==0)) {
            monName = "";
        }
        if ((monDesc == null) || (monDesc.length()==0)) {
            monDesc = "";
        }

        // STATE is normalised to exactly "on" or "off"; empty and any other value become "on".
        if (!state.equals("on")) {
            if (!state.equals("off")) {
                state = "on";
            }
        }
        // A new monitor takes the font size of the first wall in wallMap whose monitor set holds
        // it, registers the snapshot manager and is started only when its state is "on"; a known
        // monitor just receives updateConf.
        Monitor m =  m_monlist.get(monid);
        if (m_monlist.get(monid) == null) {
          SDKLog.get(LOGGER_ID).info("New monitor was added to the system: ObjID=" + monid);
          m =  new Monitor(monid,ip,port,user,pass, monName, monDesc, state);

          // check wall assignment and font size
          for (TWall w: wallMap.values()) {
            // Walls are visited in map order and the search stops at the first match, so a monitor
            // on two walls gets the size of whichever wall is met first.
            boolean wasFound = false;
            for (Integer mid: w.MonitorObjids) {
              if (mid.intValue() == monid.intValue()) {wasFound=true; break;}
            }
            if (wasFound) {
              m.setFontSize(w.FontSize); break;
            }
          }

          m_monlist.put(monid, m);
          m.addCommandListener(SnapshotMgr);
          if (state.equals("on"))  {
            m.start();
          }
        }
        else {
            m.updateConf(ip, port, user, pass, monName, monDesc, state);
        }
      } catch(Exception e) {
        SDKLog.get(LOGGER_ID).error("Exception in fetchMonitorObjects() ->" + e.getClass().getName() + ". Reason: " + e.getMessage());
          for (StackTraceElement e2: e.getStackTrace())
              SDKLog.get(LOGGER_ID).error("fetchMonitorObjects() exception stack: " + e2.toString());
      }
    }
    // Second pass: monitors whose id no longer appears in the database rows are stopped and
    // removed through the iterator, which keeps the loop valid while deleting.
    for (Iterator<Integer> it = m_monlist.keySet().iterator(); it.hasNext();) {
      Monitor m = m_monlist.get(it.next());
      boolean was_found_in_db = false;
      int mobjid = m.getObjectId();
      //find monitor int m_monlist with obj = mobjid
      Integer monDbId;
      for (Iterator<Integer> it2 = mhash.keySet().iterator(); it2.hasNext();) {
        monDbId = it2.next();
        if (monDbId == mobjid) {
          was_found_in_db = true;
          break;
        }
      }
      if (was_found_in_db == false) {
        SDKLog.get(LOGGER_ID).info("Monitor " + mobjid + " should be removed from configuration");
        m.stop();
        it.remove();
      }
      // Status is "on" when connected, "off" when its run state is off, otherwise "disconnected".
      String mStatStr = "off";
      if (m.isConnected()) {
          mStatStr = "on";
      } else {
          if (m.getRunState().equals("off")) {
              mStatStr = "off";
          } else {
              mStatStr = "disconnected";
          }
      }

      // Tries an update first and inserts the STATUS row only when the update changed no rows; a
      // warning is logged when both report zero rows.
      String update_sql = String.format("update _obj_attr set val='%s' where obj=%d and attr='STATUS'", mStatStr, mobjid);
      String insert_sql = String.format("insert into _obj_attr values (%d,'STATUS','%s')", mobjid, mStatStr);
      if ((I_SDK_impl.get_instance().get_DB().execute(update_sql) == 0) &&
              (I_SDK_impl.get_instance().get_DB().execute(insert_sql) == 0))
      {
          SDKLog.get(LOGGER_ID).warn("Unable to update monitor status");
      }

      // Active feed count is written with an update only, so it takes effect only when a
      // STAT_ACTIVE_FEEDS row already exists.
      int active_feeds = m.getFeedCount();
      String update_sql_stat = "update _obj_attr set val='" + active_feeds + "' where obj=" + mobjid + " and attr='STAT_ACTIVE_FEEDS'";
      I_SDK_impl.get_instance().get_DB().execute(update_sql_stat);
    }
  }

  /** Reload source stream configuration from DB, update player captions (CTRL command), if the camera name was changed.
   *
   * Check for changed cameras(UDID/NAME/AR) and
   * expired(deleted) cameras.
   * Update player headers if one of the previously played cameras is deleted
   * or camera name/UDID was changed.
   * Clears cells and removes tour in cell only if previously shown camera
   * was deleted from configuration.
   * Otherwise recreate tour in cell with remaining cameras .
   *
   * @throws SDKException
   * @see #scanMonitorObjects()
   */
  public void reloadSInfoCache() throws SDKException {

    // Rebuilds hStreamMap from the database and then queues CTRL commands for cells showing
    // cameras that changed or were deleted. Node attributes are read first because each camera row
    // only carries its node id.
    HashMap<Integer,HashMap<String,String>> nodeMap = new HashMap<Integer,HashMap<String,String>>();
    String sql = "select a.obj,a.attr,a.val from _objs o inner join _obj_attr a on o.obj=a.obj "
            + "where o.otype='D' and o.subtype='N' and o.deleted=0"
        ;
    I_ParamData pd = I_SDK_impl.get_instance().get_DB().query(sql);
    // Having no node objects at all is an error, and the cache is left untouched.
    if (pd.getParamCount()<1) {
      throw new SDKException("Error fetching node objects: empty list");
    }
    for (int i=0; i< pd.getParamCount(); i++) {
      I_ParamData.I_Param param = pd.getParam(i);
      int nodeid = Integer.parseInt( param.getAttrValue("obj") );
      String attr= param.getAttrValue("attr");
      HashMap<String,String> attrmap;
      if (nodeMap.containsKey(nodeid)) {
        attrmap = nodeMap.get(nodeid);
      } else {
        attrmap = new HashMap<String,String>();
        nodeMap.put(nodeid, attrmap);
      }
      attrmap.put(attr,param.getAttrValue("val"));
    }

    // The inner joins keep only cameras that have all three attributes PIXEL_ASPECT_RATIO,
    // VAE_ACTIVE and VAE_VISUALIZATION; other cameras drop out of the new cache.
    sql =
      "select o.obj,o.node_id, o.name, o.udid, a.val as ar, aa.val as anl, av.val as av"
     + " from _objs o inner join _obj_attr a on o.obj=a.obj"
     + " inner join _obj_attr aa on o.obj=aa.obj " //Analytics Active
     + " inner join _obj_attr av on o.obj=av.obj " //Analytics visualization
     + " where o.otype='D' and o.subtype='C' and o.deleted=0"
     +" and a.attr='PIXEL_ASPECT_RATIO'"
     +" and aa.attr='VAE_ACTIVE'"
     +" and av.attr='VAE_VISUALIZATION'"
     ;
    pd = I_SDK_impl.get_instance().get_DB().query(sql);
    // With no matching cameras the cache is emptied and the method returns without touching any
    // cell.
    if (pd.getParamCount()<1) {//clear hStreamMap
      if (hStreamMap.size()>0) {
        hStreamMap.clear();
      }
      return;
    }
    HashSet<Integer> ChangedObjIDs = new HashSet<Integer>();
    HashSet<Integer> RemovedObjIDs = new HashSet<Integer>();
    Integer objidi;

    HashMap<Integer,StreamInfo> newMap = new HashMap<Integer,StreamInfo>();

    for (int i = 0; i<pd.getParamCount(); i++) {
      I_ParamData.I_Param param = pd.getParam(i);
      objidi = Integer.parseInt( param.getAttrValue("obj"));
      int camNodeID = Integer.parseInt( param.getAttrValue("node_id") );
      HashMap<String,String> nattrs = nodeMap.get(camNodeID);
      if (nattrs==null) {continue;}
      if (!nattrs.containsKey("IP")) {nattrs.put("IP", "127.0.0.1");}
      if (!nattrs.containsKey("RTSP_PORT")) {nattrs.put("RTSP_PORT", "0");}
      StreamInfo sinf = new StreamInfo(objidi
              , nattrs.get("IP")
              , Integer.parseInt(nattrs.get("RTSP_PORT"))
              , param.getAttrValue("udid")
              , param.getAttrValue("name")
      );
      if (sinf.UDID==null) {sinf.UDID="";}
      if (sinf.CameraName==null) {sinf.CameraName="";}
      sinf.AspectRatio = param.getAttrValue("ar");
      // Camera has analytics feature ?
      String ACTIVE = param.getAttrValue("anl");
      // Analytics: VAE_ACTIVE other than "yes" gives -1; "yes" gives the VAE_VISUALIZATION number,
      // or 0 when that is not numeric.
      if (ACTIVE==null || ACTIVE.isEmpty() || !ACTIVE.equals("yes")) {
        sinf.Analytics = -1;
      } else {
        String VISUALIZATION = param.getAttrValue("av");
        if (VISUALIZATION!=null) {
          int iViz;
          try {
            iViz = Integer.parseInt(VISUALIZATION);
          } catch (NumberFormatException ex) {
            iViz = 0;
          }
          sinf.Analytics = iViz;
        }
      }
      newMap.put(objidi, sinf);
    }
    // check for expired(NOT found in newMap)/changed(UDID or CameraName) cameras
    for (StreamInfo sinf: newMap.values()) {
      if (sinf==null) {continue;}
      // A camera counts as changed when its UDID, name or aspect ratio differs from the cached
      // entry; newly appearing cameras and analytics changes do not count.
      StreamInfo sinfOld = hStreamMap.get(sinf.ObjectID);
      if (sinfOld == null) {continue;} // New camera appeared

      if (sinf.UDID.equals(sinfOld.UDID)
           && sinf.CameraName.equals(sinfOld.CameraName)
           && ((sinf.AspectRatio == null) ? (sinfOld.AspectRatio==null) : sinf.AspectRatio.equals(sinfOld.AspectRatio))
        ) {continue;}
      ChangedObjIDs.add(sinf.ObjectID);
    }
    // Removed ids are those cached before but absent now; they are collected before the cache is
    // replaced.
    for (StreamInfo sinf: hStreamMap.values()) {
      if (!newMap.containsKey(sinf.ObjectID)) {
        RemovedObjIDs.add(sinf.ObjectID);
      }
    }
    // Replaces the cache contents; removed ids can afterwards only be resolved through the
    // RemovedObjIDs set passed to getObjidForUrl.
    hStreamMap.clear();
    hStreamMap.putAll(newMap);

    // Nothing to push when no camera changed or vanished, and name or UDID changes alone do not
    // matter while headers are off.
    if (ChangedObjIDs.isEmpty() && RemovedObjIDs.isEmpty()) { return; }
    if (RemovedObjIDs.isEmpty() && (hdrFormat==HeaderFormat.EMPTY)) { return; }

    //update cameras replacing expired with empty (if needed)
    for (Monitor m: m_monlist.values()) {
      // Each monitor is locked while its cells are read and the CTRL command is queued.
      synchronized (m) {
        int MonID=m.getObjectId();
        HashMap<String,Cell> CM = m.getCells();
        ArrayList<Cell> newCells = new ArrayList<Cell>();
        for (Cell c: CM.values()) {
          if (c.Stream==null) {continue;}
          if (c.Stream.URL.length()==0) {continue;}
          // Cells without a stream, with an empty URL or showing VNC are skipped; web cells
          // resolve to -3 and are passed over further down, as -3 is in neither set.
          if (c.isVNC()) {continue;}
          int objid = 0;
          try {
            // The removed ids are passed in so cells still showing a deleted camera resolve to
            // that id; an unresolved URL is logged and leaves objid 0.
            objid = getObjidForUrl(c.Stream.URL, RemovedObjIDs);
          } catch (SDKException ex) {
            SDKLog.get(LOGGER_ID).error("OBJID not found for URL: "+c.Stream.URL);
          }
          if (objid == 0) {continue;} // OBJID not resolved
          boolean isChanged = false, isRemoved=false, inTour=false;
          if ( ChangedObjIDs.contains(objid)) { isChanged=true;}
          if ( RemovedObjIDs.contains(objid)) { isRemoved=true;}
          CellTour tour = null;
          // A tour on the cell is stripped of deleted cameras and reinstalled only when its source
          // list shrank. A deleted camera in a touring cell does not clear the cell; the tour
          // moves on to its remaining sources.
          if (m.isTouringSet(c.ID)) { // check for expired objid in tour
             tour =  m.getTouring(c.ID);
            if (tour != null) {
              inTour = true;
              TourInfo.TourSrcInfo[] srcs = tour.get_sources();
              ArrayList<TourInfo.TourSrcInfo> filteredSrcs = new ArrayList<TourInfo.TourSrcInfo>();
              for (TourInfo.TourSrcInfo tsi: srcs) {
                if ( !RemovedObjIDs.contains(tsi.srcid) ) {
                  filteredSrcs.add(tsi);
                }
              }
              if (filteredSrcs.size() != srcs.length) { // tour modified
                tour.remove_sources();
                for (TourInfo.TourSrcInfo tsi: filteredSrcs) {
                  tour.set_sourceInfo(tsi.srcid, tsi.option, tsi.presetid);
                }
                SDKLog.get(LOGGER_ID).info("[MONID="+MonID+"] "+" Remove deleted cameras from tour in cell "+c.ID);
                m.setTouring(tour);
              }
              if (isRemoved) { // tour can't be cleared
                continue;
              }
            }
          }
          // nothing to do if neither name nor expired
          if (!isChanged && !isRemoved) {continue;}

          Cell nc;
          // A deleted camera empties the cell: the clone gets a cleared or new empty stream, a
          // blank header and cell scale.
          if (isRemoved) { // clear cell from expired URL
            SDKLog.get(LOGGER_ID).info("[MONID="+MonID+"] "+"Camera OBJID="+objid+" was deleted. Clear cell "+c.ID);
            nc = c.clone();
            if (nc.Stream==null) {
              nc.Stream = new Stream("", Stream.TState.Empty);
            } else {
              nc.Stream.clear();
            }
            nc.setText("");
            nc.Scale = Cell.TScale.Cell;
            newCells.add(nc);
          } else { // isChanged == true
            // A changed camera keeps its stream; only the header and aspect ratio are rebuilt from
            // the new cache entry, and Scale is set to null.
            SDKLog.get(LOGGER_ID).info("[MONID="+MonID+"] "+"Name/UDID/AR of camera OBJID="+objid+" was changed. Update cell "+c.ID);
            StreamInfo sinf = hStreamMap.get(objid);
            if (sinf == null) {continue;}
            nc = c.clone();
            setCellText(nc, objid, inTour, m.getFontSize()); //set new hdr text
            nc.Scale = null;
            newCells.add(nc);
          }
        }
        // CTRL is queued only when at least one cell of this monitor needed a change.
        if (newCells.size()>0) {
          m.offerCmd("CTRL",newCells.toArray(new Cell[newCells.size()]) );
        }
      }
    }
  }

  /** Reload wall configuration options (header font size, monitor set) from DB
   *
   * @return new header font sizes per monitor objid
   * @throws SDKException
   */
  public Map<Integer,Integer> checkWallSettings() throws SDKException {

    //reload WALL objects info
    Map<Integer,Integer> fontsizeMap = new HashMap<Integer,Integer>();
    // Reads every non-deleted wall with its header font size and cell layout, updates wallMap and
    // returns the font size each affected monitor should take; monitors not in the result keep
    // their current size.
    I_ParamData pd = I_SDK_impl.get_instance().get_DB().query(
       "select o.obj,a1.val as fontsize, a2.val as schema from _objs o "
      +"inner join _obj_attr a1 on o.obj=a1.obj "
      +"inner join _obj_attr a2 on o.obj=a2.obj "
      +"where o.otype='D' and o.subtype='W' and o.deleted=0 and a1.attr='CELL_FONT_SIZE' and a2.attr='XML_CONF'"
    );
    Set<Integer> ExistingWalls = new HashSet<Integer>();
    if (pd.getParamCount() >= 1) {
      for (int i = 0; i < pd.getParamCount(); i++) {
        Integer wallid = 0;
        int fontsize=defHdrFontsize;

        I_ParamData.I_Param param = pd.getParam(i);
        try {
          wallid = Integer.parseInt(param.getAttrValue("obj"));
          fontsize = Integer.parseInt(param.getAttrValue("fontsize"));
        } catch (NumberFormatException ex) { SDKLog.get(LOGGER_ID).warn("Number parsing error:"+ex); }
        String schema = param.getAttrValue("schema");

        // Rows whose id does not parse keep wallid 0 and are ignored; a bad font size is logged
        // and replaced by the default 18.
        if (wallid > 0) {
          ExistingWalls.add(wallid);
          Set<Integer> MonitorObjids = TWall.parseSchema(schema);
          // create new TWall or update it when:
          // 1. fontsize changed
          // 2. monitor ids set changed
          if (!wallMap.containsKey(wallid)) {
            // A newly seen wall gives its font size to every listed monitor present in m_monlist,
            // even when that size equals the monitor's current one; a monitor on two walls gets
            // the choosePreferredFontSize result.
            TWall nw = new TWall(wallid, fontsize, MonitorObjids);
            wallMap.put(wallid,nw);
            for (Integer mid: MonitorObjids) {
              Monitor m = this.m_monlist.get(mid);
              if (m==null) {
                continue;
              }
              if (fontsizeMap.containsKey(mid)) {
                int oldFontSize = fontsizeMap.get(mid);
                fontsizeMap.put(mid,
                  TWall.choosePreferredFontSize(oldFontSize,fontsize,m)
                );
              } else {
                fontsizeMap.put(mid,fontsize);
              }
            }
            continue;
          }
          // For a known wall, a monitor gets an entry only when its current size differs from the
          // wall's and either the wall's size changed or the monitor was just added to the wall.
          TWall wall = wallMap.get(wallid);
          for (Integer mid: MonitorObjids) {
            Monitor m = this.m_monlist.get(mid);
            if (m==null) {
              continue;
            }
            // Example: wall size changes from 18 to 22 for monitor 7 at 18: 22 differs from 18 and
            // the wall size changed, so 7 maps to 22; a monitor already at 22 is skipped.
            if (fontsize == m.getFontSize()) {continue;}
            if ( (wall.FontSize != fontsize) || (!wall.MonitorObjids.contains(mid))) {
              if (fontsizeMap.containsKey(mid)) {
                int oldFontSize = fontsizeMap.get(mid);
                fontsizeMap.put(mid, TWall.choosePreferredFontSize(oldFontSize,fontsize,m) );
              } else {
                fontsizeMap.put(mid,fontsize);
              }
            }
          }
          //update wall info
          wall.FontSize = fontsize;
          wall.MonitorObjids = MonitorObjids;
        } //END wall loop
      }
    } else {
      // No wall rows at all empties wallMap; otherwise walls missing from this read are removed by
      // the loop below.
      wallMap.clear();
    }
    for (Iterator<Integer> it = wallMap.keySet().iterator(); it.hasNext();) {
      Integer wobjid = it.next();
      if (!ExistingWalls.contains(wobjid)) {it.remove();}
    }
    return fontsizeMap;
  }

  /**
   * Loads the system settings, derives each player and header parameter with a fallback default,
   * and pushes differences to all monitors. An empty result returns at once, leaving settings,
   * walls and cells unchanged.
   */
  public void checkSystemSettings() throws SDKException {
    I_DB db = I_SDK_impl.get_instance().get_DB();
    final String SQLGetSystemSettings =
       "select attr,val from _obj_attr where obj=53";
    // The query reads every attribute of the single fixed object id in the SQL.
    I_ParamData param_set = db.query(SQLGetSystemSettings);
    if (param_set.getParamCount() < 1) {return;}
    systemSettings.clear();
    for (int i=0; i<param_set.getParamCount(); i++) {
        I_ParamData.I_Param param = param_set.getParam(i);
        String attr = param.getAttrValue("attr");
        String val  = param.getAttrValue("val");
        systemSettings.put(attr, val);
    }

    final String ATTR_WALL_CELL_HEADERS     = "WALL_CELL_HEADERS";
    final String ATTR_WALL_CELL_TIMING      = "WALL_CELL_TIMING";
    final String ATTR_TIME_ZONE             = "TIME_ZONE";
    final String ATTR_VMX_JITTER_BUFFER_LENGTH     = "VMX_JITTER_BUFFER_LENGTH";
    final String ATTR_VMX_RTP_OVER_TCP      = "VMX_RTP_OVER_TCP";
    final String ATTR_VMX_ASPECT_RATIO      = "VMX_ASPECT_RATIO";
    final String ATTR_NLS_LONG_DATE_FORMAT  = "NLS_LONG_DATE_FORMAT";
    final String ATTR_PLAYER_BROKEN_STREAM_INDICATION      = "PLAYER_BROKEN_STREAM_INDICATION";
    final String ATTR_PLAYER_BROKEN_STREAM_INDICATION_DELAY= "PLAYER_BROKEN_STREAM_INDICATION_DELAY";
    String attrVal,attrVal1;
    // check cell header format
    HeaderFormat chkHdrFormat;
    // An empty, missing or unknown header format falls back to UDID_NAME.
    attrVal = systemSettings.get(ATTR_WALL_CELL_HEADERS);
    if (attrVal==null || attrVal.length()==0) {
      chkHdrFormat = defHdrFormat;
    } else {
      try {
        chkHdrFormat = HeaderFormat.valueOf(attrVal.toUpperCase());
      } catch (IllegalArgumentException ex) {
        chkHdrFormat = defHdrFormat;
      }
    }
    String chkHdrTiming=defHdrTiming;
    attrVal = systemSettings.get(ATTR_WALL_CELL_TIMING);
    if (attrVal==null || attrVal.length()==0) {
      chkHdrTiming= defHdrTiming;
    } else {
      // "Local" uses the TIME_ZONE value (None without one) and "UTC" the literal UTC; the "+Date"
      // variants append '+' and the long date format. Example: "UTC+Date" with format DD.MM.YYYY
      // gives "UTC+DD.MM.YYYY". Any other value is passed on unchanged.
      if (attrVal.startsWith("Local")) {
        //get time zone
        chkHdrTiming = systemSettings.getOrDefault(ATTR_TIME_ZONE, defHdrTiming);
        if (attrVal.equals("Local+Date")) {
          //get data format
          attrVal1=systemSettings.get(ATTR_NLS_LONG_DATE_FORMAT);
          chkHdrTiming += "+"+attrVal1;
        }
      } else if (attrVal.startsWith("UTC")) {
        chkHdrTiming = "UTC";
        if (attrVal.equals("UTC+Date")) {
          //get data format
          attrVal1=systemSettings.get(ATTR_NLS_LONG_DATE_FORMAT);
          chkHdrTiming += "+"+attrVal1;
        }
      } else {
        chkHdrTiming=attrVal;
      }
    }

    // Aspect ratio name is matched after upper-casing; empty or unknown values fall back to
    // STRETCH.
    AspectRatio chkAspectRatio;
    String ar = systemSettings.get(ATTR_VMX_ASPECT_RATIO);
    if (ar==null || ar.isEmpty()) {
      chkAspectRatio=defAspectRatio;
    } else {
      try {
        chkAspectRatio = AspectRatio.valueOf(ar.toUpperCase());
      } catch (IllegalArgumentException ex) {
        chkAspectRatio=defAspectRatio;
      }
    }

    // check buffer length
    int chkBufferLength;
    // Buffer length and broken-stream delay accept integers, with 0 for missing or non-numeric
    // values; the two flags accept on/off and yes/no ignoring case, with true otherwise.
    attrVal = systemSettings.get(ATTR_VMX_JITTER_BUFFER_LENGTH);
    if (attrVal == null || attrVal.length()==0) {
      chkBufferLength=Daemon.defBufferLength;
    } else {
      try {
        chkBufferLength  = Integer.parseInt(attrVal);
      } catch (NumberFormatException ex) {
        chkBufferLength  = Daemon.defBufferLength;
      }
    }
    // check RTPOverTCP
    boolean chkRTPOverTCP;
    attrVal = systemSettings.get(ATTR_VMX_RTP_OVER_TCP);
    if (attrVal==null || attrVal.length()==0) {
      chkRTPOverTCP  = Daemon.defRTPOverTCP;
    } else {
      if (attrVal.equalsIgnoreCase("on")) {
        chkRTPOverTCP=true;
      } else if (attrVal.equalsIgnoreCase("off")) {
        chkRTPOverTCP=false;
      } else {
        chkRTPOverTCP  = Daemon.defRTPOverTCP;
      }
    }
    // check broken stream indication delay
    int chkStreamDelay;
    attrVal = systemSettings.get(ATTR_PLAYER_BROKEN_STREAM_INDICATION_DELAY);
    if (attrVal==null || attrVal.length()==0) {
      chkStreamDelay = Daemon.defStreamDelay;
    } else {
      try {
        chkStreamDelay  = Integer.parseInt(attrVal);
      } catch (NumberFormatException ex) {
        chkStreamDelay = Daemon.defStreamDelay;
      }
    }
    // check broken stream indication
    boolean chkStreamIndication;
    attrVal = systemSettings.get(ATTR_PLAYER_BROKEN_STREAM_INDICATION);
    if (attrVal==null || attrVal.length()==0) {
      chkStreamIndication  = Daemon.defStreamIndication;
    } else {
      if (attrVal.equalsIgnoreCase("yes")) {
        chkStreamIndication=true;
      } else if (attrVal.equalsIgnoreCase("no")) {
        chkStreamIndication=false;
      } else {
        chkStreamIndication  = Daemon.defStreamIndication;
      }
    }
    // Wall settings are reloaded on every call here, even when no system setting changed, and
    // updates wallMap as a side effect.
    Map<Integer,Integer> fontsizeMap = checkWallSettings();
    // check for any difference from system settings
    if ( (chkBufferLength!=sysBufferLength)
       || (chkRTPOverTCP!=sysRTPOverTCP)
       || (chkStreamDelay!=sysStreamDelay)
       || (chkStreamIndication!=sysStreamIndication)
      )
    {
      SDKLog.get(LOGGER_ID).info("System stream parameters changed");
      if (chkBufferLength!=sysBufferLength) {
        SDKLog.get(LOGGER_ID).info("New jitter buffer length: "+chkBufferLength);
      }
      if (chkRTPOverTCP!=sysRTPOverTCP) {
        SDKLog.get(LOGGER_ID).info("New RTPOverTCP: "+chkRTPOverTCP);
      }
      if (chkStreamDelay!=sysStreamDelay) {
        SDKLog.get(LOGGER_ID).info("New stream delay: "+chkStreamDelay);
      }
      if (chkStreamIndication!=sysStreamIndication) {
        SDKLog.get(LOGGER_ID).info("New stream indication: "+chkStreamIndication);
      }
      // The new values are stored before updateStreamParams runs, so streams built concurrently by
      // request handlers already see them.
      sysBufferLength  = chkBufferLength;
      sysRTPOverTCP    = chkRTPOverTCP;
      sysStreamDelay   = chkStreamDelay;
      sysStreamIndication = chkStreamIndication;
      updateStreamParams(sysBufferLength,sysRTPOverTCP,sysStreamDelay,sysStreamIndication);
    }

    // Header timing is compared ignoring case; a non-empty fontsizeMap, meaning some wall's size
    // changed or a new wall appeared, also triggers a header rebuild for all monitors.
    if (       (chkHdrFormat!=hdrFormat)             // different cell header format
            || (!chkHdrTiming.equalsIgnoreCase(hdrTiming)) // different timing format for wall cells
            || (chkAspectRatio != sysAspectRatio)
            || (fontsizeMap.size()>0)       // some WALL fontsize changed || new WALL found
      )
    {
      SDKLog.get(LOGGER_ID).info("Wall cell display format changed");
      if (chkHdrFormat!=hdrFormat) {
        SDKLog.get(LOGGER_ID).info("New headers format: "+chkHdrFormat);
      }
      if (!chkHdrTiming.equalsIgnoreCase(hdrTiming)) {
        SDKLog.get(LOGGER_ID).info("New headers timing: "+chkHdrTiming);
      }

      if (fontsizeMap.size()>0) {
        SDKLog.get(LOGGER_ID).info("Header font size changed:");
        for (Integer ix: fontsizeMap.keySet()) {
          SDKLog.get(LOGGER_ID).info("["+ix+"] => "+fontsizeMap.get(ix));
        }
      }
      if (chkAspectRatio != sysAspectRatio) {
        SDKLog.get(LOGGER_ID).info("New pixel aspect ratio: "+chkAspectRatio);
      }

      hdrFormat = chkHdrFormat;
      hdrTiming = chkHdrTiming;
      sysAspectRatio = chkAspectRatio;
      updateCellHeaders(fontsizeMap);
    }
  }

  /** Update streaming parameters for all cells
   * using new player settings.
   */
  public void updateStreamParams(int len,boolean isRTPOverTCP,int streamTimeout,boolean streamIndication) {
    // For every video cell of every monitor, rebuilds the stream URL with a fresh ticket and the
    // new player parameters, then queues one ASSIGN per monitor.
    for (Monitor m: m_monlist.values()) {
      synchronized (m) {
        ArrayList<Cell> newCells = new ArrayList<Cell>();
        HashMap<String,Cell> CM = m.getCells();
        int MonID=m.getObjectId();
        for (Cell c: CM.values()) {
          // Only video cells are touched; VNC, web and empty cells keep their streams.
          if (!c.isVideo()) {continue;}
          Cell nc = c.clone();
          nc.Scale = null;
          nc.Stream.BufferLength = len;
          nc.Stream.RTPOverTCP = isRTPOverTCP;
          nc.Stream.PlayTimeout = streamTimeout;
          nc.Stream.Indication = streamIndication;
          String newURL="";
          int objid=0;
          try {
            // The camera id is recovered from the current URL and the URL rebuilt with the cell's
            // archive range, analytics, stream number and audio source; a failure skips that cell
            // and is logged.
            objid = getObjidForUrl(c.Stream.URL);
            newURL = getUrlForObjid(objid
                    , c.Stream.From
                    , c.Stream.To
                    , c.Stream.Position
                    , c.getAnalyticsMode(), c.getStreamNumber(), c.getAudioObjid()
                  );
          } catch (Exception ex) {
            SDKLog.get(LOGGER_ID).error("Unable to resolve Stream URL for cell : "+c.Display.ID+"->"+c.ID+" : "+ex.getMessage());
            continue;
          }
          if (newURL.isEmpty()) {continue;}

          nc.Stream.URL = newURL;
          newCells.add(nc);
        }
        // ASSIGN is queued even when no cell of the monitor was rebuilt, with an empty array.
        m.offerCmd("ASSIGN",newCells.toArray(new Cell[newCells.size()]));
      }
    }
  }

  /** Reallocate cell headers for all cells
   *
   */
  public void updateCellHeaders(Map<Integer,Integer> newWallFontSizes) {
    // Rebuilds the header of every cell of every monitor and queues a CTRL per monitor; monitors
    // named in the map first receive their new font size.
    for (Monitor m: m_monlist.values()) {
      synchronized (m) {
        ArrayList<Cell> newCells = new ArrayList<Cell>();
        HashMap<String,Cell> CM = m.getCells();
        int MonID=m.getObjectId();
        if (newWallFontSizes.containsKey(MonID)) {
          m.setFontSize( newWallFontSizes.get(MonID) );
        }
        for (Cell c: CM.values()) {
          Cell nc = c.clone();
          // Passing 0 makes setCellText resolve the camera from the cell's URL; the touring flag
          // adds the "T:" prefix.
          setCellText(nc, 0, m.isTouringSet(nc.ID), m.getFontSize());
          nc.Scale = Cell.TScale.Cell;
          // The CTRL copy carries only a stream state: empty cells report Empty, others keep their
          // current state, and the URL is left null.
          Stream.TState newState = (nc.empty() ? Stream.TState.Empty : nc.Stream.State);
          nc.Stream = new Stream(null, newState);
          newCells.add(nc);
        }
        m.offerCmd("CTRL",newCells.toArray(new Cell[newCells.size()]) );
      }
    }
  }

  /** Set header text and aspect ratio for one cell of monitor
   *
   * @param nc      cell to update
   * @param camObjid source Camera objid or zero to autoresolve
   * @param showTOUR set fixed prefix if cell is touring
   * @param fontSize headers' font size
   * @see #updateCellHeaders(java.util.Map)
   * @see #reloadSInfoCache()
   */
  public void setCellText(Cell nc, int camObjid, boolean showTOUR, int fontSize) {
    // Builds the header text from the current header format and the cached camera info, overrides
    // it for VNC, web and touring cells, sets the cell's aspect ratio, and applies the text with
    // the global timing and the given font size.
    String hdr="";
    StreamInfo sinf=null;
    boolean isVideo = nc.isVideo();
    if ( (hdrFormat!=HeaderFormat.EMPTY)
            && isVideo
       )
    {
      // A camera id of 0 or below is resolved from the stream URL; a failure leaves 0, for which
      // getStreamInfo returns null and the header stays empty.
      if (camObjid<=0) {
        try {
          camObjid = getObjidForUrl(nc.Stream.URL);
        } catch (Exception ex) {
          camObjid=0;
        }
      }
      sinf = getStreamInfo(camObjid);
    }
    switch(hdrFormat) {
      case EMPTY:
        hdr="";
        break;
      case NAME:
        if ( isVideo && (sinf!=null)) {
          hdr = (sinf.CameraName != null && !sinf.CameraName.isEmpty())
                  ? sinf.CameraName :
                  Integer.toString(camObjid);
        }
        break;
      case UDID:
        if ( isVideo && (sinf!=null) ) {
          hdr = (sinf.UDID != null && !sinf.UDID.isEmpty()) ? sinf.UDID
                  : "#" + Integer.toString(camObjid);
        }
        break;
      // Example for UDID_NAME: UDID "C01" and name "Door" give "[C01] Door"; with an empty UDID
      // and camera 42 the result is "#42 Door".
      case UDID_NAME:
        if ( isVideo  && (sinf!=null) ) {
          String uid = (sinf.UDID != null && !sinf.UDID.isEmpty()) ? "["+sinf.UDID+"]"
                  : "#" + Integer.toString(camObjid);
          hdr = uid + " " + sinf.CameraName;
        }
        break;
    }
    if ( hdrFormat != HeaderFormat.EMPTY ) {
      // An empty cell or unknown camera clears the header before the VNC, web and tour rules are
      // applied.
      if (nc.empty() || sinf == null) { hdr=""; }
      // VNC cells show "[VNC] " plus the host, web cells show "Alert Log" or scheme plus host, and
      // bare empty URLs get the fixed empty texts; a URL matching none of these keeps the cleared
      // header.
      if (nc.isVNC()) {
        URLParsed urlp = parseURL(nc.Stream.URL);
        if (urlp.isValidVNC()) {
          hdr="[VNC] "+ urlp.host;
        } else if (urlp.isEmptyVNC()) {
          hdr = VNC_EMPTY_HDR_TEXT;
        }
      } else if (nc.isWeb()) {
        URLParsed urlp = parseURL(nc.Stream.URL);
        if (urlp.isAlertLog()) {
          hdr = "Alert Log";
        } else if (urlp.isValidWeb()) {
          hdr = urlp.scheme + "://" + urlp.host;
        } else if (urlp.isEmptyWeb()) {
          hdr = WEB_EMPTY_HDR_TEXT;
        }
      } else if (showTOUR) {
        // Touring video cells get a "T: " prefix, e.g. "T: [C01] Door", or "T: (empty)" when no
        // header was built.
        hdr = "T: " + (hdr.length()>0 ? hdr : "(empty)");
      }
    }
    // CAMERA copies the camera's PIXEL_ASPECT_RATIO and leaves the previous value when the camera
    // is unknown; non-video cells get null.
    if (isVideo) {
      switch(sysAspectRatio) {
        case STRETCH:
            nc.AspectRatio = "stretch";
            break;
        case AUTO:
            nc.AspectRatio = "auto";
            break;
        case CAMERA:
            if (sinf != null) {
              nc.AspectRatio = sinf.AspectRatio;
            }
            break;
      }
    } else {
      nc.AspectRatio = null;
    }
    nc.setText(hdr, hdrTiming, fontSize);
  }
  //----------------------------------------------------------------------
  private synchronized int getMonState(Monitor m) {
      // Synchronized on the daemon instance, not on the monitor, so it does not wait for threads
      // holding a monitor's lock.
      return m.getState();
  }


  /**
   * Unlike direct m_monlist lookups in the handlers, an unknown id raises an SDKException here.
   */
  public Monitor getMonitor(int id) throws SDKException {
    if (m_monlist.containsKey(id)) {
      return  m_monlist.get(id);
    } else {
      throw new SDKException("Monitor "+id+" not found in global hash!");
    }
  }

   public EventProcessor getEventProcessor() {
            return EvtProcessor;
   }
   /**
    * returns camera objid by URL: -1 for empty URL, -2 for VNC URL, -3 for web URL
    * @throws SDKException if RTSP URL is invalid or OBJID not resolved
    */
  static Integer getObjidForUrl(final String url, HashSet<Integer> exceptOBJIDs) throws SDKException {
    // Empty, VNC and web URLs return the codes -1, -2 and -3 without a lookup, so callers treat
    // any non-zero result as resolved.
    if (url == null || url.length() == 0) {return -1;}
    if (url.toLowerCase().startsWith("vnc://")) {return -2;}
    if (url.toLowerCase().startsWith("http")) {return -3;}
    // try resolve via regexp scan
    final String U = url.replaceAll("&amp;","&");
    java.util.regex.Matcher m =  RTSP_URL_PATTERN.matcher(U);
    if (m.matches()) {
        String ip = m.group(1);
        int rtspPort = Integer.parseInt( m.group(2) );
        int objid = Integer.parseInt( m.group(3) );
        // A cache entry matches only when node IP, RTSP port and device id all agree with the URL.
        for (Integer oid: hStreamMap.keySet()) {
          StreamInfo sinfo = hStreamMap.get(oid);
          if (    sinfo.NodeIP.equals(ip)
               && (sinfo.NodeRTSPPort == rtspPort)
               && (sinfo.ObjectID == objid)
             )
          {
            return oid;
          }
        }
        // Lets reloadSInfoCache resolve URLs of cameras it has just removed from the cache.
        if (exceptOBJIDs != null) {
            for (Integer oid: exceptOBJIDs) {
                if (oid.intValue() == objid) {
                    return oid;
                }
            }
        }
    }

    SDKLog.get(LOGGER_ID).error("getObjidForUrl: OBJID not found!");
    throw new SDKException("cannot resolve OBJID for URL="+U);
  }

  /**
   * Same lookup without extra ids; throws for any RTSP URL whose camera is not cached.
   */
  static Integer getObjidForUrl(final String url) throws SDKException {
      return getObjidForUrl(url, null);
  }

  /** builds valid stream URL for Camera Object in database
   *
   * @param objid - Camera Object ID
   * @param from - start of VOD time range
   * @param to -  end of VOD time range
   * @param position - initial position in VOD time range
   * @param analytics - analytics mode or -1 for none
   * @param streamnum - stream number or negative for default
   * @param audioObjid - audio source objid or zero for none
   * @return stream URL with authorization ticket, empty for non-positive objid
   * @throws SDKException if node attributes can't be resolved
   */
  static String getUrlForObjid(int objid, long from, long to, long position, int analytics, int streamnum, int audioObjid) throws SDKException,
      SDKException.NoValueException
  {
    // A camera id of 0 or below returns "" without a ticket; the cache supplies the base URL when
    // present.
    String url = "",suffix = "";
    if (objid<=0) {return url;}
    if (hStreamMap.containsKey(objid)) {
      StreamInfo sinf = hStreamMap.get(objid);
      url = sinf.toString();
    }
    // On a cache miss the node IP and RTSP_PORT and the camera's NAME are read in one query; fewer
    // than three rows or an empty IP or port is an error, otherwise the new entry is cached for
    // later calls.
    if (url.length() == 0) {
      String sql = "select a.attr,a.val,o1.udid from _obj_attr a, _objs o1, _objs o2"
       +"    where o1.obj=" + objid
       +" and o1.node_id=o2.obj"
       +" and ((a.obj=o2.obj and a.attr in ('IP','RTSP_PORT')) "
       +"OR (a.obj=o1.obj and a.attr='NAME') )"
      ;
      I_ParamData pd = I_SDK_impl.get_instance().get_DB().query(sql);
      if (pd.getParamCount()<3) {
        throw new SDKException("cannot resolve stream URL: cant get attributes for node. Device ObjID="+objid);
      }
      String ip = "",port = "",UDID="",CamName="";
      for (int k = 0; k < pd.getParamCount(); k++) {
        I_ParamData.I_Param param = pd.getParam(k);
        String attr = param.getAttrValue("attr");
        if (attr.equalsIgnoreCase("IP")) ip = param.getAttrValue("val");
        else
        if (attr.equalsIgnoreCase("RTSP_PORT")) port = param.getAttrValue("val");
        else
        if (attr.equalsIgnoreCase("NAME")) {CamName=param.getAttrValue("val");UDID=param.getAttrValue("udid");}
      }
      if (ip.length() == 0 || port.length() == 0) {
        throw new SDKException("cannot resolve archive URL: got empty values for node IP & PORT. device ObjID=" + objid);
      }
      if (UDID==null) {UDID="";}
      if (CamName==null) {CamName="";}
      StreamInfo sinf = new StreamInfo(objid,ip,Integer.parseInt(port), UDID, CamName);
      hStreamMap.put(objid, sinf);
      url = sinf.toString();
    }
    //attach archive options
    if ((from > 0)||(to > 0)) {
      // Archive range is added when either bound is positive; analytics, stream number and audio
      // follow when set.
      suffix = "&start=" + from +"&end=" + to;
    }
    if (analytics!=-1) {
       suffix += "&analytics="+analytics;
    }
    if (streamnum>=0) {
      suffix += "&streamnum="+streamnum;
    }
    // Example: camera 42, from 100, to 200, analytics -1, streamnum 1, audio 7 gives base +
    // "&start=100&end=200&streamnum=1&audio=a7" before the ticket.
    if (audioObjid>0) {
      suffix += "&audio=a"+audioObjid;
    }
    url += suffix;
    // The ticket is requested for the complete URL including options; a failure is logged and "0"
    // is used, so a URL is still returned.
    String ticket = "0";
    try {
        ticket = get_ticket(url, objid);
    } catch (Exception e) {
        SDKLog.get(LOGGER_ID).error("Failed to obtain ticket for " + objid + ": " + e.getMessage());
    }
    // The ticket is appended last, so the URL already holds a '?' and getObjidForUrl's pattern
    // finds a '&' after the device id.
    return url + "&authorizationid=" + ticket;
  }
  /**
   * Live-stream form without analytics, stream number or audio.
   */
  static String getUrlForObjid(int objid, long from, long to, long position) throws SDKException,
      SDKException.NoValueException
  {
    return getUrlForObjid(objid,from,to,position,-1,-1,0);
  }

  static String getUrlForObjid(int objid) throws SDKException,
      SDKException.NoValueException
  {
    return getUrlForObjid(objid, 0, 0, 0, -1, -1, 0);
  }

  /** returns the Stream info from global hash
   *
   * @param objid - Camera ObjectID
   * @return requested StreamInfo or null when cant resolve by objid
   */
  static StreamInfo getStreamInfo(int objid) {
    StreamInfo sinf = null;
    // Returns null for ids of 0 or below and for ids not in the cache; no database lookup is made.
    if (objid<=0) {return sinf;}
    if (hStreamMap.containsKey(objid)) {
      sinf = hStreamMap.get(objid);
    }
    return sinf;
  }



  /**
   * Requests an authorization ticket for a resource over a fresh socket to the fixed host name and
   * port, with 2-second connect and read timeouts; the socket is closed in all cases.
   */
  static String get_ticket(String resource, int objid) throws SDKException {
    String ticket = "";
    String ip = "192.168.0.1";

    // Character 0x1a marks the end of the request.
    final String terminator = String.valueOf((char) 0x1a);

    Socket sock = null;
    try {
        final String sreq =
                "<TICKETREQ><RESOURCE"
                + " XLINK=\"" + resource + "\"/>"
                + "<PRINCIPAL IP=\"" + ip + "\"/></TICKETREQ>"
            +terminator;
        sock = new Socket();
        sock.setSoTimeout(1000*2);//sec
        sock.connect(new InetSocketAddress("s_master", 10001), 1000*2); //sec
        Scanner in = new Scanner(sock.getInputStream());
        PrintWriter out = new PrintWriter(sock.getOutputStream());
        // The request is one XML element followed by the terminator character and no line break.
        // The reply is read as a single line, and the 2-second connect and read timeouts set above
        // bound the wait.
        out.print(sreq); // print as is not println;
        out.flush();

        String sb = in.nextLine();
        // A reply containing "ERROR" after its first character is reported as a server error.
        if (sb.indexOf("ERROR")>0) {
          throw new SDKException("get_ticket failed. Server reported an error: "+sb);
        }
        int i1 = sb.indexOf("TICKET=\"");
        int i2 = sb.indexOf("/>");
        if ((i1<=0)||(i2<=0)) {
          throw new SDKException("get_ticket failed (no ticket in response): "+sb);
        }
        // Takes the text between TICKET=" and the character before "/>". Example: a reply ending
        // in TICKET="abc"/> yields "abc".
        return sb.substring(i1+8,i2-1);
    } catch(IOException e) {
      throw new SDKException("unable to obtain ticket: "+e.getMessage());
    } finally {
      if (sock!=null) { try {sock.close();} catch (Exception e) {SDKLog.get(LOGGER_ID).error("error closing socket: "+e);} }
    }
  }


  /**
   * Serves one request per connection: read one line, parse it as XML, dispatch, write one
   * response line, close the socket.
   */
  class ClientThread extends Thread implements VmuxdProtocolConsts {
    protected Socket sClient;
    protected DataInputStream disIn;
    protected PrintStream psOut;


    /**
     * If the streams cannot be created the socket is closed here, and run() then fails on the null
     * stream.
     */
    public ClientThread(Socket _client) {
      super("ClientThread ["+ (_client.isConnected() ? _client.getInetAddress()+":"+_client.getPort() : "notconnected") + "]");
      try {
        sClient = _client;
        disIn  = new DataInputStream(sClient.getInputStream());
        psOut = new PrintStream(_client.getOutputStream());
      } catch (IOException ioe) {
        SDKLog.get(LOGGER_ID).error("Error creating streams: " + ioe);
        try {sClient.close();} catch(IOException ioe2) { SDKLog.get(LOGGER_ID).error("cant close client socket: " + ioe2);}
      }
    }

    /**
     * Waits for input, collects bytes up to the first line break, executes the request and always
     * closes the socket in the finally block.
     */
    public void run() {
      ResponseData rd = null;
      try {
        //wait 1 sec for data
        int timeout = 10;
        // Polls in 100 ms steps for at most nine waits (about 0.9 seconds): timeout drops from 10
        // and no wait follows when it reaches 0.
        do {
          try {
            if (disIn.available() == 0) {
              timeout--;
              if (timeout > 0) {
                synchronized (this) {
                  this.wait(100);
                }
              }
            } else {
              break;
            }
          } catch (InterruptedException e) {
            SDKLog.get(LOGGER_ID).warn("Client thread interrupted: " + e.getMessage());
          }
        } while (timeout > 0);
            byte[] buf = new byte[READ_CHUNK_SIZE];
            int index = 0;
            String line = "";
            // Reads only while bytes are available and stops at the first CR, or LF when there is
            // no CR, in a chunk; text after it in that chunk is dropped, and a pause before the
            // break ends the line early.
            do {
                if (disIn.available() <= 0) {
                    break;
                }
                // The running byte total is checked against MAX_REQUEST_LENGTH before the chunk is
                // decoded.
                int count = disIn.read(buf, 0, buf.length);
                index += count;
                if (index > MAX_REQUEST_LENGTH) {
                    throw new IOException("Maximum request length exceeded");
                }
                final String chunk = new String(buf, 0, count);
                int crpos = chunk.indexOf("\r");
                if (crpos<0) {
                    crpos = chunk.indexOf("\n");
                }
                final String line_fragm = ((crpos < 0) ? chunk : chunk.substring(0, crpos));
                line += line_fragm;
                if (crpos >= 0) {
                    break;
                }
            } while (true);
        I_ParamData xmldata = null;
        try {
          // A parse failure becomes an error response with the stack trace rather than dropping
          // the connection.
          xmldata = this.parse(line);
        } catch(Exception ex) {
          String st = SDKLog.processError(LOGGER_ID,ex,"vmuxd.run");
          SDKLog.get(LOGGER_ID).error(" while parsing request: "+ex.getMessage());
          rd = createErrorResponse("unknown cmd","failed to parse request: "
              +ex.getMessage()+"\nStacktrace:\n"+st
          );
        }
        if (xmldata != null) {
          rd = execute(xmldata);
        }

        // A null result from execute still gets an error response, so the client always receives a
        // line.
        if (rd==null) { rd=createErrorResponse("unknown cmd","null answer received"); }
        String response = rd.toString();
        // Newlines are replaced by spaces so the client can read the response as one line.
        response = response.replace('\n',' ');
        psOut.println(response);
        rd=null;

      } catch (IOException ioe2) {
        SDKLog.get(LOGGER_ID).error("Error while processing closing client socket: " + ioe2);
      } finally {
        try {
          SDKLog.get(LOGGER_ID).debug("vmuxd thread closing connection");
          sClient.close();
        } catch (IOException ioe2) { SDKLog.get(LOGGER_ID).error("Error closing client socket: " + ioe2);}
      }
      SDKLog.get(LOGGER_ID).debug("vmuxd client thread finished");
    }

    private I_ParamData parse(final String s) throws SDKException {
      I_ParamData sdata = new I_ParamDataImpl();
      // Every '&' is escaped before XML parsing, so URLs with raw query separators survive. Input
      // that already holds "&amp;" becomes "&amp;amp;".
      String s1 = s.replace("&","&amp;");
      sdata.fromXML(s1);
      return sdata;
    }


    //============================================
    public ResponseData execute(I_ParamData data) {
      // Requires a WCMD element; its request attribute names the command. A session id in S is
      // validated first; without S only loopback clients are accepted. Every exception becomes an
      // error response carrying the stack trace.
      ResponseData rd = null;
      I_ParamData.I_Param param_s, param_wcmd;
      String WCMD="unknown cmd";
      try {
        param_wcmd = data.getParam("WCMD");
        param_s    = data.getParam("S");
        if (param_wcmd == null) {
          String msg = "no 'WCMD' param in request";
          SDKLog.get(LOGGER_ID).error(msg);
          rd = createErrorResponse(WCMD,msg);
          return rd;
        }
        WCMD = param_wcmd.getAttrValue("request");
        SIDHolder sid=null;
        if (param_s==null) {
          //allow local connections w/o given SID
          if (!sClient.getInetAddress().isLoopbackAddress()) {
            String msg = "no 'S' param in request";
            SDKLog.get(LOGGER_ID).error(msg);
            rd = createErrorResponse(WCMD,msg);
            return rd;
          }
        } else {
          // An invalid session throws, so the request is rejected before any handler runs.
          sid = check_session(param_s.getAttrValue("ID"));
        }

        // Commands are matched exactly and case-sensitively; set_apc and remove_apc share one
        // handler that reads the name.
        if (WCMD.equals("cmd:get_mon_list")) {
          return get_mon_list(sid, data);
        } else if (WCMD.equals("cmd:get_mon_status")) {
          return get_mon_state(sid, data);
        } else if (WCMD.equals("cmd:mon_changed")) {
          return is_mon_change(sid, data);
        } else if (WCMD.equals("cmd:split_mon")) {
          return split_mon(sid,data);
        }else if (WCMD.equals("cmd:assign")) {
          return assign_stream(sid, data);
        } else if (WCMD.equals("cmd:control")) {
          return control_cells(sid, data);
        } else if (WCMD.equals("cmd:get_dsp_list")) {
          return get_dsp_list();
        } else if (WCMD.equals("cmd:assign_dsp")) {
          return assign_dsp(sid, data);
        } else if (WCMD.equals("cmd:screenshot")) {
          return get_screenshot(sid, data);
        } else if (WCMD.equals("cmd:set_touring")) {
          return set_touring(sid, data);
        } else if (WCMD.equals("cmd:set_layout")) {
          return set_layout(sid, data);
        } else if (WCMD.equals("cmd:set_apc")) {
          return set_apc(sid, WCMD, data);
        } else if (WCMD.equals("cmd:remove_apc")) {
          return set_apc(sid, WCMD, data);
        } else {
          throw new SDKException("unknown command '" + WCMD + "'");
        }
      } catch (Exception ex) {

        SDKLog.get(LOGGER_ID).error("execute error:" + ex.getClass().getName() + ":"+ex.getMessage());
        String st = SDKLog.processError(LOGGER_ID,ex,"vmuxd.execute");
        rd=createErrorResponse(WCMD,"VMUXdaemon's stacktrace BEGIN-->"
                + "\n"+st+"\n<--VMUXdaemon's stacktrace END");
        return rd;
      }
    }

   /**
     * Splits the monitor into cells, assigns their streams, tours and APC groups.
     * @param sid token
     * @param data request data with monitor ID, split matrix and list of cells
     * @return response of the SPLIT operation
     */
    private ResponseData split_mon(SIDHolder sid, I_ParamData data) throws SDKException {
            // The user id comes from the session when one is given; it stays 0 for requests
            // without a session, which skips permission filtering.
            SDKLog.get(LOGGER_ID).info("execute SPLIT request:" + data.toString());
            int usrid = 0;
            if ( (sid!=null)  && sid.isset() ) {
              I_Session sobj = Daemon.this.m_sdk.get_Session_Mgr().fromSID(sid);
              if (sobj!=null) {
                usrid=sobj.getUser();
              }
            }
            I_ParamData.I_Param mon = data.getParam("MON");
            if (mon == null || !mon.hasAttrName("ID")) {
                throw new SDKException.NoValueException("MON");
            }
            final I_ParamData.I_Param split = data.getParam("SPLIT");
            if (split == null) {
              throw new SDKException.NoValueException("SPLIT");
            }
            int monid = Integer.parseInt(mon.getAttrValue("ID"));
            Monitor m = m_monlist.get(monid);
            if (m == null) {
                throw new SDKException.ObjectNotFoundException("Monitor " + mon.getAttrValue("ID") + " not found!");
            }
            // Splitting is refused for unlicensed or disconnected monitors, before any cell is
            // built.
            if (!m.isLicensed()) {
              SDKLog.get(LOGGER_ID).warn("split_monitor called for not-licensed monitor " + m.LogIDString);
              throw new SDKException("Splitting of monitor denied via license limit");
            }

            if (!m.isConnected()) {
              SDKLog.get(LOGGER_ID).warn("split_monitor called for disconnected monitor " + m.LogIDString);
              throw new SDKException("Monitor isn't connected");
            }
            ArrayList<Cell> newCells = new ArrayList<Cell>();
            ArrayList<APC> newAPC = new ArrayList <APC>();
            // Existing APC groups of this monitor by cell id; used below to decide which groups
            // survive the split.
            HashMap<String,APC> MonAPCList = EvtProcessor.getMonitorAPCMap(monid);
            HashMap<String,Integer> CellAPCList = new HashMap<String,Integer>();
            HashMap<String,CellTour> NewTouringList = new HashMap<String,CellTour>();

            boolean need_restore_touring = false;
            int cellCnt = 0;
            int rows, cols, cx, cy, row=0, col=0;
            boolean all_cells_have_dimensions = true;
            Appearance appearance = parseAppearanceFromParam(data.getParam("APPEARANCE"));
            // Counts CELL children and checks that each has X, Y, H and W; with zero cells the
            // dimensions flag becomes false.
            for (int i = 0; i < split.getChildrenCount(); i++) {
                final I_ParamData.I_Param p = split.getChildParam(i);
                if (p.get_name().equals("CELL")) {
                    cellCnt++;
                    all_cells_have_dimensions &= p.hasAttrName("X") & p.hasAttrName("Y") &
                            p.hasAttrName("H") & p.hasAttrName("W");
                }
            }

            all_cells_have_dimensions = all_cells_have_dimensions & (cellCnt > 0);
            I_ParamData.I_Param matrix = data.getParam("MATRIX");
            if (cellCnt == 0 && matrix == null)
                throw new SDKException("No cells defined in SPLIT request");

            // With a MATRIX, the grid is rows x cols and cells beyond rows*cols are ignored;
            // without one the grid is derived from the cell count.
            if (matrix != null) {
              if (matrix.hasAttrName("rows") && matrix.hasAttrName("cols")) {
                rows = Integer.parseInt(matrix.getAttrValue("rows"));
                cols = Integer.parseInt(matrix.getAttrValue("cols"));
                cellCnt = Math.min(cellCnt, rows * cols);
              } else {
                throw new SDKException.NoValueException("rows or cals attribute in <matrix>");
              }
            } else {
              // Example: 5 cells give rows = floor(sqrt(5)) = 2 and cols = 5/2 = 2; 2*2 < 5, so
              // cols becomes 3.
              rows = (int)Math.sqrt(cellCnt);
              cols = rows == 0 ? 0 : cellCnt/rows;
              if (rows * cols != cellCnt) cols++;
            }

                if (!all_cells_have_dimensions) {
                    SDKLog.get(LOGGER_ID).debug("WARN! not all cells have dimentions for SPLIT - use AUTO split rows=" + rows + ", cols=" + cols);
                }

            cx = m.getHorizontalRes() / cols;
            cy = m.getVerticalRes() / rows;

            // Auto mode applies only when a MATRIX came with no CELL elements: it creates
            // rows*cols cells named "Cell R.C" with no stream.
            boolean perform_auto = (cellCnt == 0);
            int R = 0, C = 0;

            if (perform_auto) {
                for (R = 0; R < rows; R++) {
                    for (C = 0; C < cols; C++) {
                        // Cells start at multiples of size+1 and the last column or row takes the
                        // remaining pixels. Example: width 1920, 2 columns: cx = 960, column 0 at
                        // x=0 width 960, column 1 at x=961 width 959.
                        int x = C * (cx + 1);
                        int y = R * (cy + 1);
                        int w = (C != cols-1) ? cx : m.getHorizontalRes() - x;
                        int h = (R != rows-1) ? cy : m.getVerticalRes() - y;
                        String cellid = String.format("Cell %d.%d", R, C);
                        Cell c = new Cell(new DisplayUnit(m.getDisplayID(), m.getHorizontalRes(), m.getVerticalRes())
                                    , cellid,x,y,w,h
                                  );
                        c.appearance = appearance;
                        newCells.add(c);
                    }
                }
            } else {
                SDKLog.get(LOGGER_ID).debug("cells in SPLIT request: " + split.getChildrenCount() + ", max=" + rows * cols);
                String scell_id;
                HashSet<String> ids = new HashSet<String>();
                int cells_cnt = 0;
                for (int i = 0; i < split.getChildrenCount(); i++) {
                    final I_ParamData.I_Param p = split.getChildParam(i);
                    if (p==null) {
                      SDKLog.get(LOGGER_ID).warn("Parameter in SPLIT is null");
                      continue;
                    }
                    //write touring for later apply
                    if (p.get_name().equals("touring")) {
                      // A touring element is stored for use after the split; its sources are
                      // filtered by the user's camera permissions before being kept by cell id.
                      need_restore_touring = true;
                      final I_ParamData.I_Param tp = p;
                      if (tp != null) {
                          String cellid = tp.getAttrValue("CELL");
                          int tdelay = Integer.parseInt(tp.getAttrValue("delay"));
                          CellTour st = new CellTour(m.getObjectId(), cellid, tdelay);
                          for (int j=0; j<tp.getChildrenCount(); j++) {
                            I_ParamData.I_Param srcp = tp.getChildParam(j);
                            if ("SRC".equalsIgnoreCase(srcp.get_name())){
                              int srcobjid = Integer.parseInt(srcp.getValue());
                              String optString = srcp.getAttrValue("options");
                              // A missing presetid gives 0, and negative values are raised to 0.
                              int presetid = (srcp.hasAttrName("presetid") ? Integer.parseInt(srcp.getAttrValue("presetid")) : 0);
                              if (presetid<0) {presetid=0;}
                              st.set_sourceInfo(srcobjid, optString, presetid);
                            }
                          }
                          applyTourPermissions(usrid,st);
                          NewTouringList.put(cellid,st);
                      }
                      continue;
                    }
                    if (!p.get_name().equals("CELL")) {continue;}
                    // construct Cell object and store it
                    if (cells_cnt > (rows * cols - 1)) {continue;}
                    // cells_cnt counts cells taken, so only the first rows*cols CELL elements are
                    // used.
                    cells_cnt += 1;
                    int x, y;
                    int w, h;

                    // When a MATRIX is given or any cell lacks dimensions, positions come from the
                    // grid in row-major order; otherwise the cell's own X, Y, W, H are used.
                    if (matrix != null || !all_cells_have_dimensions) { //auto dimentions+locations
                        cx = m.getHorizontalRes() / cols;
                        cy = m.getVerticalRes() / rows;

                        x = col * (cx + 1);
                        y = row * (cy + 1);
                        w = (col < (cols - 1)) ? cx : m.getHorizontalRes() - x; //put the rest pixels to the last column
                        h = (row < (rows - 1)) ? cy : m.getVerticalRes() - y; //put the rest pixels to the last row
                    } else { //dims are set
                        w = Integer.parseInt(p.getAttrValue("W"));
                        h = Integer.parseInt(p.getAttrValue("H"));
                        x = Integer.parseInt(p.getAttrValue("X"));
                        y = Integer.parseInt(p.getAttrValue("Y"));
                    }
                    // dimentions must be evaluated even for VNC option

                    scell_id = p.getAttrValue("id");                  //=c.ID
                    // A repeated cell id aborts the whole request before anything is sent to the
                    // monitor.
                    if (ids.contains(scell_id)) {
                      throw new SDKException("Duplicate Cell ID found ("+scell_id+")");
                    }
                    ids.add(scell_id);
                    Stream cellStream = null;
                    int OBJID_SRC = 0;
                    // Only cells with a non-empty SrcOBJID get a stream; a cell without one keeps
                    // a null stream and is split empty.
                    if (p.hasAttrName("SrcOBJID") &&  p.getAttrValue("SrcOBJID")!=null && p.getAttrValue("SrcOBJID").length()>0) { // analog of set_stream
                        Stream.TState CellMode = checkCellState(p.getAttrValue("STATE"),Stream.TState.Play);
                        String strURL = "";
                        OBJID_SRC = Integer.parseInt(p.getAttrValue("SrcOBJID"));
                        int arc_from = p.hasAttrName("arc_from") ? Integer.parseInt(p.getAttrValue("arc_from")) : 0;
                        int arc_to = p.hasAttrName("arc_to") ? Integer.parseInt(p.getAttrValue("arc_to")) : 0;
                        int arc_pos = p.hasAttrName("arc_pos") ? Integer.parseInt(p.getAttrValue("arc_pos")) : 0;
                        int analytics = p.hasAttrName("analytics") ? Integer.parseInt(p.getAttrValue("analytics")) : -1;
                        int streamnumber = p.hasAttrName("streamnum") ? Integer.parseInt(p.getAttrValue("streamnum")) : -1;
                        int audioObjid = p.hasAttrName("audioObjid")?Integer.parseInt(p.getAttrValue("audioObjid")):0;
                        int volume  = p.hasAttrName("volume") ? Integer.parseInt(p.getAttrValue("volume")) : 0;

                        // The camera URL is built first; a non-empty vncurl or weburl then
                        // replaces it, VNC taking precedence over web.
                        strURL = (OBJID_SRC>0 ? Daemon.getUrlForObjid(OBJID_SRC, arc_from, arc_to, arc_pos, analytics, streamnumber, audioObjid) : "");
                        if (p.hasAttrName("vncurl") && (p.getAttrValue("vncurl").length()>0)) {
                          URLParsed parsed = Daemon.parseURL(p.getAttrValue("vncurl"));
                          if (parsed.isValidVNC()) {
                            strURL = parsed.url;
                          } else if (parsed.isEmptyVNC()) {
                            strURL = "vnc://";
                          }
                        } else if (p.hasAttrName("weburl") && (p.getAttrValue("weburl").length()>0)) {
                          URLParsed parsed = Daemon.parseURL(p.getAttrValue("weburl"));
                          if (parsed.isAlertLog()) {
                            strURL = AlertLog.getAbsoluteURL(m, sid);
                          } else if (parsed.isValidWeb()) {
                            int refresh=0;
                            if (p.hasAttrName("refresh")) {
                              try {
                                refresh = Integer.parseInt(p.getAttrValue("refresh"));
                              } catch (NumberFormatException ex) {
                                refresh=0;
                              }
                            }
                            strURL = parsed.attachParam("refresh",""+refresh);
                          } else if (parsed.isEmptyWeb()) {
                            strURL = "http://";
                          }
                        }
                        // The new stream copies the current system player parameters, so cells
                        // created by SPLIT match the global settings.
                        cellStream = new Stream(strURL, CellMode.toString(), arc_pos, volume
                                , Daemon.sysBufferLength, Daemon.sysRTPOverTCP, Daemon.sysStreamDelay, Daemon.sysStreamIndication);

                        Integer groupid = 0;
                        if (p.hasAttrName("GROUPID")) {
                            groupid = Integer.parseInt(p.getAttrValue("GROUPID"));
                        }
                        // A group id equal to the cell's existing APC group keeps that APC; any
                        // other positive id creates a new APC for the cell.
                        if (groupid > 0) {
                            if (MonAPCList.get(scell_id) != null && MonAPCList.get(scell_id).groupID == groupid.intValue())
                                CellAPCList.put(scell_id, 1);
                            else newAPC.add(new APC(groupid.intValue(), m.getObjectId(), scell_id));
                        }
                    }

                    Cell c = new Cell(new DisplayUnit(m.getDisplayID(), m.getHorizontalRes(), m.getVerticalRes()), scell_id, x, y, w, h);
                    c.Stream = cellStream;

                    // The header is built before permissions are applied, so a denied camera has
                    // its header replaced with the error text.
                    setCellText(c, OBJID_SRC,false,m.getFontSize());
                    if (OBJID_SRC>0) {
                      applyCamPermissions(usrid, OBJID_SRC,c);
                    }

                    newCells.add(c);
                    // Advances the grid position in row-major order for the next auto-placed cell.
                    if (++col >= cols) {
                        row++;
                        col = 0;
                    }
                }

            }
            SDKLog.get(LOGGER_ID).debug("splitting on " + newCells.size() + " cells");

            Cell[] arr_cell = new Cell[newCells.size()];

            try {
                // With tours in the request, each new cell's old tour is kept only when delay and
                // the ordered source ids match the requested tour; otherwise it is removed. A kept
                // tour is dropped from the new list so it is not reinstalled.
                if (need_restore_touring) {
                  Iterator<Cell> it = newCells.iterator();
                  while (it.hasNext()) {
                    Cell c = it.next();
                    CellTour otour = m.getTouring(c.ID);
                    CellTour ntour = NewTouringList.get(c.ID);
                    if (otour == null) {continue;}
                    boolean tour_same=true;
                    if (ntour == null) {
                      tour_same=false;
                    } else {
                      if (otour.delay!=ntour.delay) {
                        tour_same=false;
                      } else {
                        TourInfo.TourSrcInfo[] oldSrcs = otour.get_sources();
                        TourInfo.TourSrcInfo[] newSrcs = ntour.get_sources();
                        if (oldSrcs.length != newSrcs.length) {tour_same=false;}
                        for (int i=0; tour_same && (i<oldSrcs.length); i++) {
                          if (oldSrcs[i].srcid != newSrcs[i].srcid) {tour_same=false;}
                        }
                      }
                    }
                    if (!tour_same) {
                      m.removeTouring(c.ID);
                    } else {
                      NewTouringList.remove(c.ID);
                    }
                    SDKLog.get(LOGGER_ID).debug("Save tour in cell"+c.ID+": "+ tour_same);
                  }
                } else {
                  // A request without any touring element removes every tour on the monitor.
                  m.removeTouring();
                }

                // Tours are installed only after the SPLIT is queued, so they refer to the new
                // cells.
                m.offerCmd("SPLIT", newCells.toArray(arr_cell), true);
                Iterator<CellTour> it = NewTouringList.values().iterator();
                while (it.hasNext()) {
                  CellTour ntour = it.next();
                  m.setTouring(ntour);
                }
                // The cells whose APC group is unchanged are passed to removeAll together with the
                // monitor id; new APCs are added afterwards.
                EvtProcessor.removeAll(m.getObjectId(), CellAPCList);
                if (newAPC.size()>0) {
                  EvtProcessor.addAPC(newAPC.toArray(new APC[newAPC.size()]));
                }
            } catch (Exception ex) {
                // Failures after the cells were built return an error response instead of
                // propagating.
                return createErrorResponse("cmd:split_mon", ex.getMessage());
            }

            return new ResponseData("cmd:split_mon");
    }


    /**
     * Notifies the requestor if the monitor state have changed.
     * @param sid token
     * @param data request data with monitor ID and known state number
     * @return the STATENUM param with current "value" and "changed" attributes
     */
    private ResponseData is_mon_change(SIDHolder sid, I_ParamData data) throws SDKException {
            // Lets a client poll for changes: it sends the state number it knows and gets back the
            // current one and a yes/no flag.
            final I_ParamData.I_Param p = data.getParam("MON");
            if (p == null || !p.hasAttrName("ID")) {
                throw new SDKException.NoValueException("MON");
            }
            I_ParamData.I_Param statenum = data.getParam("STATENUM");
            if (statenum==null) {
              throw new SDKException.NoValueException("STATENUM");
            }

            Integer monid = Integer.parseInt(p.getAttrValue("ID"));
            String st = statenum.getValue();

            // An unknown monitor reports value -1 and changed "yes".
            int cur_state_num=-1;
            Boolean need_send_updated_mon_info=true;
            if (!m_monlist.containsKey(monid)) {
              need_send_updated_mon_info=true;
            } else {
              Monitor m = m_monlist.get(monid); 
              int state = Daemon.this.getMonState(m);
              cur_state_num = state;
              // The comparison is textual, so "05" differs from 5 and is reported as changed.
              need_send_updated_mon_info = !Integer.toString(state).equals(st);
            }
            statenum.addAttr("value",Integer.toString(
                    cur_state_num
            ));
            statenum.addAttr("changed", need_send_updated_mon_info ? "yes":"no");

            ResponseData rd = new ResponseData("cmd:mon_changed");
            rd.addParam(statenum);
            return rd;
    }

    //========================= PACKET REQUESTS =======================

    /**
     * Returns the state and cell configuration of a monitor.
     * @param sid the session ID of session which issued the call
     * @param data the request data with monitor ID
     * @return response with monitor info and its cells
     */
    protected ResponseData get_mon_state(SIDHolder sid, I_ParamData data) throws SDKException {
        // Reports resolution, state number, cell count and license/connection flag; per-cell
        // details are added only for licensed, connected monitors, read under the monitor's lock.
        final I_ParamData.I_Param mon = data.getParam("MON");
        if (mon == null)
            throw new SDKException.NoValueException("no 'MON' param in request");
        int monid = Integer.parseInt(mon.getAttrValue("ID"));

        Monitor m = m_monlist.get(monid);
        if (m == null) {
            throw new SDKException.ObjectNotFoundException("Monitor " + monid + " not found!");
        }
        MonitorInfoImpl mi = new MonitorInfoImpl(monid,""+monid,"",0,0,0,0);
        synchronized (m) {
            mi.hres = m.getHorizontalRes();
            mi.vres = m.getVerticalRes();
            mi.statenum = m.getState();
            mi.cellcount = m.getCells().size();
            if (!m.isLicensed()) {
              mi.state_flag = e_state.notlicensed;
            } else {
              mi.state_flag = (m.isConnected() ? e_state.connected : e_state.disconnected);
            }
            if (!m.isLicensed()) {
              mi.state_flag = e_state.notlicensed;
            } else {
              mi.state_flag = (m.isConnected() ? e_state.connected : e_state.disconnected);
            }
            if (m.isLicensed() && m.isConnected()) {
              HashMap<String,APC> APCs = EvtProcessor.getMonitorAPCMap(m.getObjectId()); 
              HashMap<String,Cell> cmap = m.getCells();
    
              APC apc;
              for (Cell c: cmap.values()) {
                  apc = APCs.get(c.ID);
                  int groupId = 0, eventid = 0;
                  if (apc != null) {
                      groupId = apc.groupID;
                      if (apc.event != null) {
                          eventid = apc.event.id;
                      }
                  }
                  int volume=0;
                  // Defaults report no camera (-1) and the default player values for cells without
                  // a stream or with non-video streams.
                  int CameraObjid = -1;
                  int bufferLength=defBufferLength;
                  boolean rtpTCP=defRTPOverTCP;
                  String VNC_URL = null;
                  String WEB_URL = null;
                  int refresh=0;
                  int PlayTimeout=defStreamDelay;
                  boolean Indication=defStreamIndication;
                  String cellState = Stream.TState.None.toString();

                  if (c.Stream!=null) {
                    if (c.isVideo()) {
                      //video
                      volume = c.Stream.Volume;
                      bufferLength = c.Stream.BufferLength;
                      rtpTCP = c.Stream.RTPOverTCP;
                      PlayTimeout = c.Stream.PlayTimeout;
                      Indication = c.Stream.Indication;
                      try {
                        CameraObjid = Daemon.getObjidForUrl(c.Stream.URL);
                      } catch (SDKException ex) {
                        SDKLog.get(LOGGER_ID).error("OBJID not found for URL: "+c.Stream.URL);
                      }
                    } else if (c.isVNC()) {
                        //VNC
                        VNC_URL = c.Stream.URL;
                    } else if (c.isWeb()) {
                        URLParsed url = Daemon.parseURL(c.Stream.URL);
                        WEB_URL = url.url;
                        refresh = url.refresh;
                        // The alert log page's real URL is reported as the fixed dummy URL.
                        if ( WEB_URL.contains(AlertLog.ALERTLOG_MASTER_PATH) ) {
                          WEB_URL = AlertLog.ALERTLOG_DUMMY_URL;
                        }
                    }
                    if ( (c.getText()!=null) && !c.isWeb() && !c.isVideo()
                        && c.getText().equalsIgnoreCase(Daemon.VNC_EMPTY_HDR_TEXT)
                       )
                    {
                      VNC_URL = "vnc://";
                    }
                    cellState = (c.Stream.State==null ? Stream.TState.None.toString() : c.Stream.State.toString());
                  }
                  MonCell newCell = mi.addCell(
                      c.ID
                      , c.X
                      , c.Y
                      , c.H
                      , c.V,
                      CameraObjid
                      , c.getArcFrom()
                      , c.getArcTo()
                      , c.getArcPos()
                      , cellState
                      , c.Scale==null ? "" : c.Scale.toString()
                      , groupId
                      , eventid
                      , VNC_URL
                      , c.getAnalyticsMode()
                      , c.getStreamNumber()
                      , c.getAudioObjid()
                      , volume
                      , WEB_URL
                      , refresh
                      , bufferLength
                      , rtpTCP
                      , PlayTimeout
                      , Indication
                  );

                  // Tour info and the appearance header text are attached to the reported cell
                  // when present.
                  if (m.isTouringSet(c.ID)) {
                    newCell.tourInfo = m.getTouring(c.ID);
                  }
                  if ((c.appearance != null) && (c.appearance.Header != null))
                      newCell.text = c.appearance.Header.Text;
              }
            }
        }
        ResponseData rd = new ResponseData("cmd:get_mon_status");
        rd.addParam(mi.toParam());
        return rd;
    }

    /**
     * Returns the list of monitors.
     * @param sid the session ID of session which issued get_mon_list() call
     * @param data the request data
     * @return response with monitor list which can be used in other commands
     */
    protected ResponseData get_mon_list(SIDHolder sid, I_ParamData data) throws SDKException {
        // Lists every monitor with name, description, resolution, cell count and state number,
        // flagging unlicensed ones.
        String msg = "";

        ResponseData rd = new ResponseData("cmd:get_mon_list");
        Integer id;
        for (Iterator<Integer> i = m_monlist.keySet().iterator(); i.hasNext();) {
            id = i.next();

            Monitor m = m_monlist.get(id);
            if (m != null) {
                MonitorInfoImpl mi = new MonitorInfoImpl(id,m.getName(), m.getDesc(),m.getHorizontalRes(), m.getVerticalRes(), m.getCells().size(), getMonState(m));
                if (!m.isLicensed()) {
                  mi.state_flag = e_state.notlicensed;
                }
                I_ParamData.I_Param param = mi.toParam();

                rd.addParam(param);
            }
        }

        if (msg.length() > 0) { //some monitors were not allocated
            rd.m_msg = msg; //error details
            rd.isError = rd.getParamCount() == 0; //mark the response as error only if all monitors were not allocated
        } else {
            // An empty list is not an error; only the message is set.
            if (rd.getParamCount() == 0) {
                rd.m_msg = "No available monitors found";
            }
        }
        return rd;
    }

    /**
     * Assigns the streams to specified cells of the monitors.
     * @param sid the session ID of session which issued assign_stream() call
     * @param data the request data with assignment params
     * @return response of the ASSIGN operation
     */
    protected ResponseData assign_stream(SIDHolder sid, I_ParamData data) throws SDKException {
        // Processes each AssignInfo child of WCMD, builds the new cells and queues one ASSIGN per
        // monitor after all of them were built.
        ResponseData rd = new ResponseData("cmd:assign");
        I_ParamData.I_Param wcmd = data.getParam("WCMD");
        HashMap<Integer,ArrayList<Cell>> MonWiseList = new HashMap<Integer,ArrayList<Cell>>();

        SDKLog.get(LOGGER_ID).info("execute ASSIGN request:" + data.toString());
        int usrid = 0;
        if ( (sid!=null)  && sid.isset() ) {
          I_Session sobj = Daemon.this.m_sdk.get_Session_Mgr().fromSID(sid);
          if (sobj!=null) {
            usrid=sobj.getUser();
          }
        }
        // Unknown, unlicensed or disconnected monitors are skipped with a log line; any other
        // failure throws and leaves every monitor without an ASSIGN from this request.
        for (int i = 0; i < wcmd.getChildrenCount(); i++) {
            final I_ParamData.I_Param param = wcmd.getChildParam(i);
            if (param.get_name().equalsIgnoreCase(AssignInfo.get_ParamName())) {
                AssignInfo ainf = new AssignInfo();
                ainf.fromParam(param);
                String cellid = ainf.get_cell_id();
                int srcObjID = ainf.get_sourceOBJID();
                int monid = ainf.get_monitorID();
                Monitor m = m_monlist.get(monid);
                if (m==null) {
                  SDKLog.get(LOGGER_ID).error("Unknown monitor ID in assign: "+monid);
                  continue;
                }
                if (!m.isLicensed()) {
                  SDKLog.get(LOGGER_ID).warn("Assign command ignored for non-licensed monitor " + m.LogIDString);
                  continue;
                }

                if (!m.isConnected()) {
                  SDKLog.get(LOGGER_ID).warn("Assign command ignored for disconnected monitor " + m.LogIDString);
                  continue;
                }

                // Same URL precedence as in split_mon: camera URL first, then a non-empty vncurl
                // or weburl replaces it.
                String strURL = (srcObjID<=0 ? "" : Daemon.getUrlForObjid(srcObjID, ainf.get_arc_from(), ainf.get_arc_to(), ainf.get_arc_pos(), ainf.get_analytics(), ainf.get_streamnum(), ainf.get_audioObjid()));
                Stream.TState CellMode = checkCellState(ainf.get_cellState(), Stream.TState.Play);
                if (param.hasAttrName("vncurl") && (param.getAttrValue("vncurl").length()>0)) {
                  URLParsed parsed = Daemon.parseURL(param.getAttrValue("vncurl"));
                  if (parsed.isValidVNC()) {
                    strURL = parsed.url;
                  } else if (parsed.isEmptyVNC()) {
                    strURL = "vnc://";
                  }
                } else if (param.hasAttrName("weburl") && (param.getAttrValue("weburl").length()>0)) {
                  URLParsed parsed = Daemon.parseURL(param.getAttrValue("weburl"));
                  if (parsed.isAlertLog()) {
                    strURL = AlertLog.getAbsoluteURL(m, sid);
                  } else if (parsed.isValidWeb()) {
                    int refresh=0;
                    if (param.hasAttrName("refresh")) {
                      try {
                        refresh = Integer.parseInt(param.getAttrValue("refresh"));
                      } catch (NumberFormatException ex) {
                        refresh=0;
                      }
                    }
                    strURL = parsed.attachParam("refresh",""+refresh);
                  } else if (parsed.isEmptyWeb()) {
                    strURL = "http://";
                  }
                }
                try {
                  Cell c = m.getCellById(cellid);
                  if (c==null) {throw new SDKException("No such cell");}
                  // Assigning a stream ends any tour in the cell and removes its APC.
                  m.removeTouring(cellid);

                  //remove APC on this cell if exists
                  HashMap<String,APC> MonAPCList = EvtProcessor.getMonitorAPCMap(m.getObjectId());
                  APC apc =  MonAPCList.get(c.ID);
                  if (apc != null) {
                      EvtProcessor.removeAPC(apc);
                  }
    
                  // The clone is changed and queued; the monitor's stored cell is not modified
                  // here. Scale null makes players recreate the cell.
                  c = c.clone();
                  c.Scale = null; // we recreate cell on players
                  c.Stream = new Stream(strURL, CellMode);

                  // Archive parameters are set only when both bounds are positive.
                  if ((ainf.get_arc_from() > 0) && (ainf.get_arc_to() > 0)) {
                    c.Stream.setArchiveParams(ainf.get_arc_from(), ainf.get_arc_to(), ainf.get_arc_pos());
                  }
                  c.Stream.Volume = ainf.get_volume();
                  // System player parameters are copied into the stream before the header and
                  // permissions are applied.
                  c.Stream.BufferLength = sysBufferLength;
                  c.Stream.RTPOverTCP = sysRTPOverTCP;
                  c.Stream.PlayTimeout = sysStreamDelay;
                  c.Stream.Indication  = sysStreamIndication;

                  setCellText(c, srcObjID,false,m.getFontSize());
                  //check permissions
                  if (srcObjID>0) {
                    applyCamPermissions(usrid, srcObjID, c);
                  }

                  ArrayList<Cell> celllist;
                  if ( !MonWiseList.containsKey(monid) ) {
                    celllist = new ArrayList<Cell>();
                    MonWiseList.put(monid, celllist);
                  } else {
                    celllist = MonWiseList.get(monid);
                  }
                  celllist.add(c);

                } catch (Exception e) {
                   throw new SDKException(String.format("(assign failed for Monitor %s, cellid=%s, url=%s, state=%s: %s)", m.LogIDString, cellid,strURL, CellMode, e.getMessage()));
                }
            } //END IF
        }
        for (Integer monid:MonWiseList.keySet()) {
          Monitor m = m_monlist.get(monid);
          ArrayList<Cell> celllist = MonWiseList.get(monid);
          m.offerCmd("ASSIGN",celllist.toArray(new Cell[celllist.size()]),true );
        }
        return rd;
    }

    /**
     * Modifies scale, state and volume of cells.
     * @param sid the session ID of session which issued control_cells() call
     * @param data the request data with WCMD params
     * @return response of the CONTROL operation
     */
    protected ResponseData control_cells(SIDHolder sid, I_ParamData data) throws SDKException {
        // Reads cell changes from WCMD children named CELL, although a top-level CELL element must
        // also be present. Builds changed clones per monitor and queues one CTRL each.
        ResponseData rd = new ResponseData("cmd:control");
        I_ParamData.I_Param cells = data.getParam("CELL");
        if (cells == null) {
              throw new SDKException.NoValueException("CELL");
        }
        I_ParamData.I_Param wcmd = data.getParam("WCMD");
        HashMap<Integer,ArrayList<Cell>> MonWiseList = new HashMap<Integer,ArrayList<Cell>>();

        SDKLog.get(LOGGER_ID).info("execute CONTROL request:" + data.toString());
        for (int i = 0; i < wcmd.getChildrenCount(); i++) {
            final I_ParamData.I_Param p = wcmd.getChildParam(i);
            if (p.get_name().equalsIgnoreCase("CELL")) { //if childparam is CELL type
            
            String cellid = p.getAttrValue("ID");
            String scale = p.getAttrValue("SCALE");
            // SCALE must be an exact TScale name.
            Cell.TScale ts = Cell.TScale.valueOf(scale);
            if (ts == null) {
                throw new SDKException("unsupported scale '" + scale + "' for cell ID '" + cellid + "'");
            }
            // A missing STATE gives a null state, which is then written into the stream as is.
            Stream.TState CellMode = checkCellState(p.getAttrValue("STATE"), null);
            int cellvolume=-1;
            try {
              // A missing or non-numeric volume becomes 0, so the stream volume is set to 0 in
              // that case.
              cellvolume = Integer.parseInt(p.getAttrValue("volume"));
            } catch (NumberFormatException ex) {
              cellvolume = 0;
            }
            int monid = Integer.parseInt(p.getAttrValue("MONID"));
            Monitor m = m_monlist.get(monid);
            if (m == null) {
                SDKLog.get(LOGGER_ID).error("Unknown monitor ID in control: "+monid);
                continue;
            }
            if (!m.isLicensed()) {
              SDKLog.get(LOGGER_ID).warn("Control command ignored for non-licensed monitor " + m.LogIDString);
              continue;
            }

            if (!m.isConnected()) {
              SDKLog.get(LOGGER_ID).warn("Control command ignored for disconnected monitor " + m.LogIDString);
              continue;
            }

            // Cells in a tour are forced to Play whatever state was requested.
            if (m.isTouringSet(cellid)){
              CellMode = Stream.TState.Play;
            }
            try {
                Cell c = m.getCellById(cellid);
                if (c==null) {
                  throw new Exception("No cell " + cellid + " found!");
                }
                c = c.clone();
                c.Scale = ts;
                // A cell without a stream gets only its scale.
                if (c.Stream != null) {
                  c.Stream.State = CellMode;
                  if (cellvolume>=0) {
                    c.Stream.Volume = cellvolume;
                  }
                }
                // Setting a cell Empty also ends its tour, blanks its header and removes its APC;
                // any other state drops the cell's appearance.
                if (CellMode == Stream.TState.Empty) {
                    m.removeTouring(c.ID);
                    c.setText("");
                    //remove APC on this cell if exists
                    HashMap<String, APC> MonAPCList = EvtProcessor.getMonitorAPCMap(m.getObjectId());
                    APC apc = MonAPCList.get(c.ID);
                    if (apc != null) {
                        EvtProcessor.removeAPC(apc);
                    }
                } else {
                  c.appearance = null;
                }
                if (!MonWiseList.containsKey(monid)) {
                  MonWiseList.put(monid, new ArrayList<Cell>());
                }
                MonWiseList.get(monid).add(c);

            } catch (Exception e) {
                 // The first failing cell aborts the request, and none of the collected cells are
                 // queued.
                 throw new SDKException("control failed while processing cell: "+e.getMessage()+String.format("(Monitor %s, cellid=%s, scale=%s, state=%s volume=%d)",m.LogIDString,cellid,scale,CellMode,cellvolume));
            }
           } // END if CELL
        }
        try {
          for (Integer monid: MonWiseList.keySet()) {
            ArrayList<Cell> celllist = MonWiseList.get(monid);
            Cell[] arr_cell =  new Cell[celllist.size()];
            Monitor m = m_monlist.get(monid);
            m.offerCmd("CTRL",celllist.toArray(arr_cell),true );
          }

        } catch (Exception ex) {
                  throw new SDKException("control failed on call to ctrl(): "+ex.getMessage());
        }
        return rd;
    }

    /**
     * Creates an error response.
     * @param cmd the command name
     * @param msg the error message
     * @return response marked as error
     */
    protected ResponseData createErrorResponse(String cmd, String msg) {
        // Error responses carry the command name so clients can match them to their request.
        return new ResponseData(cmd, msg, true);
    }

    /**
     * Checks the session ID.
     * @param sid the session ID to be checked
     * @return holder of the valid session ID
     * @throws SDKException if SDK is not initialized or session is invalid
     */
    public SIDHolder check_session(final String sid) throws SDKException {
        // Wraps the id and asks the session manager whether it is valid; invalid ids throw, which
        // execute turns into an error response.
        if (m_sdk == null) {
            throw new SDKException("SDK instance not initialized");
        }
        SIDHolder sh = new SID_Str(sid);
        if (!m_sdk.get_Session_Mgr().is_SID_valid(sh)) {
           throw new SDKException("invalid session SID="+sh);
        }
        return sh;
    }



    /** convert String presentation of cellstate to enumeration TState.
     * @param scmode requested cell state or null
     * @param defaultState the cell state which should be used for null/nullstring scmode
     * @return <i>defaultState</i> if scmode is null or empty, <b>requested</b> state otherwise
     * @throws SDKException requested state is not supported or unchanged state used
     */
    private Stream.TState checkCellState(String scmode,Stream.TState defaultState) throws SDKException {
      // Empty or null text yields the default; otherwise the text must be an exact TState name.
      Stream.TState CellMode;
      if (scmode==null||scmode.length()==0) {
        CellMode=defaultState;
      } else {
        CellMode = Stream.TState.valueOf(scmode);
      }
      if (CellMode==null) {
        String allowed="";
 		for (Stream.TState s: Stream.TState.values()) {
                    allowed += (s + ",");
                }
 		throw new SDKException("Request for unsupported state '"+scmode+"'. Supported states are:"+allowed);
       }
       return CellMode;
    }
  //==============================================================
  private ResponseData get_dsp_list() throws SDKException {
      // Calls to this command fail with an SDKException that execute returns as an error response.
      throw new SDKException("feature temporary disabled");
    }


  private ResponseData assign_dsp(SIDHolder sid, I_ParamData data) throws SDKException {
    throw new SDKException("feature temporary disabled");
  }



    protected ResponseData get_screenshot(SIDHolder sid, I_ParamData data) throws SDKException {
      throw new SDKException("feature temporary disabled");
    }

    /** Save touring for selected monitor and cell.
     * @param sid
     * @param data Incoming request parameters
     * @return result of the SETTOURING operation
     * @throws SDKException
     */
   protected ResponseData set_touring(SIDHolder sid, I_ParamData data) throws SDKException {
        // Installs a tour on one cell: the monitor must be licensed and connected; sources are
        // filtered by the user's permissions; any APC on the cell is removed and the monitor
        // configuration is saved.
        SDKLog.get(LOGGER_ID).info("execute SETTOURING request:" + data.toString());

        int usrid = 0;
        if ( (sid!=null)  && sid.isset() ) {
          I_Session sobj = Daemon.this.m_sdk.get_Session_Mgr().fromSID(sid);
          if (sobj!=null) {
            usrid=sobj.getUser();
          }
        }

        final I_ParamData.I_Param tp = data.getParam("touring");
        if (tp == null) {
            throw new SDKException.NoValueException("touring");
        }
        final I_ParamData.I_Param mon = data.getParam("MON");
        if (mon == null || !mon.hasAttrName("ID")) {
            throw new SDKException.NoValueException("MON");
        }
        String cellid = tp.getAttrValue("CELL");
        int tdelay = Integer.parseInt(tp.getAttrValue("delay"));
        int monid  = Integer.parseInt(mon.getAttrValue("ID"));
        Monitor m = m_monlist.get(monid);
        if (m == null) {
          throw new SDKException("set_touring: monitor " + monid + " not found");
        }
        if (!m.isLicensed()) {
          SDKLog.get(LOGGER_ID).warn("set_touring called for not-licensed monitor " + m.LogIDString);
          throw new SDKException("Touring unavailable via license limit.");

        }
        if (!m.isConnected()) {
          SDKLog.get(LOGGER_ID).warn("set_touring called for disconnected monitor " + m.LogIDString);
          throw new SDKException("Monitor isn't connected");
        }
        // Sources are added in request order; each SRC value is a camera id.
        CellTour st = new CellTour(monid, cellid, tdelay);

        for (int j=0; j<tp.getChildrenCount(); j++) {
          I_ParamData.I_Param srcp = tp.getChildParam(j);
          if ("SRC".equalsIgnoreCase(srcp.get_name())){
            int srcobjid = Integer.parseInt(srcp.getValue());
            String optString = srcp.getAttrValue("options");
            int presetid = (srcp.hasAttrName("presetid") ? Integer.parseInt(srcp.getAttrValue("presetid")) : 0);
            if (presetid<0) {presetid=0;}
            st.set_sourceInfo(srcobjid, optString, presetid);
          }
        }
        applyTourPermissions(usrid,st);
        // The tour is set before the APC is removed, and the monitor configuration is saved last
        // so it includes both changes.
        m.setTouring(st);
        //remove apcs from this cell if exists
        HashMap<String,APC> MonAPCList = EvtProcessor.getMonitorAPCMap(m.getObjectId());
        APC apc = MonAPCList.get(cellid);
        if (apc != null) {
            EvtProcessor.removeAPC(apc);
        }
        m.serializeMonitorToCfg();
        return new ResponseData("cmd:set_touring");
    }

    /** Add or remove APC(periodic play commands) to cells on monitor
     *
     * @param sid PHP SDK sessionID
     * @param CMD either "cmd:set_apc" or "cmd:remove_apc"
     * @param data a request data with monitor ID, group ID and cell ID for each apc element
     * @return response of the operation
     */
   protected ResponseData set_apc(SIDHolder sid, String CMD, I_ParamData data) throws SDKException {
            // Builds one APC per apc element and, for either command, empties the named cells and
            // ends their tours before the APCs are added or removed.
            SDKLog.get(LOGGER_ID).info("execute " + CMD + " request:" + data.toString());
            // Any command name other than the two known ones is treated as set.
            boolean add = true;
            if (CMD.equalsIgnoreCase("cmd:set_apc")) {
                add = true;
            } else if (CMD.equalsIgnoreCase("cmd:remove_apc")) {
                add = false;
            }
            final I_ParamData.I_Param wcmd = data.getParam("WCMD");
            ArrayList<Cell> nc = null;
            HashMap<Monitor, ArrayList<Cell>> MonCellsMap = new HashMap<Monitor,ArrayList<Cell>>();
            int monid;
            Monitor m;
            Cell c;
            ArrayList<APC> lAPC = new ArrayList<APC>();
            for (int i = 0; i < wcmd.getChildrenCount(); i++) {
                final I_ParamData.I_Param p = wcmd.getChildParam(i);
                if (!p.get_name().equals("apc")) {
                    continue;
                }
                final String cellid = p.getAttrValue("CELLID");
                monid =Integer.parseInt(p.getAttrValue("MONID"));
                int gid = Integer.parseInt(p.getAttrValue("GROUPID"));
                m = m_monlist.get(monid);
                if (m==null) {
                  SDKLog.get(LOGGER_ID).error("Bad monid ("+monid+") in 'set_apc' for cell "+cellid);
                  continue;
                }
                // The APC is recorded before the cell check, so an element naming a missing cell
                // still adds or removes its APC.
                APC apc = new APC(gid, monid, cellid);
                lAPC.add(apc);
                c = m.getCellById(cellid);
                if (c==null) {
                  SDKLog.get(LOGGER_ID).error("'set_apc: 'No cell "+cellid+" on mon "+monid);
                  continue;
                }
                c = c.clone();
                // Each cell is blanked with an empty stream and header, and Scale null makes
                // players recreate it.
                c.Scale = null; //recreate cell after removing apc
                c.setText("");
                // remove stream from cell before adding APC
                c.Stream = new Stream("", Stream.TState.Empty);
                nc = MonCellsMap.get(m);
                if (nc==null) {
                  nc = new ArrayList<Cell>();
                  MonCellsMap.put(m, nc);
                }

                nc.add(c);
                m.removeTouring(cellid); // touring can't be started for apc cells
            }
            // APCs are added as one batch, or removed one by one, before the emptied cells are
            // queued as ASSIGN per monitor.
            if (lAPC.size()>0) {
              APC[] arr_apc = new APC[lAPC.size()];
              if (add) {EvtProcessor.addAPC( lAPC.toArray(arr_apc) );}
              else {
                for (APC apc: lAPC) {
                  EvtProcessor.removeAPC(apc);
                }
              }
              for (Monitor M : MonCellsMap.keySet()) {
                nc = MonCellsMap.get(M);
                if (M==null) {continue;}
                Cell[] carr = nc.toArray(new Cell[nc.size()]);
                M.offerCmd("ASSIGN", carr,true);
              }
            }
            return new ResponseData(CMD);
    }

   /** Restore monitor configuration from saved layout
     *
     * @param sid PHP SDK sessionId
     * @param data user request
     * @return response with warnings collected while restoring the layout
     */
   protected ResponseData set_layout(final SIDHolder sid, I_ParamData data)
       throws SDKException, InterruptedException
   {
        // Restores a saved layout onto a wall: per grid cell with a monitor, rebuilds that
        // monitor's cells, queues SPLIT then ASSIGN, restores tours and APCs, and collects
        // warnings. Event processing and stream polling are paused while it runs.
        SDKLog.get(LOGGER_ID).info("execute SETLAYOUT request:" + data.toString());
        I_ParamData.I_Param layout = data.getParam("LAYOUT");
        if (layout==null) {
          throw new SDKException.NoValueException("LAYOUT");
        }
        if (!layout.hasAttrName("ID")) {
          throw new SDKException.NoValueException("ID");
        }

        // Without a client session the admin session opened in init is used for reading the layout
        // and for permission checks.
        SIDHolder csid = (sid==null) ? Daemon.m_sobj : sid;

        int layoutid = Integer.parseInt( layout.getAttrValue("ID") );
        I_Wall wall = new I_WallImpl(m_sdk);
        I_Layout lobj = wall.read_layout(csid, layoutid);
        WallInfo winfo_layout = lobj.getWallInfo();
        int wallid = lobj.getWallID();
//check for permissions
        WallInfo[] walls;
        WallInfo winfo = null;
        walls = wall.get_wallmaps(csid);
        // The wall must be visible to the session and readable, otherwise the request is rejected
        // before anything changes.
        for (int i=0; (i<walls.length)&&(winfo==null); i++) {
          if (walls[i].id == wallid) {winfo = walls[i];}
        }
        if (winfo==null) {
          throw new SDKException.ObjectNotFoundException("Wall with id="+wallid);
        }
        if (!m_sdk.get_Cred_Mgr().is_allowed(csid, "r", wallid)) {
          throw new SDKException.AccessDeniedException("No permission to recall layout to wall id="+wallid);
        }
        int usrid = 0;
        if ( (csid!=null)  && csid.isset() ) {
          I_Session sobj = Daemon.this.m_sdk.get_Session_Mgr().fromSID(csid);
          if (sobj!=null) {
            usrid=sobj.getUser();
          }
        }

        String warnlog = "";
//Check wall for equality size&position
        ArrayList<Cell> nc = new ArrayList<Cell>();
        // Differing grid sizes only produce a warning; cells are still matched by row and column.
        boolean _differ = (winfo.cols!=winfo_layout.cols) || (winfo.rows!=winfo_layout.rows);
        if (_differ) { //check monitor position & size
          warnlog += "Current wall size differs from that of saved layout. \n";
        }
        // A set_layout already running is detected through the paused polling flag, and this
        // request is refused.
        if (StreamPatrolThread.suspendThread) {
          return createErrorResponse("cmd:set_layout", "Recalling configuration in progress");
        }
        // Events are stopped and polling paused, then a one-second sleep lets running state
        // writers finish before cells are rebuilt.
        EvtProcessor.stop(); //stop event processing
        StreamPatrolThread.suspendThread = true; //stop state polling
//waiking to complete current state writer threads
        Thread.sleep(1000);
        try {
          // Grid cells without a monitor, or without saved monitor info, are skipped with a
          // warning, as are unknown and unlicensed monitors.
          for (int r=0; r<winfo.rows; r++) {
            for (int c=0; c<winfo.cols; c++) {
              WallInfo.WallCell wcell = winfo.getCellAt(r,c); //current wall cell
              WallInfo.WallCell wcellL = winfo_layout.getCellAt(r,c); //layout wall cell
              if (wcell==null || wcell.monid<=0) {
                if (wcellL==null || wcellL.moninfo==null) {continue;}
                warnlog+=" No monitor in cell at (row:"+(r+1)+", col:"+(c+1)+"), skipping cell. \n";
                continue;
              }
              if (wcellL==null || wcellL.moninfo==null) {
                warnlog+=" No saved configuration for monitor in cell at (row:"+(r+1)+", col:"+(c+1)+"), skipping cell. \n";
                continue;
              }
              MonitorInfo mi = wcellL.moninfo;
              Monitor m = m_monlist.get(wcell.monid);
              if (m==null) {
                SDKLog.get(LOGGER_ID).error("set_layout: null monitor reference for id "+wcell.monid);
                continue;
              }
              if (!m.isLicensed()) {
                SDKLog.get(LOGGER_ID).error("set_layout: license limit for Monitor "+m.LogIDString);
                continue;
              }
// restore each cell configuration as SPLIT command
              HashMap<String,APC> newAPC = new HashMap<String,APC>();
              nc.clear();

              // clear apc for mon
              EvtProcessor.removeAll(wcell.monid);
              // All APCs of the monitor are removed and the saved cell geometry adjusted to the
              // monitor's resolution before the cells are rebuilt.
              SDKLog.get(LOGGER_ID).debug("restore Layout for mon "+m.LogIDString+", layout row="+r+", layout col="+c);
              //compare monitor resolution to that from layout, adjust monitor cells geometry if needed
              m.adjustCellGeometry(mi);
              String CellURL;
              for (MonCell mc : mi.getCells()) {
                  // Cells in an APC group are restored empty, with no source or archive range; the
                  // group is re-added after the cells.
                  if (mc.groupid>0) {// add apc cell
                      newAPC.put(mc.cellid, new APC(mc.groupid, m.getObjectId(), mc.cellid));
                      mc.sourceOBJID = 0;
                      mc.arc_pos = 0;
                      mc.arc_to = 0;
                      mc.arc_from = 0;
                      mc.streamState = "Empty";
                  }
                  //resolve camera OBJID
                  try {
                    // A URL that cannot be resolved empties the cell and is logged, so one missing
                    // camera does not stop the layout.
                    CellURL = Daemon.getUrlForObjid(mc.sourceOBJID, mc.arc_from, mc.arc_to, mc.arc_pos, mc.analytics, mc.streamnum, mc.audioObjid);
                  } catch (SDKException ex) {
                    SDKLog.get(LOGGER_ID).warn("Unable to resolve Stream URL for ("+wcellL.row+","+wcellL.col+","+wcellL.monid+") cell '"+mc.cellid+"' srcOBJID="+mc.sourceOBJID +": "+ex.getMessage()
                    );
                    CellURL = "";
                    mc.sourceOBJID = 0;
                    mc.streamState = Stream.TState.Empty.toString();
                  }

                  // Saved paused cells are restored playing.
                  if (mc.streamState.equalsIgnoreCase(Stream.TState.Pause.toString())) {
                    mc.streamState = Stream.TState.Play.toString();
                  }

                  // VNC and web URLs override the camera URL as in split_mon; a saved non-positive
                  // refresh becomes 0.
                  if (mc.vncURL!=null && mc.vncURL.length()>0) {
                    URLParsed parsed = Daemon.parseURL(mc.vncURL);
                    if (parsed.isValidVNC()) {
                      CellURL = parsed.url;
                    } else if (parsed.isEmptyVNC()) {
                      CellURL = "vnc://";
                    }
                  } else if (mc.webURL!=null && mc.webURL.length()>0) {
                    URLParsed parsed = Daemon.parseURL(mc.webURL);
                    if (parsed.isAlertLog()) {
                      CellURL = AlertLog.getAbsoluteURL(m, csid);
                    } else if (parsed.isValidWeb()) {
                      int refresh=0;
                      refresh = (mc.refresh>0) ? mc.refresh:0;
                      CellURL = parsed.attachParam("refresh",""+refresh);
                    } else if (parsed.isEmptyWeb()) {
                      CellURL = "http://";
                    }
                  }
                  // Streams use the current system player parameters, not values saved with the
                  // layout.
                  Stream s = new Stream(CellURL, mc.streamState
                          , mc.arc_pos
                          , mc.volume
                          , sysBufferLength, sysRTPOverTCP, sysStreamDelay, sysStreamIndication
                  );
                  Cell pc = new Cell(
                        new DisplayUnit(m.getDisplayID(), m.getHorizontalRes(),m.getVerticalRes())
                      , mc.cellid, mc.x, mc.y, mc.w, mc.h
                      , s
                  );

                // The saved scale must be an exact TScale name.
                pc.Scale = Cell.TScale.valueOf(mc.scale);
                //set header
                setCellText(pc, mc.sourceOBJID, false, m.getFontSize());
                if (mc.sourceOBJID>0) {
                  applyCamPermissions(usrid, mc.sourceOBJID, pc);
                }

                nc.add(pc);
              }
              SDKLog.get(LOGGER_ID).debug("set Layout(): cell count="+nc.size());
              // Before queuing, tours, pending commands and APCs of the monitor are cleared, so
              // only this layout's commands remain.
              if (nc.size()>0) {
                m.removeTouring();
                m.clearCmdQueue(); //clear queue from previously issued commands
                m.removeAPC(); //clear apc also
                Cell[] ca = nc.toArray( new Cell[ nc.size() ] );
                Cell[] cno = new Cell[ nc.size() ];
                // The SPLIT copies carry geometry only, with no stream and a blank header, so
                // appearance.Header must be set. The full cells follow in the ASSIGN.
                for (int i=0; i<ca.length; i++) {
                  // SPLIT gets stream-less copies with blank headers for geometry; the full clones
                  // go in the ASSIGN that follows.
                  cno[i] = ca[i].clone();
                  ca[i].Stream = null;
                  ca[i].appearance.Header.Text="";
                }
                m.offerCmd("SPLIT", ca );
                m.offerCmd("ASSIGN",cno, true );
// restore tour
                for (MonCell mc: mi.getCells()) {
                  // Tours are restored after the cells, except on cells in an APC group, and their
                  // sources are filtered by the user's permissions.
                  if (mc.tourInfo==null) { continue;}
                  if (newAPC.containsKey(mc.cellid)) {continue;} //cell in apc group
                  applyTourPermissions(usrid,mc.tourInfo);
                  CellTour st = new CellTour(mc.tourInfo);
                  m.setTouring(st);
                }
                if (newAPC.size() > 0) {
                    EvtProcessor.addAPC(newAPC.values().toArray(new APC[newAPC.size()]));
                }
              } else {
                warnlog += " Monitor at ("+r+", "+c+") has no cells. \n";
              }
            } //END MON Loop
          } // END COL LOOP
        } catch (Exception ex) {
          // Exceptions are logged and the restore stops; any other Throwable ends the process with
          // code 1.
          SDKLog.get(LOGGER_ID).error("Something awful occured while recalling saved config: "+ex.getClass().toString()+" : "+ex.getMessage());
        } catch (Throwable ex) {
          System.exit(1);
        }
        // Polling and events resume whatever happened above, followed by another one-second pause
        // before the response.
        StreamPatrolThread.suspendThread=false; //resume after layout processing
        try {
            EvtProcessor.start();
        } catch (Exception e) {
          SDKLog.get(LOGGER_ID).error("Exception when restarting eventProcessor after layout restore -> "+e.getClass().getName()+ ": " + e.getMessage());
        } //start event processing
        Thread.sleep(1000);
        ResponseData rd = new ResponseData("cmd:set_layout");
        if (warnlog.length()>0) {rd.addParam( new I_ParamImpl("warnings",warnlog) );}
        return rd;
    }
  }

  public int get_monitors_limit() {
    return m_max_monitors;
  }
  public int get_feed_limit() {
    return m_feed_limit;
  }
  /**
   * True once the current time passes mLicExpTime; with mLicExpTime 0 it is true.
   */
  public boolean isLicenseExpired() {
    return (System.currentTimeMillis()-mLicExpTime) > 0;
  }

   /**
    * Runs the license helper three times for the feed limit, monitor limit and expiry date, then
    * enables or disables connected monitors to fit the monitor limit and hands out the feed limit
    * among them.
    */
   void get_licenses() {
      final String helper_cmd = "/opt/sarch/common/bin/helper ";
      byte[] buffer  = new byte[16];
      int count = 0;
      String response;
      try {
          // Reads at most 16 bytes of output and drops the last byte read; a non-zero exit, no
          // output or a non-number gives a limit of 0.
          Process helper = Runtime.getRuntime().exec(helper_cmd + "VMX_FEEDS");
          try {
            helper.waitFor();
            if (helper.exitValue()==0 && (helper.getInputStream().available() > 0)) {
                count = helper.getInputStream().read(buffer, 0, 16);
                response = new String(buffer, 0, count - 1);
                m_feed_limit     = Integer.parseInt(response);
            } else {
                m_feed_limit = 0;
            }
          } catch (InterruptedException e) {
              SDKLog.get("NEXTCAM.VMX.DAEMON").warn("License check interrupted!");
          } catch (java.lang.NumberFormatException nfe) {
              m_feed_limit = 0;
          } finally {
              helper.getInputStream().close();
              helper.getOutputStream().close();
              helper.getErrorStream().close();
              helper.destroy();
          }
          helper = Runtime.getRuntime().exec(helper_cmd + "VMX_MONITORS");
          try {
            helper.waitFor();
            if (helper.exitValue()==0 && (helper.getInputStream().available() > 0)) {
                count = helper.getInputStream().read(buffer, 0, 16);
                response = new String(buffer, 0, count - 1);
                m_max_monitors     = Integer.parseInt(response);
            } else {
                m_max_monitors = 0;
            }
          } catch (InterruptedException e) {
            SDKLog.get("NEXTCAM.VMX.DAEMON").warn("License check interrupted!");
          } catch (java.lang.NumberFormatException nfe) {
              m_max_monitors = 0;
          } finally {
              helper.getInputStream().close();
              helper.getOutputStream().close();
              helper.getErrorStream().close();
              helper.destroy();
          }
          // license expiration date, yyyyMMdd
          helper = Runtime.getRuntime().exec(helper_cmd + "NEXTCAM");
          try {
            helper.waitFor();
            if (helper.exitValue()==0 && (helper.getInputStream().available() > 0)) {
                count = helper.getInputStream().read(buffer, 0, 16);
                response = new String(buffer,0, count-1);
                if (response.length()>0) {
                  int year,month,day;
                  try {
                    year = Integer.parseInt(response.substring(0,4));
                    month= Integer.parseInt(response.substring(4,6));
                    day  = Integer.parseInt(response.substring(6,8));
                    // The date is read from the first eight characters as UTC midnight. Example:
                    // "20300115" gives 15 January 2030 00:00 UTC in epoch milliseconds; a
                    // non-number gives 0.
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cal.set(year,month-1,day,0,0,0);
                    mLicExpTime = cal.getTime().getTime();
                  } catch (java.lang.NumberFormatException nfe) {
                    mLicExpTime = 0;
                  }
                } else {
                  mLicExpTime = 0;
                }
            } else {
                mLicExpTime = 0;
            }
          } catch (InterruptedException e) {
            SDKLog.get("NEXTCAM.VMX.DAEMON").warn("License check interrupted!");
          } finally {
              helper.getInputStream().close();
              helper.getOutputStream().close();
              helper.getErrorStream().close();
              helper.destroy();
          }

      } catch (IOException ioex1) {
          SDKLog.get("NEXTCAM.VMX.DAEMON").error("failed to read license keys: " + ioex1.getMessage());
      }
      SDKLog.get("NEXTCAM.VMX.DAEMON").debug("Licenses: max monitors=" + get_monitors_limit() + ", max feeds=" + get_feed_limit());
      // Connected monitors are split into licensed and unlicensed; disconnected ones are ignored
      // here.
      ArrayList<Monitor> cur_monlist = new ArrayList<Monitor>(0);
      ArrayList<Monitor> disabled_monlist = new ArrayList<Monitor>(0);
      ArrayList<Monitor> monlist = new ArrayList<Monitor>(0);
      for (Iterator i = m_monlist.values().iterator(); i.hasNext(); ) {
          Monitor m = (Monitor)i.next();
          if (!m.isConnected()) {continue;}
          if (m.isLicensed()) {
              cur_monlist.add(m);
          } else {
              disabled_monlist.add(m);
          }
      }

      // Over the limit, the first surplus licensed monitors in map order are selected; under it,
      // up to the free count of unlicensed monitors. Example: limit 2 with 3 licensed selects one
      // to lose its license; limit 4 with 2 licensed and 3 unlicensed selects two to gain it.
      if (m_max_monitors < cur_monlist.size()) {
          int num = cur_monlist.size() - m_max_monitors;
          for (Iterator i = cur_monlist.iterator(); i.hasNext() && num > 0; num--) {
              monlist.add((Monitor)i.next());
          }
      } else if (m_max_monitors > cur_monlist.size()) {
          int num = m_max_monitors - cur_monlist.size();
          for (Iterator i = disabled_monlist.iterator(); i.hasNext() && num > 0; num--) {
              monlist.add((Monitor)i.next());
          }
      }
      // Feeds are handed out in map order: each monitor gets the remaining count and reduces it by
      // the feeds it reports active.
      int fcount = m_feed_limit;
      for (Iterator i = m_monlist.values().iterator(); i.hasNext(); ) {
          Monitor m = (Monitor)i.next();
          if (!m.isConnected()) {continue;}
          boolean apply = monlist.contains(m);
          int active_feeds=0;
          if (apply) {
              // Selected monitors receive true when monitors are being added and false when some
              // must be dropped; the rest keep their current license state.
              active_feeds = m.applyLicense(m_max_monitors > cur_monlist.size(), fcount);
          } else {
              active_feeds = m.applyLicense(m.isLicensed(), fcount);
          }
          fcount -= active_feeds;
      }
   }

   /**
    * Removes tour sources the user has no row for in the permission query, keeping the rest in
    * order; user id 0 or below skips filtering.
    */
   void applyTourPermissions(int usrid, TourInfo tour) throws SDKException {
     if (usrid<=0) {return;}// no user restrictions
     ArrayList<TourInfo.TourSrcInfo> allowed = new ArrayList<TourInfo.TourSrcInfo>();
     HashMap<Integer,String> permissions = new HashMap<Integer,String>();
     String sql = "select obj,permission from getObjects("+usrid+",null,'D','C')";
     I_ParamData pd = m_sdk.get_DB().query(sql);
     for (int i=0; i<pd.getParamCount(); i++) {
       I_ParamData.I_Param p = pd.getParam(i);
       int objid = Integer.parseInt( p.getAttrValue("obj"));
       String attrval = p.getAttrValue("permission");
       permissions.put(objid, attrval);
     }
     for (TourInfo.TourSrcInfo tsi: tour.get_sources() ) {
       // Only the presence of a row counts; the permission value itself is not checked.
       if (permissions.containsKey(tsi.srcid)) {allowed.add(tsi);}
     }
     if (allowed.size() != tour.get_sources().length) {
       SDKLog.get(LOGGER_ID).warn("Tour content filtered for user ID="+usrid+" cellid="+tour.cellID);
       tour.remove_sources();
       for (TourInfo.TourSrcInfo tsi: allowed) {
         tour.set_sourceInfo(tsi.srcid, tsi.option, tsi.presetid);
       }
     }
   }
   /**
    * An empty or missing permission means denial: the cell's stream is emptied and its header
    * becomes a red error text, so appearance.Header must exist. Callers ignore the result; the
    * change to the cell is what takes effect.
    */
   boolean applyCamPermissions(int usrid, int camobjid, Cell c) throws SDKException {
     if (usrid<=0) {return true;}// no user restrictions
     // Only the first result row's permission is used.
     String sql = "select permission from getObject("+usrid+","+camobjid+")";
     I_ParamData pd = m_sdk.get_DB().query(sql);
     String permission = "";
     if (pd.getParamCount()>0) {
         permission = pd.getParam(0).getAttrValue("permission");
     }
     if (permission.isEmpty()) {
       SDKLog.get(LOGGER_ID).warn("User ID="+usrid
          +" forbidden to play stream from camera OBJID="+camobjid + (c!=null? " cellid="+c.ID:"")
          );
       if (c!=null) {
         if (c.Stream!=null) {
           c.Stream.State=Stream.TState.Empty;
           c.Stream.URL="";
         }
         c.setText("Media authorization error");
         c.appearance.Header.RGB = Color.red;
       }
       return false;
     }
     return true;
  }

  /**
   * Builds cell appearance from request parameter
   * @param p appearance parameter or null
   * @return new appearance or null if no parameter given
   */
  Appearance parseAppearanceFromParam(I_ParamData.I_Param p) {
    // Each HEADER or BORDER child builds a fresh part, so a later one replaces an earlier one.
    if (p==null) {
      return null;
    }
    Appearance app = new Appearance();
    for (int i=0; i<p.getChildrenCount(); i++) {
      I_ParamData.I_Param c = p.getChildParam(i);
      if (c.get_name().equals("HEADER")) {
        app.Header = new Appearance.THeader("");
        if (c.hasAttrName("TEXT")) {app.Header.Text = c.getAttrValue("TEXT");}
        if (c.hasAttrName("ALIGN")) {app.Header.Align = c.getAttrValue("ALIGN");}
        if (c.hasAttrName("FONTFAMILY")) {app.Header.FontFamily = c.getAttrValue("FONTFAMILY");}
        if (c.hasAttrName("FONTSIZE")) {app.Header.FontSize = Integer.parseInt(c.getAttrValue("FONTSIZE"));}
        // RGB is parsed as hexadecimal. Example: "FF0000" gives red. A bad number throws
        // NumberFormatException out of this method.
        if (c.hasAttrName("RGB")) {app.Header.RGB = new Color(Integer.parseInt(c.getAttrValue("RGB"), 16));}
        if (c.hasAttrName("LOCATION")) {app.Header.Location = c.getAttrValue("LOCATION");}
        if (c.hasAttrName("TIMING")) {app.Header.Timing = c.getAttrValue("TIMING");}
      } else if (c.get_name().equals("BORDER")) {
        app.Border = new Appearance.TBorder();
        // The border state must be an exact TBorder.TState name.
        if (c.hasAttrName("STATE")) {app.Border.State = Appearance.TBorder.TState.valueOf(c.getAttrValue("STATE"));}
        if (c.hasAttrName("WIDTH")) {app.Border.Width = Integer.parseInt(c.getAttrValue("WIDTH"));}
        if (c.hasAttrName("RGB")) {app.Border.RGB = new Color(Integer.parseInt(c.getAttrValue("RGB"), 16));}
      }
    }
    return app;
  }

}
