/*
 * Checks, with no DS or database, the rules the daemon's jobs rely on. These cover how a Monitor's
 * queue merges, splits and replaces commands, how cell geometry is rescaled and snapped to a
 * monitor's resolution, how an APC group picks its next cell, how URLs are parsed and mapped to
 * and from camera object IDs, how cell headers are built under each header format, and how cells
 * and streams classify themselves. A Daemon is built through its private constructor without
 * further setup. hStreamMap holds three cameras that differ on purpose, and the header and URL
 * tests resolve against them. The header helper swaps the static hdrFormat field by reflection and
 * restores it afterwards.
 */
package com.alvotro.vmuxd;

import static com.alvotro.vmuxd.Fixture.*;
import static org.junit.Assert.*;

import com.alvotro.VSDK.SDKException;
import com.alvotro.ds.Appearance;
import com.alvotro.ds.Cell;
import com.alvotro.ds.Stream;
import com.alvotro.skm.elog.iface.Event;
import com.alvotro.vmuxd.apc.APC;
import com.alvotro.vmuxd.apc.APCGroup;
import com.alvotro.vwall.I_Wall;
import com.alvotro.vwall.MonitorInfoImpl;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: queue merging, geometry, APC choice, URLs, headers, stream and cell rules. */
public class RulesTest {
  /**
   * Camera URL prefix; cam appends the object ID and "&authorizationid=0".
   */
  static final String CAM = "rtsp://10.0.0.1:554/xmedia?dev=";
  static Daemon d;

  @BeforeClass
  public static void setUp() throws Exception {
    // The constructor is private, so reflection is used; the (Object) cast passes the empty
    // String[] as the single argument instead of spreading it as varargs.
    Constructor<Daemon> c = Daemon.class.getDeclaredConstructor(String[].class);
    c.setAccessible(true);
    d = c.newInstance((Object) new String[0]);
    // Camera 17 has both UDID and name, 18 lacks a UDID, and 19 lacks a name; these gaps drive the
    // header fallbacks tested below.
    Daemon.hStreamMap.put(17, new Daemon.StreamInfo(17, "10.0.0.1", 554, "C12", "Gate"));
    Daemon.hStreamMap.put(18, new Daemon.StreamInfo(18, "10.0.0.1", 554, "", "Yard"));
    Daemon.hStreamMap.put(19, new Daemon.StreamInfo(19, "10.0.0.1", 554, "U19", ""));
  }

  @AfterClass
  public static void tearDown() {
    // The static map is cleared so other test classes start without these cameras.
    Daemon.hStreamMap.clear();
  }

  static Cell cell(String id, String url, String state) {
    // With both url and state null the cell gets no stream at all; such cells serve as SPLIT
    // arguments and as empty cells.
    return new Cell(null, id, 0, 0, 10, 10, url == null && state == null ? null : new Stream(url, state));
  }

  static Cell cam(int objid, String state) {
    return cell("A", CAM + objid + "&authorizationid=0", state);
  }

  static Cell[] cells(Cell... c) {
    return c;
  }

  static Monitor monitor() {
    // Port 1 and never started: only the queue and geometry methods are used.
    return new Monitor(1, "127.0.0.1", 1, "u", "p", "M", "", "on");
  }

  /** Each queued command as NAME(ids), e.g. "SPLIT(A,B)". */
  static String queue(Monitor m) {
    // Renders the queue as space-separated NAME(ids), keeping each command's argument order.
    return Arrays.stream(m.cmdList()).map(c -> c.Name + "(" + Arrays.stream(c.Args).map(x -> x.ID)
        .collect(Collectors.joining(",")) + ")").collect(Collectors.joining(" "));
  }

  @Test
  public void splitResetsQueueAndAssignMergesIntoIt() {
    Monitor m = monitor();
    m.offerCmd("ASSIGN", cells(cell("A", "rtsp://h/1", "Play")), true);
    // A SPLIT discards the ASSIGN queued before it, leaving only SPLIT(A,B).
    m.offerCmd("SPLIT", cells(cell("A", null, null), cell("B", null, null)), true);
    assertEquals("SPLIT(A,B)", queue(m));
    // An ASSIGN after a SPLIT is merged into it rather than queued: A takes URL h/2, C (not a cell
    // of the split) adds no cell, and MergedCommandCount reads 2 after this ASSIGN.
    m.offerCmd("ASSIGN", cells(cell("A", "rtsp://h/2", "Play"), cell("C", "rtsp://h/3", "Play")), true);
    assertEquals("SPLIT(A,B)", queue(m));
    assertEquals("rtsp://h/2", m.peekCmd().Args[0].Stream.URL);
    assertEquals(2, m.MergedCommandCount);
    assertEquals(0, m.SplitCommandCount);
  }

  @Test
  public void assignAfterAssignJoins() {
    Monitor m = monitor();
    m.offerCmd("ASSIGN", cells(cell("A", "rtsp://h/1", "Play")));
    // An ASSIGN after an ASSIGN joins it: A is replaced in place with the new URL and state, B is
    // appended, and one merge is counted.
    m.offerCmd("ASSIGN", cells(cell("A", "rtsp://h/2", "Pause"), cell("B", "rtsp://h/3", "Play")), true);
    assertEquals("ASSIGN(A,B)", queue(m));
    Stream a = m.peekCmd().Args[0].Stream;
    assertEquals("rtsp://h/2 Pause", a.URL + " " + a.State);
    assertEquals(1, m.MergedCommandCount);
  }

  @Test
  public void ctrlAfterAssignSplitsOffForeignCells() {
    Monitor m = monitor();
    m.offerCmd("ASSIGN", cells(cell("A", "rtsp://h/1", "Play"), cell("B", "rtsp://h/2", "Play")), true);
    // A CTRL is applied onto the queued ASSIGN for A, which keeps URL h/1 and takes state Pause. C
    // is not in that ASSIGN, so it is split off into its own CTRL, and one split is counted.
    m.offerCmd("CTRL", cells(cell("A", null, "Pause"), cell("C", null, "Pause")), true);
    assertEquals("ASSIGN(A,B) CTRL(C)", queue(m));
    Stream a = m.peekCmd().Args[0].Stream;
    assertEquals("rtsp://h/1 Pause", a.URL + " " + a.State);
    assertEquals(1, m.SplitCommandCount);
    assertEquals(0, m.MergedCommandCount);
  }

  @Test
  public void systemCommandsAreNeverMergedInto() {
    Monitor m = monitor();
    // System commands keep their place and content: the second ASSIGN merges into the first ASSIGN
    // (h/4 replaces h/2, and T joins) and not into either system CTRL.
    m.offerSystemCmd("CTRL", cells(cell("S", "rtsp://h/1", "Play")));
    m.offerCmd("ASSIGN", cells(cell("S", "rtsp://h/2", "Play")), true);
    m.offerSystemCmd("CTRL", cells(cell("T", "rtsp://h/3", "Play")));
    m.offerCmd("ASSIGN", cells(cell("S", "rtsp://h/4", "Play"), cell("T", "rtsp://h/5", "Play")), true);
    assertEquals("CTRL(S) ASSIGN(S,T) CTRL(T)", queue(m));
    MonitorCommand[] q = m.cmdList();
    assertEquals("rtsp://h/1", q[0].Args[0].Stream.URL);
    assertEquals("rtsp://h/4", q[1].Args[0].Stream.URL);
    assertEquals("rtsp://h/3", q[2].Args[0].Stream.URL);
    assertEquals(1, m.MergedCommandCount);
    // The SPLIT drops the queued ASSIGN but keeps both system CTRLs ahead of it.
    m.offerCmd("SPLIT", cells(cell("A", null, null)), true);
    assertEquals("CTRL(S) CTRL(T) SPLIT(A)", queue(m));
  }

  @Test
  public void commandMergeKeepsNeedAck() {
    // A QUERY built with null arguments defaults to the SNAPSHOT query type.
    assertEquals(MonitorCommand.QueryType.SNAPSHOT, new MonitorCommand("QUERY", null).QType);
    MonitorCommand a = new MonitorCommand("CTRL", cells(cell("A", "rtsp://h/1", "Play")), false);
    MonitorCommand b = new MonitorCommand("CTRL", cells(cell("A", null, "Stop")), true);
    // After the merge, a needs an ack because b did, b's arguments are taken (b.Args is null), and
    // b's Stop state overrides a's Play.
    a.merge(b, MonitorCommand.MergeType.SPLIT);
    assertTrue(a.NeedAck);
    assertNull(b.Args);
    assertEquals(Stream.TState.Stop, a.Args[0].Stream.State);
  }

  static I_Wall.MonitorInfo.MonCell mon(MonitorInfoImpl mi, String id, int x, int y, int w, int h) {
    // Only the ID and geometry matter here; the remaining arguments are fixed fillers.
    return mi.addCell(id, x, y, w, h, 0, 0, 0, 0, "Empty", "Cell", 0, 0, null, -1, -1, 0, 0, null, 0, 0, true, 0, true);
  }

  static String geo(I_Wall.MonitorInfo.MonCell c) {
    return c.x + "," + c.y + "," + c.w + "," + c.h;
  }

  @Test
  public void cellGeometryScalesAndSnapsToNeighbours() {
    Monitor m = monitor();
    // The monitor is 1280x720 while the layout is 1920x1080, a scale of 2/3.
    m.setHorizontalRes(1280);
    m.setVerticalRes(720);
    MonitorInfoImpl mi = new MonitorInfoImpl(1, "M", "", 1920, 1080, 3, 0);
    I_Wall.MonitorInfo.MonCell tl = mon(mi, "TL", 0, 0, 1000, 540), tr = mon(mi, "TR", 1000, 0, 920, 540),
        b = mon(mi, "B", 0, 540, 1920, 540);
    // The split lines scale to x 1000 × 2/3 ≈ 666 and y 540 × 2/3 = 360. Cells that meet a
    // neighbour stop one short of it (TL is 665 by 359), while edges on the monitor border reach
    // it exactly (666 + 614 = 1280, 360 + 360 = 720).
    m.adjustCellGeometry(mi);
    assertEquals("0,0,665,359", geo(tl));
    assertEquals("666,0,614,359", geo(tr));
    assertEquals("0,360,1280,360", geo(b));
    MonitorInfoImpl same = new MonitorInfoImpl(1, "M", "", 1280, 720, 2, 0);
    I_Wall.MonitorInfo.MonCell l = mon(same, "L", 0, 0, 640, 720), r = mon(same, "R", 640, 0, 640, 720);
    // At equal resolution the geometry comes out unchanged.
    m.adjustCellGeometry(same);
    assertEquals("0,0,640,720 640,0,640,720", geo(l) + " " + geo(r));
  }

  static APC busy(APC a, long utc) {
    // A non-null event marks the APC as busy, and utc records when it became busy; nextCell
    // compares utc to find the oldest.
    a.event = new Event();
    a.utc = utc;
    return a;
  }

  @Test
  public void apcNextCellTakesFirstFreeAfterLastThenOldest() {
    APCGroup g = new APCGroup(7);
    APC a0 = new APC(7, 1, "A"), a1 = new APC(7, 1, "B"), a2 = new APC(7, 1, "C");
    g.add(a0);
    g.add(a1);
    g.add(a2);
    // With all three free, picks follow insertion order: a0, then a1.
    assertSame(a0, g.nextCell());
    assertSame(a1, g.nextCell());
    busy(a1, 10);
    // The search starts after the last pick (a1), so a2 is next.
    assertSame(a2, g.nextCell());
    busy(a0, 30);
    busy(a2, 20);
    a1.event = null;
    // Only a1 is free, so it is picked even though it comes before the last pick.
    assertSame(a1, g.nextCell());
    busy(a1, 40);
    // All are busy, so the one with the oldest utc wins: a2 at 20, against 30 and 40.
    assertSame(a2, g.nextCell());
    a0.event = a2.event = null;
    // After a2 the search wraps to the start and finds a0 free.
    assertSame(a0, g.nextCell());
    // A group with no cells gives null.
    assertNull(new APCGroup(8).nextCell());
  }

  @Test
  public void parseUrlSplitsPartsAndDropsRefresh() {
    // Spaces around the URL are trimmed and the port is kept out of host. refresh=15 goes into
    // refresh and is dropped from url, while path keeps it.
    Daemon.URLParsed w = Daemon.parseURL(" http://user:pw@host.example:8080/a/b?x=1&refresh=15 ");
    assertEquals("http|user:pw|host.example|/a/b?x=1&refresh=15", w.scheme + "|" + w.userInfo + "|" + w.host + "|" + w.path);
    assertEquals(15, w.refresh);
    assertEquals("http://user:pw@host.example:8080/a/b?x=1", w.url);
    assertTrue(w.isValidWeb() && !w.isValidVNC() && !w.isAlertLog());
    // A VNC URL with no path yields host "desk" and an empty path.
    Daemon.URLParsed v = Daemon.parseURL("vnc://desk:5900");
    assertTrue(v.isValidVNC() && !v.isValidWeb());
    assertEquals("desk|", v.host + "|" + v.path);
    // Without a scheme the syntax check fails, and the URL is not valid.
    Daemon.URLParsed bad = Daemon.parseURL("desk:5900");
    assertFalse(bad.syntaxOk || bad.isValid());
    // The scheme is matched regardless of case, and a VNC URL with no host counts as empty.
    assertTrue(Daemon.parseURL("VNC://").isEmptyVNC());
    assertTrue(Daemon.parseURL("http://").isEmptyWeb() && !Daemon.parseURL("http://").isAlertLog());
    // A URL is an alert log if its host is "alertlog" or its path leads to AlertLog.php.
    assertTrue(Daemon.parseURL("http://alertlog").isAlertLog());
    assertTrue(Daemon.parseURL("https://srv/TibcoGI/JSXAPPS/mx/js/AlertLog/AlertLog.php?m=1").isAlertLog());
    // refresh is taken only from web URLs; an RTSP URL keeps refresh 0.
    assertEquals(0, Daemon.parseURL("rtsp://10.0.0.1:554/x?dev=1&refresh=5").refresh);
  }

  @Test
  public void wallSchemaAndPreferredFontSize() {
    // Entries are separated by ';' and read as row,col,objid. In the asserted cases, object 0,
    // negative IDs, empty entries, non-numeric IDs and entries with a fourth field add nothing.
    assertEquals(new HashSet<Integer>(Arrays.asList(101)), Daemon.TWall.parseSchema("1,1,101;1,2,0;;2,1,x"));
    assertEquals(new HashSet<Integer>(Arrays.asList(101, 102)), Daemon.TWall.parseSchema("1,1,101;1,2,102;2,1,103,4;2,2,-5"));
    Monitor m = monitor();
    m.setHorizontalRes(1280);
    m.setVerticalRes(1024);
    // In both cases shown, the second argument is returned: for a 1280x1024 monitor and for a
    // 1500x1000 one.
    assertEquals(18, Daemon.TWall.choosePreferredFontSize(24, 18, m));
    m.setHorizontalRes(1500);
    m.setVerticalRes(1000);
    assertEquals(24, Daemon.TWall.choosePreferredFontSize(18, 24, m));
  }

  /** The header setCellText gives the cell under the header format f. */
  static String header(Daemon.HeaderFormat f, Cell c, int objid, boolean tour) {
    // hdrFormat is static, so it is swapped by reflection and restored in the finally block even
    // when setCellText throws.
    Object old = get(Daemon.class, null, "hdrFormat");
    set(Daemon.class, null, "hdrFormat", f);
    try {
      // The 20 passed here becomes the header font size, as cameraHeaderFollowsHeaderFormat
      // asserts.
      d.setCellText(c, objid, tour, 20);
      return c.getText();
    } finally {
      set(Daemon.class, null, "hdrFormat", old);
    }
  }

  @Test
  public void cameraHeaderFollowsHeaderFormat() {
    // NAME falls back to the object ID when the camera has no name (19); UDID falls back to "#"
    // plus the ID when it has no UDID (18).
    assertEquals("Gate", header(Daemon.HeaderFormat.NAME, cam(17, "Play"), 17, false));
    assertEquals("19", header(Daemon.HeaderFormat.NAME, cam(19, "Play"), 19, false));
    assertEquals("C12", header(Daemon.HeaderFormat.UDID, cam(17, "Play"), 17, false));
    assertEquals("#18", header(Daemon.HeaderFormat.UDID, cam(18, "Play"), 18, false));
    Cell c = cam(17, "Play");
    // With objid 0 the camera is found from the URL's dev parameter. UDID_NAME yields "[UDID]
    // name", or "#ID name" without a UDID, and an unknown camera (99) yields "".
    assertEquals("[C12] Gate", header(Daemon.HeaderFormat.UDID_NAME, c, 0, false));
    assertEquals(20, c.appearance.Header.FontSize);
    assertEquals("#18 Yard", header(Daemon.HeaderFormat.UDID_NAME, cam(18, "Play"), 0, false));
    assertEquals("", header(Daemon.HeaderFormat.UDID_NAME, cam(99, "Play"), 0, false));
    assertEquals("", header(Daemon.HeaderFormat.EMPTY, cam(17, "Play"), 17, false));
  }

  @Test
  public void tourVncWebAndAlertLogHeaders() {
    Daemon.HeaderFormat f = Daemon.HeaderFormat.UDID_NAME;
    // Tour cells get a "T: " prefix, and an empty tour cell shows "T: (empty)". VNC and web
    // headers get no prefix even on tour. A web header keeps only the scheme and host, and EMPTY
    // suppresses the text for every kind of source.
    assertEquals("T: [C12] Gate", header(f, cam(17, "Play"), 17, true));
    assertEquals("T: (empty)", header(f, cell("A", "", "Empty"), 0, true));
    assertEquals("[VNC] desk", header(f, cell("A", "vnc://desk:5900", "Play"), 0, true));
    assertEquals("[VNC] (Empty)", header(f, cell("A", "vnc://", "Play"), 0, false));
    assertEquals("https://example.com", header(f, cell("A", "https://example.com:8443/p?refresh=5", "Play"), 0, true));
    assertEquals("Alert Log", header(f, cell("A", "http://alertlog/x", "Play"), 0, false));
    assertEquals("[WWW] (Empty)", header(f, cell("A", "http://", "Play"), 0, false));
    assertEquals("", header(Daemon.HeaderFormat.EMPTY, cell("A", "vnc://desk:5900", "Play"), 0, true));
  }

  @Test
  public void objidForUrlCodesAndResolution() throws Exception {
    // Sources that are not cameras get fixed codes: −1 for empty or null, −2 for VNC and −3 for
    // web, with the scheme matched regardless of case.
    assertEquals(-1, (int) Daemon.getObjidForUrl(""));
    assertEquals(-1, (int) Daemon.getObjidForUrl(null));
    assertEquals(-2, (int) Daemon.getObjidForUrl("VNC://desk"));
    assertEquals(-3, (int) Daemon.getObjidForUrl("https://x"));
    assertEquals(17, (int) Daemon.getObjidForUrl(CAM + "17&authorizationid=0"));
    // The set acts as extra known IDs, so 99 resolves here. Without it, 99 fails, and so does dev
    // 17 on port 555, because the lookup also matches the host and port (17 is registered on 554).
    assertEquals(99, (int) Daemon.getObjidForUrl(CAM + "99&authorizationid=0", new HashSet<Integer>(Arrays.asList(99))));
    for (String url : new String[] {CAM + "99&authorizationid=0", "rtsp://10.0.0.1:555/xmedia?dev=17&authorizationid=0"}) {
      try {
        Daemon.getObjidForUrl(url);
        fail("resolved " + url);
      } catch (SDKException ex) {
        assertTrue(ex.getMessage(), ex.getMessage().contains("cannot resolve OBJID"));
      }
    }
  }

  @Test
  public void urlForObjidAppendsOptionsAndTicket() throws Exception {
    // Object 0 maps to an empty URL.
    assertEquals("", Daemon.getUrlForObjid(0));
    assertEquals(CAM + "17&authorizationid=0", Daemon.getUrlForObjid(17));
    String url = Daemon.getUrlForObjid(17, 100, 200, 150, 2, 0, 5);
    // start and end come from the second and third arguments, and the fourth (150) adds nothing to
    // the URL. analytics, streamnum and audio (prefixed "a") follow, authorizationid comes last,
    // and the round trip gives 17 back.
    assertEquals(CAM + "17&start=100&end=200&analytics=2&streamnum=0&audio=a5&authorizationid=0", url);
    assertEquals(17, (int) Daemon.getObjidForUrl(url));
  }

  @Test
  public void cellKindFollowsUrlAndState() {
    // Kind detection ignores scheme case, and a stopped camera still counts as video.
    Cell video = cam(17, "Stop"), vnc = cell("A", "VNC://desk", "Play"), web = cell("A", "HTTPS://x", "Pause");
    assertTrue(video.isVideo() && !video.isVNC() && !video.isWeb() && !video.empty());
    assertTrue(vnc.isVNC() && !vnc.isVideo() && !vnc.isWeb());
    assertTrue(web.isWeb() && !web.isVideo() && !web.isVNC());
    assertEquals(Cell.TCellType.Web, web.getType());
    // The states Empty, None and Destroyed, an empty URL, or no stream at all each make the cell
    // empty and of no kind.
    for (Cell e : cells(cam(17, "Empty"), cam(17, "None"), cam(17, "Destroyed"), cell("A", "", "Play"),
        cell("A", null, null))) {
      assertTrue(e.empty());
      assertFalse(e.isVideo() || e.isVNC() || e.isWeb());
    }
  }

  @Test
  public void streamArchiveRangeAndAuthId() {
    // The &amp; entities are decoded, and with no position given Position starts at From (100). A
    // non-zero authorizationid counts as an auth ID, and the archive check needs start: end alone
    // leaves 0-0.
    Stream arc = new Stream(CAM + "17&amp;start=100&amp;end=200&amp;authorizationid=master", "Play");
    assertEquals(CAM + "17&start=100&end=200&authorizationid=master", arc.URL);
    assertEquals("100-200@100", arc.From + "-" + arc.To + "@" + arc.Position);
    assertTrue(arc.isArchive() && arc.hasAuthId());
    Stream live = new Stream(CAM + "17&end=200&authorizationid=0", "Play");
    assertEquals("0-0", live.From + "-" + live.To);
    assertFalse(live.isArchive() || live.hasAuthId());
  }

  @Test
  public void cellOptionsReadFromUrl() {
    Cell c = cell("A", CAM + "17&analytics=2&streamnum=12&audio=a5&authorizationid=0", "Play");
    // The options are parsed from a camera URL. When they are absent the results are −1, −1 and 0;
    // a VNC URL gives −1 for all three even when they are present.
    assertEquals("2 12 5", c.getAnalyticsMode() + " " + c.getStreamNumber() + " " + c.getAudioObjid());
    Cell plain = cam(17, "Play");
    assertEquals("-1 -1 0", plain.getAnalyticsMode() + " " + plain.getStreamNumber() + " " + plain.getAudioObjid());
    Cell vnc = cell("A", "vnc://desk?analytics=2&streamnum=1&audio=a5&x", "Play");
    assertEquals("-1 -1 -1", vnc.getAnalyticsMode() + " " + vnc.getStreamNumber() + " " + vnc.getAudioObjid());
  }

  @Test
  public void equalSourceComparesCameraDevice() {
    Cell a = cam(17, "Play");
    // Cameras compare by device: the same dev with a different authorization or state is equal. A
    // VNC URL carrying dev=17 never equals a camera, and web URLs differing only in their query
    // are unequal.
    assertTrue(a.equalSource(cell("B", CAM + "17&authorizationid=master", "Pause")));
    assertFalse(a.equalSource(cam(18, "Play")));
    assertFalse(a.equalSource(cell("B", "vnc://x?dev=17&", "Play")));
    assertFalse(cell("A", "http://x/?dev=1&a", "Play").equalSource(cell("B", "http://x/?dev=1&b", "Play")));
    assertTrue(cell("A", "vnc://x", "Play").equalSource(cell("B", "vnc://x", "Stop")));
    // Two stream-less cells are equal, but a stream-less cell and a camera are not.
    assertTrue(cell("A", null, null).equalSource(cell("B", null, null)));
    assertFalse(cell("A", null, null).equalSource(a));
  }

  @Test
  public void licenseLimitationSizesFollowCell() {
    Cell big = new Cell(null, "A", 0, 0, 1920, 1080), small = new Cell(null, "B", 0, 0, 320, 240),
        tiny = new Cell(null, "C", 0, 0, 100, 100);
    // The limitation is applied to three cell sizes. By the asserts, the border width falls 250,
    // 46, 20 as the cell shrinks, and the font goes from 96 to 35 for both smaller cells.
    for (Cell c : cells(big, small, tiny)) {
      c.applyLicenseLimitation();
    }
    Appearance.THeader h = big.appearance.Header;
    assertEquals("License has expired/Bottom/Arial/96", h.Text + "/" + h.Location + "/" + h.FontFamily + "/" + h.FontSize);
    assertEquals(Color.red, h.RGB);
    assertEquals(Appearance.TBorder.TState.On, big.appearance.Border.State);
    assertEquals(250, big.appearance.Border.Width);
    assertEquals("46/35", small.appearance.Border.Width + "/" + small.appearance.Header.FontSize);
    assertEquals("20/35", tiny.appearance.Border.Width + "/" + tiny.appearance.Header.FontSize);
  }
}
