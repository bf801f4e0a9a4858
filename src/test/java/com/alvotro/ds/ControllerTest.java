/*
 * Tests the Controller client against a DS process that the fixture starts. One shared Controller
 * logs in and queries the hardware once for the whole class, and its sink appends every reply the
 * DS sends to the shared acks list. Each test sends requests through ack, which waits for the
 * first reply after the send that has the wanted ACK type and topic, and asserts that it
 * succeeded. When a test also needs proof that the DS acted, it takes a console mark first and
 * awaits a matching line after it. One test feeds hand-written XML replies to a Controller that
 * never connects, so it checks decoding with no server.
 */
package com.alvotro.ds;

import static com.alvotro.vmuxd.Fixture.waitFor;
import static org.junit.Assert.*;

import com.alvotro.vmuxd.Fixture.DS;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The com.alvotro.ds calls the daemon does not use, against the DS stand-in; reply decoding. */
public class ControllerTest {
  static DS ds;
  static Controller ctl;
  /**
   * The Controller's receiving side appends to this list while test threads scan it, so both sides
   * lock the list itself.
   */
  static final List<Acknowledge> acks = new ArrayList<Acknowledge>();

  /**
   * Lets a request that throws checked exceptions be passed to ack as a lambda.
   */
  interface Send {
    void run() throws Exception;
  }

  @BeforeClass
  public static void setUp() throws Exception {
    ds = new DS("admin", "admin");
    // The sink only records replies; connect and disconnect events are ignored.
    ctl = new Controller("127.0.0.1", ds.port, new AcknowledgeSink() {
      public void onConnect() {
      }

      public void onReceive(Acknowledge ack) {
        synchronized (acks) {
          acks.add(ack);
        }
      }

      public void onDisconnect() {
      }
    });
    // Both must succeed before any test runs, because the tests later look up display "1", and a
    // hardware query reply is what supplies displays (repliesDecodeCells shows this for display
    // 7).
    assertTrue(ctl.login("admin", "admin"));
    assertTrue(ctl.queryHW());
  }

  @AfterClass
  public static void tearDown() {
    // The Controller is closed before its DS process is killed.
    ctl.close();
    ds.stop();
  }

  /** Sends a request and returns the first acknowledgement of that type (and topic) that follows it. */
  static Acknowledge ack(String type, String topic, Send send) throws Exception {
    // The list length is taken before send.run, so replies to earlier requests that are already in
    // the list are never taken for this one.
    int from;
    synchronized (acks) {
      from = acks.size();
    }
    send.run();
    // One-element array so the polling lambda can hand its result out.
    Acknowledge[] found = new Acknowledge[1];
    waitFor(() -> {
      synchronized (acks) {
        for (int i = from; i < acks.size() && found[0] == null; i++) {
          TreeNode a = acks.get(i).Answer;
          // A null topic matches any topic; missing attributes read as "", so a reply without ACK
          // never matches.
          if (type.equals(a.optionalAttr("ACK", "")) && (topic == null || topic.equals(a.optionalAttr("TOPIC", "")))) {
            found[0] = acks.get(i);
          }
        }
      }
      return found[0] != null;
    }, 10000);
    // waitFor has already failed the test if no matching reply came within 10 s, so found[0] is
    // set here; the reply's text becomes the failure message if it did not succeed.
    assertTrue(found[0].toString(), found[0].Succeed);
    return found[0];
  }

  static Cell cell(String id) throws Exception {
    return ctl.getDisplay("1").getCell(id, true);
  }

  @Test
  public void splitBuildsGridWithHeaderAndBorder() throws Exception {
    ctl.setHeader("Lobby", "Left", "Arial", 24, 0x123456, "Bottom", "Blink");
    ctl.setBorder(Appearance.TBorder.TState.On, 0xFF0000, 3);
    // Marking before the request means await only considers lines the DS prints for this split.
    int mark = ds.mark();
    ack("SPLIT", null, () -> ctl.split("1", 2, 7));
    ds.await("SPLIT 14 cells", mark);
    assertEquals(14, ctl.getDisplay("1").getCellCount());
    Cell first = cell("Cell 0.0"), last = cell("Cell 1.6");
    // By these asserts H and V are one less than the cell's size: 1080 / 2 rows gives V 539,
    // columns step by 274 (first H 273), and the seventh column starts at 6 × 274 = 1644 and takes
    // the remainder, 1920 − 1644 = 276, so H is 275.
    assertArrayEquals(new int[] {0, 0, 273, 539}, new int[] {first.X, first.Y, first.H, first.V});
    assertArrayEquals(new int[] {1644, 540, 275, 539}, new int[] {last.X, last.Y, last.H, last.V});
    Appearance.THeader h = last.appearance.Header;
    assertEquals("Lobby", h.Text);
    assertEquals(new Color(0x123456), h.RGB);
    assertEquals("Left/Bottom/Blink/24/Arial", h.Align + "/" + h.Location + "/" + h.Timing + "/" + h.FontSize + "/" + h.FontFamily);
    assertEquals(Appearance.TBorder.TState.On, last.appearance.Border.State);
    assertEquals(new Color(0xFF0000), last.appearance.Border.RGB);
    assertEquals(3, last.appearance.Border.Width);
    // A display the Controller does not know is refused with a DSException whose message names the
    // missing display.
    try {
      ctl.split("9", 1, 1);
      fail("split of an unknown display");
    } catch (DSException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("There is no display"));
    }
  }

  @Test
  public void resetHeaderAndBorderSplitPlainCells() throws Exception {
    ctl.setHeader("Lobby", "Left", "Times", 24, 0x123456, "Bottom", "None");
    ctl.setBorder(Appearance.TBorder.TState.On, 0xFF0000, 3);
    // The resets come after the settings, so the split cells are expected to carry an empty header
    // text and border state Off.
    ctl.resetHeader();
    ctl.resetBorder();
    ack("SPLIT", null, () -> ctl.split("1", 1, 1));
    Cell c = cell("Cell 0.0");
    assertEquals("", c.appearance.Header.Text);
    assertEquals(Appearance.TBorder.TState.Off, c.appearance.Border.State);
    // A 1x1 split on the 1920-wide display gives H 1919, by the same minus-one convention.
    assertEquals(1919, c.H);
    // null entries of a cell array are skipped
    DisplayUnit d = ctl.getDisplay("1");
    ack("SPLIT", null, () -> ctl.split(new Cell[] {null, new Cell(d, "N", 0, 0, 1919, 1079), null}));
    ack("ASSIGN", null, () -> ctl.assign(new Cell[] {new Cell(d, "N", 0, 0, 1919, 1079, new Stream("rtsp://h/1", "Play")), null}));
    ack("CTRL", null, () -> ctl.ctrl(new Cell[] {null, new Cell(d, "N", 0, 0, 1919, 1079, new Stream("rtsp://h/1", "Pause"))}));
    // the new state comes with the DS's NOTIFY that follows the CTRL reply
    Cell n = cell("N");
    waitFor(() -> n.Stream.State == Stream.TState.Pause, 10000);
  }

  @Test
  public void splitterSendsCellsThatFitAndRejectsOthers() throws Exception {
    DisplayUnit d = ctl.getDisplay("1");
    Splitter s = new Splitter(ctl);
    // The two cells cover the full width exactly: 1800 + 120 = 1920.
    s.add(new Cell(d, "S1", 0, 0, 1800, 1080));
    s.add(new Cell(d, "S2", 1800, 0, 120, 1080));
    // Each is rejected on add: X ends at 1801 + 120 = 1921, Y ends at 1000 + 81 = 1081, Z starts
    // at −1, and W lies on display "9", which the Controller does not have.
    for (Cell bad : new Cell[] {new Cell(d, "X", 1801, 0, 120, 10), new Cell(d, "Y", 0, 1000, 10, 81),
        new Cell(d, "Z", -1, 0, 10, 10), new Cell(new DisplayUnit("9", 1920, 1080), "W", 0, 0, 10, 10)}) {
      try {
        s.add(bad);
        fail("added " + bad);
      } catch (Exception ex) {
        // Bounds failures mention "out of" and the unknown display mentions "no display"; any
        // other message fails the test.
        assertTrue(ex.getMessage(), ex.getMessage().contains("out of") || ex.getMessage().contains("no display"));
      }
    }
    int mark = ds.mark();
    // apply sends the collected cells, and the DS reports a SPLIT of exactly 2 cells.
    ack("SPLIT", null, () -> s.apply());
    ds.await("SPLIT 2 cells", mark);
    assertEquals(2, d.getCellCount());
    assertEquals(1800, cell("S2").X);
    assertEquals(120, cell("S2").H);
  }

  @Test
  public void queriesAreAnsweredAndDecoded() throws Exception {
    // The timestamp reply is used only to learn the ID of a cell that exists on display 1.
    Acknowledge ts = ack("QUERY", "TIMESTAMP", () -> ctl.queryTimestamps());
    String id = ts.Answer.nodeByName("DISPLAY").nodeByName("CELL").attrByName("ID").Value;
    int mark = ds.mark();
    ack("QUERY", "CELL", () -> ctl.queryDisplayCell("1", id));
    ds.await("QUERY CELL " + id, mark);
    // After the cell query reply has been decoded, the cell's stream holds statistics.
    assertNotNull(cell(id).Stream.Statistics);
    Acknowledge snap = ack("QUERY", "SNAPSHOT", () -> ctl.queryDisplaySnapshot("1"));
    ds.await("QUERY SNAPSHOT display 1920x1080", mark);
    // The IMAGE attribute holds Base64 JPEG data, and FF D8 is the JPEG start-of-image marker;
    // ImageIO then decodes it fully at the display's 1920x1080.
    byte[] jpg = Base64.getDecoder().decode(snap.Answer.nodeByName("SNAPSHOT").attrByName("IMAGE").Value);
    assertEquals(0xFF, jpg[0] & 0xFF);
    assertEquals(0xD8, jpg[1] & 0xFF);
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpg));
    assertEquals(1920, img.getWidth());
    assertEquals(1080, img.getHeight());
  }

  @Test
  public void repliesDecodeCells() throws Exception {
    // Port 1 and a null sink: this Controller never connects, and replies are fed straight into
    // onReceive.
    Controller c = new Controller("127.0.0.1", 1, null);
    // The hardware reply comes first so that display 7 (800x600) exists when the SPLIT reply names
    // it.
    c.onReceive(new Acknowledge(TreeNode.importFromString("<DSCMD ACK=\"QUERY\" TOPIC=\"HW\"><STATUS ID=\"OK\" MESSAGE=\"OK\"/>"
        + "<DISPLAYS><DISPLAY ID=\"7\"><RESOLUTION HORIZONTAL=\"800\" VERTICAL=\"600\"/></DISPLAY></DISPLAYS></DSCMD>")));
    c.onReceive(new Acknowledge(TreeNode.importFromString("<DSCMD ACK=\"SPLIT\"><STATUS ID=\"OK\" MESSAGE=\"OK\"/>"
        + "<DISPLAY ID=\"7\"><CELL ID=\"A\" SCALE=\"Proportional\" PAR=\"4:3\"><POSITION X=\"10\" Y=\"20\"/><SIZE H=\"300\" V=\"200\"/>"
        + "<STREAM URL=\"rtsp://10.0.0.1:554/xmedia?dev=17&amp;start=100&amp;end=200&amp;authorizationid=0\" STATE=\"Pause\""
        + " POS=\"150\" VOLUME=\"0\" BUFFER_LENGTH=\"0\" RTP_OVER_TCP=\"off\" INDICATION=\"on\" PLAY_TIMEOUT=\"10\"/>"
        + "<APPEARANCE><HEADER TEXT=\"Gate\" ALIGN=\"Left\" FONTFAMILY=\"Times\" FONTSIZE=\"30\" LOCATION=\"Bottom\" TIMING=\"None\""
        + " RGB=\"0000ff\"/><BORDER STATE=\"On\" WIDTH=\"2\" RGB=\"000080\"/></APPEARANCE></CELL></DISPLAY></DSCMD>")));
    Cell a = c.getDisplay("7").getCell("A", true);
    assertArrayEquals(new int[] {10, 20, 300, 200}, new int[] {a.X, a.Y, a.H, a.V});
    assertEquals(Cell.TScale.Proportional, a.Scale);
    assertEquals("4:3", a.AspectRatio);
    // The &amp; entities in the XML attribute reach the URL as plain ampersands.
    assertEquals("rtsp://10.0.0.1:554/xmedia?dev=17&start=100&end=200&authorizationid=0", a.Stream.URL);
    assertEquals(Stream.TState.Pause, a.Stream.State);
    // From and To come from the URL's start and end, and Position comes from POS.
    assertEquals("100-200@150", a.Stream.From + "-" + a.Stream.To + "@" + a.Stream.Position);
    assertFalse(a.Stream.RTPOverTCP);
    assertEquals("Gate", a.appearance.Header.Text);
    assertEquals(30, a.appearance.Header.FontSize);
    // By these asserts RGB text is read in reverse character order: "0000ff" becomes ff0000 (red)
    // and "000080" becomes 080000.
    assertEquals(Color.RED, a.appearance.Header.RGB);
    assertEquals(new Color(0x080000), a.appearance.Border.RGB);
    assertEquals(2, a.appearance.Border.Width);
    // a text's declared encoding no longer applies once it is text
    String text = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><A T=\"Caf\u00e9\"/>";
    assertEquals("Caf\u00e9", TreeNode.importFromString(text).attrByName("T").Value);
  }

  @Test
  public void failedLoginIsRefused() throws Exception {
    // This second Controller uses a wrong password. login returns false instead of throwing, the
    // DS logs the refusal, and the finally block closes the connection even if an assert fails.
    Controller bad = new Controller("127.0.0.1", ds.port, null);
    int mark = ds.mark();
    try {
      assertFalse(bad.login("admin", "wrong"));
      ds.await("LOGIN admin refused", mark);
      assertFalse(bad.isAuthorized());
    } finally {
      bad.close();
    }
  }
}
