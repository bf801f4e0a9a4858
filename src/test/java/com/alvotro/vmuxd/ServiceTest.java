/*
 * Runs a Daemon built by Fixture.newDaemon against the example database and four DS processes.
 * Monitors 101 and 102 stay registered on ds1 and ds2 for the whole class, while ds3 and ds4 serve
 * as other targets when a test rewrites a monitor's TCP_PORT row. Requests go in as single WCMD
 * lines through request, and outcomes are read from DS console lines after a mark, from the
 * Monitor objects, or from _obj_attr. The tests share m1 and m2 and rewrite their cells with
 * split, so each test sets up the cells it needs first. The split and bump helpers wait until the
 * queue is empty or the state number has settled.
 */
package com.alvotro.vmuxd;

import static com.alvotro.vmuxd.Fixture.*;
import static org.junit.Assert.*;

import com.alvotro.VSDK.I_ParamData;
import com.alvotro.VSDK.I_SDK_impl;
import com.alvotro.ds.Cell;
import com.alvotro.skm.elog.iface.Event;
import com.alvotro.skm.fw.iface.ObjectInfo;
import com.alvotro.vwall.I_Wall.TourInfo.TourSrcInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service around its monitors: start, monitor sync, supervision, settings, camera reload,
 * alarms, snapshots and change polling.
 */
public class ServiceTest {
  /**
   * Snapshot folder; setUp creates it, and the snapshot test moves it aside for a while.
   */
  static final File SNAPSHOTS = new File(SnapshotManager.VMX_SNAPSHOT_PATH);
  static DS ds1, ds2, ds3, ds4;
  static Daemon d;
  static Monitor m1, m2;

  @BeforeClass
  public static void setUp() throws Exception {
    SNAPSHOTS.mkdirs();
    loadExampleData();
    ds1 = new DS("admin", "admin");
    ds2 = new DS("admin", "admin");
    ds3 = new DS("admin", "admin");
    ds4 = new DS("admin", "admin");
    // The database rows are pointed at the same processes that addMonitor uses, so a later scan
    // sees matching ports.
    setPort(101, ds1);
    setPort(102, ds2);
    d = newDaemon();
    m1 = addMonitor(d, 101, ds1);
    m2 = addMonitor(d, 102, ds2);
  }

  @AfterClass
  public static void tearDown() {
    // Monitors are stopped before the DS processes they talk to.
    stopMonitors(d);
    for (DS ds : new DS[] {ds1, ds2, ds3, ds4}) {
      ds.stop();
    }
  }

  @Test
  public void startsAsProgram() throws Exception {
    // The separate program reads ports from the database, so pointing them at ds3 and ds4 keeps it
    // off this class's monitors; the finally block points them back.
    setPort(101, ds3);
    setPort(102, ds4);
    Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
        "-Dvsdk.db.url=" + System.getProperty("vsdk.db.url"), "-Dlog4j.conf=logger_vmuxd.conf",
        "-Delog.port=" + freePort(), "com.alvotro.vmuxd.Daemon").redirectErrorStream(true).start();
    try {
      List<String> log = lines(p);
      // The program must log two completed logins (one per monitor) and one completed
      // initialization within 40 s.
      waitFor(() -> count(log, "Login stage completed", 0) == 2 && count(log, "initialization stage completed", 0) == 1, 40000);
      InetAddress local = null;
      // Uses the first address of a loopback interface that has one; the request port 10002 is
      // fixed.
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (local == null && ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
          local = ni.getInetAddresses().nextElement();
        }
      }
      try (Socket s = new Socket(local, 10002)) {
        new PrintStream(s.getOutputStream(), true).println("<WCMD request=\"cmd:get_mon_list\"/>");
        String r = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        // The names Left and Right come from the example data.
        assertTrue(r, r.contains("<MON ID=\"101\" NAME=\"Left\"") && r.contains("<MON ID=\"102\" NAME=\"Right\""));
      }
    } finally {
      p.destroy();
      p.waitFor();
      setPort(101, ds1);
      setPort(102, ds2);
    }
  }

  @Test
  public void scanSyncsMonitorsWithDatabase() throws Exception {
    int mark = ds3.mark();
    // Monitor 103 is new, and 104 also has STATE off; their placeholder port 0 is replaced with
    // ds3's port just below.
    sql("insert into _objs (obj, otype, subtype, name) values (103, 'D', 'V', 'New'), (104, 'D', 'V', 'Off')");
    sql("insert into _obj_attr values (103, 'TCP_IP', '127.0.0.1'), (103, 'TCP_PORT', '0'), (103, 'USRNAME', 'admin'),"
        + " (103, 'PASSWD', 'admin'), (104, 'TCP_IP', '127.0.0.1'), (104, 'TCP_PORT', '0'), (104, 'USRNAME', 'admin'),"
        + " (104, 'PASSWD', 'admin'), (104, 'STATE', 'off')");
    setPort(103, ds3);
    setPort(104, ds3);
    // Resetting the statistic to −1 makes the scan's write visible: afterwards 101 holds m1's feed
    // count.
    sql("update _obj_attr set val='-1' where attr='STAT_ACTIVE_FEEDS'");
    d.scanMonitorObjects();
    Monitor m3 = d.m_monlist.get(103);
    Monitor m4 = d.m_monlist.get(104);
    ds3.await("LOGIN admin", mark);
    waitFor(m3::isConnected, 10000);
    // A monitor whose STATE is off is registered but not started, and its STATUS row reads off.
    assertFalse(m4.running());
    assertEquals("on", attr(101, "STATUS"));
    assertEquals("off", attr(104, "STATUS"));
    assertEquals("" + m1.getFeedCount(), attr(101, "STAT_ACTIVE_FEEDS"));

    mark = ds4.mark();
    // Changing only 103's port and rescanning makes it log in to ds4.
    setPort(103, ds4);
    d.scanMonitorObjects();
    ds4.await("LOGIN admin", mark);

    // Objects marked deleted are removed from the map and their monitor threads stop.
    sql("update _objs set deleted=1 where obj in (103, 104)");
    d.scanMonitorObjects();
    assertFalse(d.m_monlist.containsKey(103) || d.m_monlist.containsKey(104));
    waitFor(() -> !m3.running(), 10000);
  }

  @Test
  public void supervisorRetriesLoginAndReconnectsAfterSilence() throws Exception {
    DS ds = new DS("admin", "admin");
    DS again = null;
    // With a wrong password the monitor keeps retrying: at least three refusals within 10 s, and
    // it never connects.
    Monitor bad = new Monitor(106, "127.0.0.1", ds.port, "admin", "wrong", "Bad", "", "on");
    bad.start();
    try {
      waitFor(() -> count(ds.lines, "LOGIN admin refused", 0) >= 3, 10000);
      assertFalse(bad.isConnected());
      bad.stop();
      int mark = ds.mark();
      // A monitor with good credentials on the same DS, used for the silence check.
      Monitor m = addMonitor(d, 105, ds);
      ds.await("QUERY HW", mark);
      Process p = (Process) get(DS.class, ds, "p");
      // SIGSTOP freezes the DS without closing its socket. The monitor must notice the silence and
      // drop the connection within 15 s, and isAlive confirms the process was only frozen.
      new ProcessBuilder("kill", "-STOP", "" + p.pid()).start().waitFor();
      waitFor(() -> !m.isConnected(), 15000);
      assertTrue(p.isAlive());
      p.destroyForcibly().waitFor();
      // A new process on the same port lets the monitor log in again by itself.
      again = new DS(ds.port, "admin", "admin");
      again.await("LOGIN admin");
      waitFor(m::isConnected, 10000);
    } finally {
      bad.stop();
      if (d.m_monlist.containsKey(105)) {
        d.m_monlist.remove(105).stop();
      }
      ds.stop();
      if (again != null) {
        again.stop();
      }
    }
  }

  @Test
  public void archiveRangeChangeBumpsStateNumber() throws Exception {
    split(m1, "<CELL id=\"A\" SrcOBJID=\"1001\"/>");
    // Cell A starts on camera 1001, a live assign of 1002 moves the state number, and the archive
    // assign moves it exactly one step further.
    int live = bump("<ASSIGN MONID=\"101\" id=\"A\" SrcOBJID=\"1002\"/>");
    int archive = bump("<ASSIGN MONID=\"101\" id=\"A\" SrcOBJID=\"1001\" arc_from=\"1000\" arc_to=\"2000\"/>");
    assertEquals(live + 1, archive);
    // mon_changed compares the client's number with the monitor's current state: the same value
    // reports no change, and an older one (current minus archive) reports a change.
    String ask = "<WCMD request=\"cmd:mon_changed\"/><MON ID=\"101\"/><STATENUM>";
    String r = request(d, ask + m1.getState() + "</STATENUM>");
    assertTrue(r, r.contains("value=\"" + m1.getState() + "\" changed=\"no\""));
    r = request(d, ask + (m1.getState() - archive) + "</STATENUM>");
    assertTrue(r, r.contains("changed=\"yes\""));
  }

  @Test
  public void settingsReachConnectedMonitors() throws Exception {
    split(m1, "<CELL id=\"A\" SrcOBJID=\"1001\"/><CELL id=\"B\"/>");
    try {
      int mark1 = ds1.mark(), mark2 = ds2.mark();
      // Header format NAME on object 53 must reach the connected monitors as one CTRL per cell,
      // A's carrying the camera name Gate. There must be exactly two CTRL lines on ds1 and no new
      // LOGIN on either DS.
      sql("update _obj_attr set val='NAME' where obj=53 and attr='WALL_CELL_HEADERS'");
      d.checkSystemSettings();
      String a = ds1.await("CTRL A", mark1);
      assertTrue(a, a.endsWith(" header=\"Gate\""));
      ds1.await("CTRL B", mark1);
      ds2.await("CTRL ", mark2);
      assertEquals(2, count(ds1.lines, "CTRL ", mark1));
      assertEquals(0, count(ds1.lines, "LOGIN", mark1) + count(ds2.lines, "LOGIN", mark2));
      assertTrue(m1.isConnected() && m2.isConnected());

      // The font size on object 201 must end up on every cell of both monitors.
      sql("update _obj_attr set val='30' where obj=201 and attr='CELL_FONT_SIZE'");
      d.checkSystemSettings();
      waitFor(() -> fontSizes(m1).equals(Collections.singleton(30)) && fontSizes(m2).equals(Collections.singleton(30)), 10000);
    } finally {
      // The example values are restored and pushed out, so later tests see the default header and
      // font.
      sql("update _obj_attr set val='UDID_NAME' where obj=53 and attr='WALL_CELL_HEADERS'");
      sql("update _obj_attr set val='20' where obj=201 and attr='CELL_FONT_SIZE'");
      d.checkSystemSettings();
    }
  }

  @Test
  public void cameraReloadRenamesAndClearsCells() throws Exception {
    // Two new cameras in node 10, loaded into the cache before split refers to them.
    sql("insert into _objs (obj, otype, subtype, node_id, name, udid) values (1004, 'D', 'C', 10, 'Dock', 'C4'), (1005, 'D', 'C', 10, 'Pier', 'C5')");
    sql("insert into _obj_attr values (1004, 'NAME', 'Dock'), (1004, 'PIXEL_ASPECT_RATIO', '1:1'), (1004, 'VAE_ACTIVE', 'no'),"
        + " (1004, 'VAE_VISUALIZATION', '0'), (1005, 'NAME', 'Pier'), (1005, 'PIXEL_ASPECT_RATIO', '1:1'),"
        + " (1005, 'VAE_ACTIVE', 'no'), (1005, 'VAE_VISUALIZATION', '0')");
    d.reloadSInfoCache();
    // Cell C tours 1004 and 1005 with a delay of 5.
    split(m2, "<CELL id=\"A\" SrcOBJID=\"1004\"/><CELL id=\"B\" SrcOBJID=\"1005\"/><CELL id=\"C\" SrcOBJID=\"1004\"/>"
        + "<touring CELL=\"C\" delay=\"5\"><SRC>1004</SRC><SRC>1005</SRC></touring>");
    int mark = ds2.mark();
    sql("update _objs set name='Dock2' where obj=1004");
    sql("update _obj_attr set val='Dock2' where obj=1004 and attr='NAME'");
    sql("update _objs set deleted=1 where obj=1005");
    synchronized (m2) {
      d.reloadSInfoCache();
      // The reload is expected to queue one CTRL covering all three cells: B, whose camera is
      // deleted, gets an empty URL, and A and C show the new name.
      MonitorCommand[] queue = m2.cmdList();
      assertEquals(1, queue.length);
      assertEquals("CTRL", queue[0].Name);
      Set<String> ids = new HashSet<String>();
      for (Cell c : queue[0].Args) {
        ids.add(c.ID);
        assertTrue(c.ID + ": " + c.getText(), c.ID.equals("B") ? c.Stream.URL.isEmpty() : c.getText().contains("Dock2"));
      }
      assertEquals(new HashSet<String>(Arrays.asList("A", "B", "C")), ids);
    }
    ds2.await("CTRL A", mark);
    String b = ds2.await("CTRL B", mark);
    // B is sent as Empty, and 1005 is removed from C's tour, leaving only 1004.
    assertTrue(b, b.contains(" Empty"));
    ds2.await("CTRL C", mark);
    assertEquals(Arrays.asList(1004), sources(m2, "C"));
  }

  @Test
  public void alarmEventsFillApcCells() throws Exception {
    split(m1, "<CELL id=\"X\"/><CELL id=\"Y\"/>");
    int mark = ds1.mark();
    // Cells X and Y form APC group 7 on monitor 101.
    request(d, "<WCMD request=\"cmd:set_apc\"><apc MONID=\"101\" CELLID=\"X\" GROUPID=\"7\"/><apc MONID=\"101\" CELLID=\"Y\" GROUPID=\"7\"/></WCMD>");
    ds1.await("ASSIGN Y", mark);
    int port = freePort();
    // The event processor listens on the port in elog.port, so a free one is set; the old value is
    // saved and restored in finally.
    String elogPort = System.setProperty("elog.port", "" + port);
    EventProcessor ep = (EventProcessor) get(Daemon.class, d, "EvtProcessor");
    ep.start();
    try (Socket s = new Socket("localhost", port)) {
      PrintStream out = new PrintStream(s.getOutputStream(), true);
      mark = ds1.mark();
      // The alarm on camera 1001 (id 7, tag 3) fills X. A second alarm with two witnesses fills Y
      // with a tour of 1002 and 1003, and event 7 again with tag 1 empties X.
      out.println(event(7, 1001, 3, 1001));
      assertTrue(ds1.await("ASSIGN X URL=\"rtsp://", mark).contains("dev=1001&"));
      out.println(event(8, 1002, 3, 1002, 1003));
      waitFor(() -> sources(m1, "Y").equals(Arrays.asList(1002, 1003)), 10000);
      mark = ds1.mark();
      out.println(event(7, 1001, 1));
      ds1.await("ASSIGN X URL=\"\" Empty", mark);
      // a null witness before the camera witness is passed over
      Event e = new Event();
      e.id = 9;
      e.eventtype = 1;
      e.objId = 1003;
      e.tags.add(3);
      e.witnesses.addAll(Arrays.asList(null, new ObjectInfo("D", "C", 1003)));
      mark = ds1.mark();
      ep.eventReceived(e);
      assertTrue(ds1.await("ASSIGN X URL=\"rtsp://", mark).contains("dev=1003&"));

      mark = ds1.mark();
      // Y's alarm is aged past MAX_APC_DELAY by one more second, and lastCleanupTime is zeroed so
      // a cleanup is due. Y is then emptied and loses its tour.
      ep.getMonitorAPCMap(101).get("Y").utc -= EventProcessor.MAX_APC_DELAY * 1000 + 1000;
      set(EventProcessor.class, ep, "lastCleanupTime", 0L);
      ds1.await("ASSIGN Y URL=\"\" Empty", mark);
      assertNull(m1.getTouring("Y"));
    } finally {
      ep.stop();
      ep.removeAll(101);
      if (elogPort == null) {
        System.clearProperty("elog.port");
      } else {
        System.setProperty("elog.port", elogPort);
      }
    }
  }

  @Test
  public void snapshotsStoredForWebCellsAndStaleOnesDeleted() throws Exception {
    // W is a web cell and E is empty. W's snapshot is removed first so a new one must be written,
    // and one-byte files stand in place for E and for the unknown monitor 999999.
    split(m1, "<CELL id=\"W\" SrcOBJID=\"0\" weburl=\"http://example.com\"/><CELL id=\"E\"/>");
    File web = new File(SNAPSHOTS, "101.W.jpg"), empty = new File(SNAPSHOTS, "101.E.jpg"), stale = new File(SNAPSHOTS, "999999.W.jpg");
    web.delete();
    Files.write(empty.toPath(), new byte[1]);
    Files.write(stale.toPath(), new byte[1]);
    int mark = ds1.mark();
    // manageSnapshots is private, so one pass is invoked by reflection. It queries W, stores a
    // JPEG, and removes the files for the empty cell and the unknown monitor.
    Method pass = SnapshotManager.class.getDeclaredMethod("manageSnapshots");
    pass.setAccessible(true);
    pass.invoke(get(Daemon.class, d, "SnapshotMgr"));
    ds1.await("QUERY SNAPSHOT W", mark);
    waitFor(() -> isJpeg(web), 10000);
    assertFalse(empty.exists() || stale.exists());
    // without its folder, a pass and a split's clearing find no files
    File moved = new File(SNAPSHOTS.getPath() + ".moved");
    // With the folder moved away, both calls must return without throwing; the finally block moves
    // it back.
    assertTrue(SNAPSHOTS.renameTo(moved));
    try {
      pass.invoke(get(Daemon.class, d, "SnapshotMgr"));
      ((SnapshotManager) get(Daemon.class, d, "SnapshotMgr")).commandExecuted(m1, "SPLIT", null);
    } finally {
      moved.renameTo(SNAPSHOTS);
    }
  }

  static void setPort(int monitor, DS ds) throws Exception {
    // TCP_PORT is stored as text.
    try (PreparedStatement ps = I_SDK_impl.get_instance().get_DB().prepareStatement("update _obj_attr set val=? where obj=? and attr='TCP_PORT'")) {
      ps.setString(1, "" + ds.port);
      ps.setInt(2, monitor);
      ps.executeUpdate();
    }
  }

  static String attr(int obj, String name) throws Exception {
    try (PreparedStatement ps = I_SDK_impl.get_instance().get_DB().prepareStatement("select val from _obj_attr where obj=? and attr=?")) {
      ps.setInt(1, obj);
      ps.setString(2, name);
      I_ParamData pd = I_SDK_impl.get_instance().get_DB().executeQuery(ps);
      // Returns null when the object has no such attribute.
      return pd.getParamCount() == 0 ? null : pd.getParam(0).getAttrValue("val");
    }
  }

  /** Splits the monitor by request and waits until the DS reports exactly the requested cells. */
  static void split(Monitor m, String cells) throws Exception {
    String r = request(d, "<WCMD request=\"cmd:split_mon\"/><MON ID=\"" + m.getObjectId() + "\"/><SPLIT>" + cells + "</SPLIT>");
    assertTrue(r, r.contains("<STATUS value=\"OK\""));
    Set<String> ids = new HashSet<String>();
    // Only <CELL id="..."> elements are collected; the touring element names its cell through a
    // CELL attribute and does not match.
    for (Matcher x = Pattern.compile("<CELL id=\"([^\"]+)\"").matcher(cells); x.find();) {
      ids.add(x.group(1));
    }
    // The monitor's cells must equal the requested set exactly, with nothing left in its queue.
    waitFor(() -> m.getCells().keySet().equals(ids) && m.getQueueSize() == 0, 10000);
  }

  /** Assigns cell A of monitor 101 by request and returns how far its state number moved. */
  static int bump(String assign) throws Exception {
    // Settling before the request keeps earlier changes out of the difference.
    int before = settledState(m1), mark = ds1.mark();
    request(d, "<WCMD request=\"cmd:assign\">" + assign + "</WCMD>");
    ds1.await("ASSIGN A", mark);
    return settledState(m1) - before;
  }

  /** The monitor's state number once it has kept still for a second. */
  static int settledState(Monitor m) {
    // last holds the last seen state and when it changed; −1 forces the first poll to record a
    // time.
    long[] last = {-1, 0};
    waitFor(() -> {
      long now = System.currentTimeMillis();
      if (m.getState() != last[0]) {
        last[0] = m.getState();
        last[1] = now;
      }
      // Returns once the state has not changed for 1000 ms; waitFor fails the test after 15 s.
      return now - last[1] >= 1000;
    }, 15000);
    return (int) last[0];
  }

  static List<Integer> sources(Monitor m, String cell) {
    List<Integer> ids = new ArrayList<Integer>();
    // A cell without a tour gives an empty list.
    if (m.getTouring(cell) != null) {
      for (TourSrcInfo s : m.getTouring(cell).get_sources()) {
        ids.add(s.srcid);
      }
    }
    return ids;
  }

  static Set<Integer> fontSizes(Monitor m) {
    Set<Integer> sizes = new HashSet<Integer>();
    for (Cell c : m.getCells().values()) {
      // Cells without an appearance count as −1.
      sizes.add(c.appearance == null ? -1 : c.appearance.Header.FontSize);
    }
    return sizes;
  }

  static String event(int id, int objId, int tag, int... witnesses) {
    // Builds one EVENT line with a single TAG and a camera WITNESS (type D, subtype C) for each ID
    // given.
    StringBuilder b = new StringBuilder("<EVENT id=\"" + id + "\" eventtype=\"1\" objId=\"" + objId + "\" from=\"0\" to=\"0\"><TAG id=\"" + tag + "\"/>");
    for (int w : witnesses) {
      b.append("<WITNESS objid=\"" + w + "\" type=\"D\" subtype=\"C\"/>");
    }
    return b.append("</EVENT>").toString();
  }

  static boolean isJpeg(File f) {
    try {
      byte[] b = Files.readAllBytes(f.toPath());
      // A file that is missing, unreadable, 100 bytes or shorter, or lacking the FF D8 start
      // counts as not yet written, so waitFor keeps polling.
      return b.length > 100 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Counts the matching lines from index from onward, under the list's lock.
   */
  static int count(List<String> lines, String text, int from) {
    int n = 0;
    synchronized (lines) {
      for (int i = from; i < lines.size(); i++) {
        n += lines.get(i).contains(text) ? 1 : 0;
      }
    }
    return n;
  }
}
