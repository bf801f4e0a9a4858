package com.alvotro.vmuxd;

import static com.alvotro.vmuxd.Fixture.*;
import static org.junit.Assert.*;

import com.alvotro.VSDK.I_ParamData;
import com.alvotro.VSDK.I_ParamDataImpl;
import com.alvotro.ds.Appearance;
import com.alvotro.ds.Cell;
import com.alvotro.ds.Stream;
import com.alvotro.ds.TreeNode;
import com.alvotro.vmuxd.alert.AlertLog;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Wall requests through the daemon's client thread, request errors and the merging of queued commands. */
public class WallRequestTest {
  /**
   * Prefix of a camera URL; tests append the camera id and often "&" to match one device exactly.
   */
  static final String CAM = "rtsp://127.0.0.1:554/xmedia?dev=";
  /**
   * Header text the daemon puts on camera cells here, seen in DS lines and in get_mon_status.
   */
  static final String EXPIRED = "License has expired";
  static DS ds1, ds2;
  static Daemon d;
  static Monitor m1, m2;
  /** Cell URLs of monitor 102 as imported with each ASSIGN acknowledgement. */
  static final List<Map<String, String>> assignAcks = Collections.synchronizedList(new ArrayList<>());

  @BeforeClass
  public static void setUp() throws Exception {
    loadExampleData();
    ds1 = new DS("admin", "admin");
    ds2 = new DS("admin", "admin");
    d = newDaemon();
    m1 = addMonitor(d, 101, ds1);
    m2 = addMonitor(d, 102, ds2);
    // The listener ignores every callback but commandExecuted, and there only ASSIGN
    // acknowledgements.
    m2.addCommandListener(new CommandListener() {
      public void commandExecuted(Monitor mon, String tag, TreeNode answer) {
        if (tag.equals("ASSIGN")) {
          Map<String, String> urls = new HashMap<>();
          // The cell map is copied under the monitor's lock, so each entry in assignAcks is one
          // consistent snapshot.
          synchronized (mon) {
            mon.getCells().forEach((id, c) -> urls.put(id, c.Stream.URL));
          }
          assignAcks.add(urls);
        }
      }

      public void queryResult(Monitor mon, String tag, TreeNode answer) {}

      public void notificationReceived(Monitor mon, String tag, TreeNode answer) {}

      public void commandFailed(Monitor mon, String tag, TreeNode answer) {}
    });
  }

  @AfterClass
  public static void tearDown() {
    stopMonitors(d);
    ds1.stop();
    ds2.stop();
  }

  static String ok(String line) throws Exception {
    String r = request(d, line);
    assertTrue(r, r.contains("<STATUS value=\"OK\""));
    // The reply is returned so callers can parse it.
    return r;
  }

  static void failed(String line, String msg) throws Exception {
    String r = request(d, line);
    // The reply escapes quotes as &apos;, so they are turned back before matching messages such as
    // "no 'WCMD' param in request".
    assertTrue(r, r.contains("<STATUS value=\"FAILED\"") && r.replace("&apos;", "'").contains(msg));
  }

  /** Splits the monitor by a split_mon request and waits until the DS reports exactly these cells. */
  static void split(Monitor m, DS ds, String body, String... ids) throws Exception {
    // The mark taken before the request keeps an earlier SPLIT line from satisfying the wait; ids
    // "A", "B" wait for "SPLIT 2 cells".
    int k = ds.mark();
    ok("<WCMD request=\"cmd:split_mon\"/><MON ID=\"" + m.getObjectId() + "\"/>" + body);
    ds.await("SPLIT " + ids.length + " cells", k);
    waitFor(() -> {
      synchronized (m) {
        // The key set must equal the ids exactly, so a leftover cell from an earlier test keeps
        // the wait going.
        return m.getCells().keySet().equals(new HashSet<>(Arrays.asList(ids))) && m.getQueueSize() == 0;
      }
    }, 10000);
  }

  /** The cell as get_mon_status lists it. */
  static I_ParamData.I_Param status(Monitor m, String id) throws Exception {
    I_ParamDataImpl p = new I_ParamDataImpl();
    // The reply's WCMD holds monitors whose children are cells; the first cell whose id attribute
    // matches is returned, null when none does.
    p.fromXML(ok("<WCMD request=\"cmd:get_mon_status\"/><MON ID=\"" + m.getObjectId() + "\"/>"));
    I_ParamData.I_Param wcmd = p.getParam("WCMD");
    for (int i = 0; i < wcmd.getChildrenCount(); i++) {
      I_ParamData.I_Param mon = wcmd.getChildParam(i);
      for (int j = 0; j < mon.getChildrenCount(); j++) {
        if (id.equals(mon.getChildParam(j).getAttrValue("id"))) {
          return mon.getChildParam(j);
        }
      }
    }
    return null;
  }

  /** Waits until the monitor's cell (as imported from the DS) has a URL starting so. */
  static void awaitUrl(Monitor m, String id, String url) {
    waitFor(() -> {
      Cell c = m.getCellById(id);
      return c != null && c.Stream != null && c.Stream.URL != null && c.Stream.URL.startsWith(url);
    }, 10000);
  }

  static String assign(int mon, String id, int cam) {
    // Callers wrap one or more of these in a cmd:assign WCMD.
    return "<ASSIGN MONID=\"" + mon + "\" id=\"" + id + "\" SrcOBJID=\"" + cam + "\" STATE=\"Play\"/>";
  }

  @Test
  public void monitorListAndStatus() throws Exception {
    String list = ok("<WCMD request=\"cmd:get_mon_list\"/>");
    assertTrue(list, list.contains("<MON ID=\"101\" NAME=\"M101\"") && list.contains("<MON ID=\"102\" NAME=\"M102\""));
    split(m2, ds2, "<SPLIT><CELL id=\"S\" X=\"10\" Y=\"20\" W=\"300\" H=\"200\" SrcOBJID=\"1001\"/></SPLIT>", "S");
    assertTrue(ok("<WCMD request=\"cmd:get_mon_status\"/><MON ID=\"102\"/>").contains("state=\"connected\""));
    I_ParamData.I_Param s = status(m2, "S");
    // Joining all attributes into one string shows every mismatch at once; SCALE defaults to Cell.
    assertEquals("10 20 300 200 1001 Play Cell " + EXPIRED, s.getAttrValue("X") + " " + s.getAttrValue("Y") + " "
        + s.getAttrValue("W") + " " + s.getAttrValue("H") + " " + s.getAttrValue("SrcOBJID") + " "
        + s.getAttrValue("STATE") + " " + s.getAttrValue("SCALE") + " " + s.getAttrValue("text"));
  }

  @Test
  public void splitMatrixGivesEveryCellTheAppearance() throws Exception {
    // A 2x2 matrix yields cells named "Cell row.col", each given the same header and border.
    split(m1, ds1, "<SPLIT/><MATRIX rows=\"2\" cols=\"2\"/><APPEARANCE><HEADER TEXT=\"Lobby\" RGB=\"123456\"/>"
        + "<BORDER STATE=\"On\" WIDTH=\"3\" RGB=\"ABCDEF\"/></APPEARANCE>", "Cell 0.0", "Cell 0.1", "Cell 1.0", "Cell 1.1");
    synchronized (m1) {
      for (Cell c : m1.getCells().values()) {
        assertEquals(c.ID, "Lobby", c.appearance.Header.Text);
        // The RGB attributes are hex values, so "123456" is compared with new Color(0x123456).
        assertEquals(c.ID, new Color(0x123456), c.appearance.Header.RGB);
        assertEquals(c.ID, Appearance.TBorder.TState.On, c.appearance.Border.State);
        assertEquals(c.ID, 3, c.appearance.Border.Width);
        assertEquals(c.ID, new Color(0xABCDEF), c.appearance.Border.RGB);
      }
    }
  }

  @Test
  public void splitExplicitCellsGetSourcesApcAndTour() throws Exception {
    split(m1, ds1, "<SPLIT><CELL id=\"A\" SrcOBJID=\"1001\" volume=\"5\"/><CELL id=\"B\" SrcOBJID=\"0\" weburl=\"http://alertlog\"/>"
        + "<CELL id=\"C\" SrcOBJID=\"0\" vncurl=\"vnc://desk:5900\"/><CELL id=\"D\" SrcOBJID=\"1002\" GROUPID=\"7\"/>"
        + "<touring CELL=\"A\" delay=\"5\"><SRC>1001</SRC><SRC presetid=\"2\">1002</SRC></touring></SPLIT>", "A", "B", "C", "D");
    assertEquals(EXPIRED, m1.getCellById("A").getText());
    assertTrue(m1.getCellById("A").Stream.URL.startsWith(CAM + "1001&"));
    assertEquals(5, m1.getCellById("A").Stream.Volume);
    assertTrue(m1.getCellById("B").Stream.URL, m1.getCellById("B").Stream.URL.contains(AlertLog.ALERTLOG_MASTER_PATH + "?userid=0"));
    // A vncurl is used as the stream URL unchanged.
    assertEquals("vnc://desk:5900", m1.getCellById("C").Stream.URL);
    assertTrue(m1.getCellById("D").Stream.URL.startsWith(CAM + "1002&"));
    assertEquals("http://alertlog", status(m1, "B").getAttrValue("weburl"));
    assertEquals("vnc://desk:5900", status(m1, "C").getAttrValue("vncurl"));
    assertEquals("7", status(m1, "D").getAttrValue("GROUPID"));
    // GROUPID 7 on a cell also registers it in the event processor's APC map.
    assertEquals(7, d.getEventProcessor().getMonitorAPCMap(101).get("D").groupID);
    CellTour t = m1.getTouring("A");
    assertNotNull(t);
    assertEquals(5, t.delay);
    assertEquals(2, t.get_sources().length);
    assertEquals(1002, t.get_sources()[1].srcid);
    assertEquals(2, t.get_sources()[1].presetid);
  }

  @Test
  public void splitWithDuplicateCellIdFailsAndKeepsMonitor() throws Exception {
    split(m1, ds1, "<SPLIT><CELL id=\"X\"/><CELL id=\"Y\"/></SPLIT>", "X", "Y");
    int k = ds1.mark();
    failed("<WCMD request=\"cmd:split_mon\"/><MON ID=\"101\"/><SPLIT><CELL id=\"A\" SrcOBJID=\"1001\"/>"
        + "<CELL id=\"A\" SrcOBJID=\"1002\"/></SPLIT>", "Duplicate Cell ID found (A)");
    // The ASSIGN is sent after the refused split, and the lines up to its arrival are checked for
    // a SPLIT.
    ok("<WCMD request=\"cmd:assign\">" + assign(101, "X", 1001) + "</WCMD>");
    ds1.await("ASSIGN X", k);
    synchronized (ds1.lines) {
      assertFalse(ds1.lines.toString(), ds1.lines.subList(k, ds1.lines.size()).toString().contains("SPLIT"));
    }
    synchronized (m1) {
      assertEquals(new HashSet<>(Arrays.asList("X", "Y")), m1.getCells().keySet());
    }
  }

  @Test
  public void assignPutsCameraIntoCell() throws Exception {
    split(m2, ds2, "<SPLIT><CELL id=\"A\"/><CELL id=\"B\"/></SPLIT>", "A", "B");
    int k = ds2.mark();
    ok("<WCMD request=\"cmd:assign\">" + assign(102, "A", 1002)
        + "<ASSIGN MONID=\"102\" id=\"B\" SrcOBJID=\"0\" weburl=\"http://example.com/page\"/></WCMD>");
    // A camera ASSIGN ends with the Play state and the header text.
    assertTrue(ds2.await("ASSIGN A URL=\"" + CAM + "1002&", k).endsWith("\" Play header=\"" + EXPIRED + "\""));
    // A weburl is sent with "?refresh=0" appended.
    ds2.await("ASSIGN B URL=\"http://example.com/page?refresh=0\" Play", k);
    awaitUrl(m2, "A", CAM + "1002&");
    I_ParamData.I_Param a = status(m2, "A");
    assertEquals("1002", a.getAttrValue("SrcOBJID"));
    assertEquals("Play", a.getAttrValue("STATE"));
    assertEquals(EXPIRED, a.getAttrValue("text"));
  }

  @Test
  public void assignWithSessionHidesCameraTheUserLacks() throws Exception {
    split(m2, ds2, "<SPLIT><CELL id=\"A\"/><CELL id=\"B\"/></SPLIT>", "A", "B");
    int k = ds2.mark();
    // The user2sid session may show camera 1001 but not 1003.
    ok("<WCMD request=\"cmd:assign\">" + assign(102, "A", 1001) + assign(102, "B", 1003) + "</WCMD><S ID=\"user2sid\"/>");
    ds2.await("ASSIGN A URL=\"" + CAM + "1001&", k);
    ds2.await("ASSIGN B URL=\"\" Empty header=\"Media authorization error\"", k);
    awaitUrl(m2, "A", CAM + "1001&");
    I_ParamData.I_Param b = status(m2, "B");
    assertEquals("Empty", b.getAttrValue("STATE"));
    assertEquals("Media authorization error", b.getAttrValue("text"));
    // The hidden camera leaves the cell with an empty URL.
    assertEquals("", m2.getCellById("B").Stream.URL);
  }

  @Test
  public void controlChangesScaleAndStateOrFailsForUnknownCell() throws Exception {
    split(m1, ds1, "<SPLIT><CELL id=\"A\" SrcOBJID=\"1001\"/><CELL id=\"B\"/><CELL id=\"N\"/></SPLIT>", "A", "B", "N");
    // Cell N has no stream, yet a CTRL line for it is still expected.
    m1.getCellById("N").Stream = null; // a cell without a stream, kept so while the DS reports it empty
    int k = ds1.mark();
    ok("<WCMD request=\"cmd:control\"><CELL ID=\"A\" MONID=\"101\" SCALE=\"Proportional\" STATE=\"Pause\" volume=\"0\"/>"
        + "<CELL ID=\"N\" MONID=\"101\" SCALE=\"Proportional\" STATE=\"Play\"/></WCMD><CELL/>");
    ds1.await("CTRL N", k);
    ds1.await("CTRL A Pause scale=Proportional", k);
    waitFor(() -> m1.getCellById("A").Scale == Cell.TScale.Proportional
        && m1.getCellById("A").Stream.State == Stream.TState.Pause, 10000);
    // An unknown cell id fails the whole control request.
    failed("<WCMD request=\"cmd:control\"><CELL ID=\"Z\" MONID=\"101\" SCALE=\"Cell\" STATE=\"Play\"/></WCMD><CELL/>",
        "No cell Z found!");
  }

  @Test
  public void setApcThenRemoveApc() throws Exception {
    split(m1, ds1, "<SPLIT><CELL id=\"A\" SrcOBJID=\"1001\"/><CELL id=\"B\"/></SPLIT>", "A", "B");
    String apc = "<apc MONID=\"101\" CELLID=\"A\" GROUPID=\"9\"/></WCMD>";
    int k = ds1.mark();
    ok("<WCMD request=\"cmd:set_apc\">" + apc);
    // Setting an APC group empties the cell; the mark keeps the wait to lines from this request.
    ds1.await("ASSIGN A URL=\"\" Empty", k);
    waitFor(() -> m1.getCellById("A").empty(), 10000);
    assertEquals(9, d.getEventProcessor().getMonitorAPCMap(101).get("A").groupID);
    assertEquals("9", status(m1, "A").getAttrValue("GROUPID"));
    k = ds1.mark();
    ok("<WCMD request=\"cmd:remove_apc\">" + apc);
    ds1.await("ASSIGN A URL=\"\" Empty", k);
    assertNull(d.getEventProcessor().getMonitorAPCMap(101).get("A"));
    // After remove_apc the cell lists GROUPID 0 and has no APC entry.
    assertEquals("0", status(m1, "A").getAttrValue("GROUPID"));
  }

  @Test
  public void displayFeaturesAreDisabled() throws Exception {
    for (String cmd : new String[] {"get_dsp_list", "assign_dsp", "screenshot"}) {
      // All three display commands are refused with the same message.
      failed("<WCMD request=\"cmd:" + cmd + "\"/>", "feature temporary disabled");
    }
  }

  @Test
  public void requestErrors() throws Exception {
    failed("<MON ID=\"101\"/>", "no 'WCMD' param in request");
    failed("<WCMD request=\"cmd:nope\"/>", "unknown command 'cmd:nope'");
    // The request lacks its closing "/>", so it fails to parse.
    failed("<WCMD request=\"cmd:get_mon_list\"", "failed to parse request");
    // An unknown session id is refused even from a loopback client.
    failed("<WCMD request=\"cmd:assign\">" + assign(101, "A", 1001) + "</WCMD><S ID=\"nosuchsid\"/>", "invalid session");
  }

  @Test
  public void nonLoopbackClientNeedsSession() throws Exception {
    InetAddress own = null;
    for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress a : Collections.list(n.getInetAddresses())) {
        // The last non-loopback, non-link-local address of an up interface is used; the test is
        // skipped when there is none.
        if (n.isUp() && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
          own = a;
        }
      }
    }
    Assume.assumeNotNull(own);
    // Binding the server and connecting the client on that address gives the daemon a non-loopback
    // peer.
    try (ServerSocket ss = new ServerSocket(0, 1, own); Socket client = new Socket(own, ss.getLocalPort())) {
      // The request is written before the connection is accepted; the socket buffers it until the
      // client thread reads it.
      new PrintStream(client.getOutputStream()).println("<WCMD request=\"cmd:get_mon_list\"/>");
      d.new ClientThread(ss.accept()).start();
      String r = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
      // Without an S session element such a client is refused.
      assertTrue(r, r.contains("<STATUS value=\"FAILED\" message=\"no &apos;S&apos; param in request\""));
    }
  }

  @Test
  public void userCommandsQueuedTogetherAreMerged() throws Exception {
    split(m2, ds2, "<SPLIT><CELL id=\"A\"/><CELL id=\"B\"/></SPLIT>", "A", "B");
    // Clones are offered, so the monitor's own cells stay unchanged until the DS acknowledges.
    Cell a = (Cell) m2.getCellById("A").clone(), b = (Cell) m2.getCellById("B").clone();
    a.Stream = new Stream(CAM + "1001", Stream.TState.Play);
    b.Stream = new Stream(CAM + "1002", Stream.TState.Play);
    assignAcks.clear();
    // Holding the monitor keeps the supervisor from polling between the two offers.
    synchronized (m2) {
      m2.offerCmd("ASSIGN", new Cell[] {a}, true);
      m2.offerCmd("ASSIGN", new Cell[] {b}, true);
    }
    waitFor(() -> !assignAcks.isEmpty(), 10000);
    // The first acknowledgement already holds both URLs, so the two ASSIGNs reached the DS as one
    // command.
    assertEquals(CAM + "1001", assignAcks.get(0).get("A"));
    assertEquals(CAM + "1002", assignAcks.get(0).get("B"));
  }
}
