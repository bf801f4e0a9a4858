package com.alvotro.vmuxd;

import static com.alvotro.vmuxd.Fixture.*;
import static org.junit.Assert.*;

import com.alvotro.VSDK.I_ParamData;
import com.alvotro.VSDK.I_SDK_impl;
import com.alvotro.ds.Cell;
import com.alvotro.ds.DisplayUnit;
import com.alvotro.ds.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;

/**
 * Tours, saved and recalled layouts, the StreamPatrol pass and the licence pass.
 * Each section has its own daemon, monitors and DS stand-ins, as the licence passes of the later
 * sections limit every connected monitor of their daemon.
 */
@RunWith(Enclosed.class)
public class TourLayoutTest {
  /**
   * Prefix of a camera URL in a DS ASSIGN line; tests append the camera id and "&", so "1001&"
   * matches device 1001 but not 10010.
   */
  static final String URL = "URL=\"rtsp://127.0.0.1:554/xmedia?dev=";

  static Daemon daemon(List<DS> dss, int... ids) throws Exception {
    loadExampleData();
    Daemon d = newDaemon();
    for (int id : ids) {
      DS ds = new DS("admin", "admin");
      dss.add(ds);
      addMonitor(d, id, ds);
      ds.await("ASSIGN Cell 0.0 "); // the restore has run: later requests are queued after it
    }
    return d;
  }

  static void stop(Daemon d, List<DS> dss) {
    stopMonitors(d);
    for (DS ds : dss) {
      ds.stop();
    }
  }

  /**
   * The cells text goes inside SPLIT unchanged and may hold touring elements as well; split(101,
   * "<CELL id=\"A\"/>") yields the request with <SPLIT><CELL id="A"/></SPLIT>.
   */
  static String split(int mon, String cells) {
    return "<WCMD request=\"cmd:split_mon\"/><MON ID=\"" + mon + "\"/><SPLIT>" + cells + "</SPLIT>";
  }

  static String touring(int mon, String tour) {
    // The tour element follows MON directly, with no SPLIT around it.
    return "<WCMD request=\"cmd:set_touring\"/><MON ID=\"" + mon + "\"/>" + tour;
  }

  static void assertOk(String answer) {
    // The whole answer is the assertion message, so a failure shows the daemon's reply.
    assertTrue(answer, answer.contains("<STATUS value=\"OK\""));
  }

  static void assertFailed(String answer, String message) {
    assertTrue(answer, answer.contains("<STATUS value=\"FAILED\"") && answer.contains(message));
  }

  /** The value of a param saved for the object in the config store, "" when none. */
  static String conf(int obj, String name) {
    try {
      I_ParamData.I_Param p = I_SDK_impl.get_instance().get_Config_Mgr().read_conf(Daemon.m_sobj, obj).getParam(name);
      return p == null ? "" : p.getValue();
    } catch (Exception ex) {
      // Checked exceptions are wrapped so that conf can be called inside the waitFor lambdas.
      throw new RuntimeException(ex);
    }
  }

  /** Waits for a console line containing text after the first `from` lines and returns its index. */
  static int lineAt(DS ds, String text, int from) {
    // After await a matching line exists at an index of at least from, which is why the loop below
    // has no bound.
    ds.await(text, from);
    // The list's lock is held while scanning it.
    synchronized (ds.lines) {
      for (int i = from;; i++) {
        if (ds.lines.get(i).contains(text)) {
          return i;
        }
      }
    }
  }

  /** Tour and layout requests on the licensed monitors 101 and 102 of wall 201. */
  public static class Requests {
    static List<DS> dss = new ArrayList<DS>();
    static Daemon d;

    @BeforeClass
    public static void setUp() throws Exception {
      // The property is set before the daemon is built.
      System.setProperty("elog.port", "" + freePort());
      d = daemon(dss, 101, 102);
    }

    @AfterClass
    public static void tearDown() {
      ((EventProcessor) get(Daemon.class, d, "EvtProcessor")).stop();
      stop(d, dss);
    }

    static DS ds(int mon) {
      for (DS ds : dss) {
        if (ds.port == d.m_monlist.get(mon).getPort()) {
          return ds;
        }
      }
      throw new AssertionError("no DS stand-in for monitor " + mon);
    }

    @Test
    public void setTouringIsSavedAndRestoredOnReconnect() throws Exception {
      Monitor m = d.m_monlist.get(101);
      String cell;
      // The monitor's cell map is read under its lock; any one of its cells is used.
      synchronized (m) {
        cell = m.getCells().keySet().iterator().next();
      }
      assertOk(request(d, touring(101, "<touring CELL=\"" + cell + "\" delay=\"5\"><SRC>1001</SRC><SRC>1002</SRC></touring>")));
      assertEquals(2, m.getTouring(cell).get_sources().length);
      // The saved tour writes out the defaults options="" and presetid="0" for each SRC.
      String saved = conf(101, Monitor.TOURING);
      assertTrue(saved, saved.contains("CELL=\"" + cell + "\" delay=\"5\"><SRC options=\"\" presetid=\"0\">1001</SRC>"
          + "<SRC options=\"\" presetid=\"0\">1002</SRC></touring>"));
      m.stop();
      waitFor(() -> !m.running(), 10000);
      // Stopping the monitor drops its tours, so the one found after start() can only come from
      // the config.
      assertNull(m.getTouring(cell));
      m.start();
      waitFor(() -> m.getTouring(cell) != null, 15000);
      assertEquals(1002, m.getTouring(cell).get_sources()[1].srcid);
      // Waiting for a drained queue leaves the monitor idle for the next test.
      waitFor(() -> m.isConnected() && m.getQueueSize() == 0, 10000);
    }

    @Test
    public void setTouringFiltersSourcesAndKeepsAnUnchangedTour() throws Exception {
      Monitor m = d.m_monlist.get(101);
      // Under the user2sid session source 1003 is dropped and only 1002 stays in the tour.
      assertOk(request(d, "<WCMD request=\"cmd:set_touring\"/><S ID=\"user2sid\"/><MON ID=\"101\"/>"
          + "<touring CELL=\"T\" delay=\"5\"><SRC>1003</SRC><SRC presetid=\"3\">1002</SRC></touring>"));
      CellTour tour = m.getTouring("T");
      assertEquals(1, tour.get_sources().length);
      assertEquals(1002, tour.get_sources()[0].srcid);
      assertOk(request(d, touring(101, "<touring CELL=\"T\" delay=\"9\"><SRC presetid=\"3\">1002</SRC></touring>")));
      // The same sources with only a new delay keep the existing CellTour object and update its
      // delay to 9.
      assertSame(tour, m.getTouring("T"));
      assertEquals(9, tour.delay);
      // A changed preset counts as a different tour, and the new presetid 5 is taken.
      assertOk(request(d, touring(101, "<touring CELL=\"T\" delay=\"9\"><SRC presetid=\"5\">1002</SRC></touring>")));
      assertEquals(5, m.getTouring("T").get_sources()[0].presetid);
      assertFailed(request(d, touring(999, "<touring CELL=\"T\" delay=\"5\"/>")), "set_touring: monitor 999 not found");
    }

    @Test
    public void layoutSavedAfterAckIsRestoredOnAFreshDisplay() throws Exception {
      assertOk(request(d, split(102, "<CELL id=\"P\" SrcOBJID=\"1001\" X=\"0\" Y=\"0\" W=\"960\" H=\"1080\"/>"
          + "<CELL id=\"Q\" SrcOBJID=\"1002\" X=\"961\" Y=\"0\" W=\"959\" H=\"1080\"/>")));
      // The saved MON value is polled until Q appears with the attribute order X Y W H SrcOBJID.
      waitFor(() -> conf(102, "MON").contains("<CELL id=\"Q\" X=\"961\" Y=\"0\" W=\"959\" H=\"1080\" SrcOBJID=\"1002\""), 15000);
      d.m_monlist.get(102).stop();
      DS fresh = new DS("admin", "admin");
      dss.add(fresh);
      Monitor m = addMonitor(d, 102, fresh);
      int split = lineAt(fresh, "SPLIT 2 cells", 0);
      lineAt(fresh, "ASSIGN P " + URL + "1001&", split);
      lineAt(fresh, "ASSIGN Q " + URL + "1002&", split);
      waitFor(() -> m.getCellById("Q") != null && m.getCellById("Q").X == 961, 10000);
      // a cell saved without a scale is restored without one
      Monitor n = new Monitor(199, "127.0.0.1", 1, "admin", "admin", "M199", "", "on");
      Cell s = new Cell(new DisplayUnit("1", 1920, 1080), "S", 0, 0, 1919, 1079,
          new Stream("rtsp://127.0.0.1:554/xmedia?dev=1001&authorizationid=0", "Play"));
      s.setText("");
      n.importCell(s);
      n.serializeMonitorToCfg();
      n.restoreMonitorStateFromCfg();
      // Of the commands queued by the restore, the second is expected to be the ASSIGN of S.
      MonitorCommand assign = n.cmdList()[1];
      assertEquals("ASSIGN S", assign.Name + " " + assign.Args[0].ID);
      assertNull(assign.Args[0].Scale);
    }

    @Test
    public void setLayoutSplitsAndAssignsEachWallMonitor() throws Exception {
      DS left = ds(101), right = ds(102);
      // Marks let each await see only the lines written after this request.
      int l = left.mark(), r = right.mark();
      String answer = request(d, "<WCMD request=\"cmd:set_layout\"/><LAYOUT ID=\"301\"/>");
      assertOk(answer);
      // Layout 301 in the example data has a cell at row 1, col 3 with no monitor; the reply is
      // still OK and carries this notice.
      assertTrue(answer, answer.contains("No monitor in cell at (row:1, col:3), skipping cell."));
      left.await("SPLIT 2 cells", l);
      right.await("SPLIT 1 cells", r);
      // The ASSIGN of the saved streams is merged into the queued SPLIT (Monitor.analyzeQueue).
      awaitStream(101, "L1", 1001);
      awaitStream(101, "L2", 1002);
      awaitStream(102, "R1", 1003);
    }

    static void awaitStream(int mon, String cell, int camera) {
      Monitor m = d.m_monlist.get(mon);
      waitFor(() -> {
        Cell c = m.getCellById(cell);
        // Matching "?dev=" + camera + "&" keeps camera 1001 from matching a longer id.
        return c != null && c.Stream != null && c.Stream.URL.contains("?dev=" + camera + "&");
      }, 10000);
    }

    @Test
    public void setLayoutIsRefusedWhileARecallRuns() throws Exception {
      // While suspendThread is true set_layout fails with "Recalling configuration in progress";
      // the finally resets it so later requests are not refused.
      StreamPatrol sp = (StreamPatrol) get(Daemon.class, d, "StreamPatrolThread");
      sp.suspendThread = true;
      try {
        assertFailed(request(d, "<WCMD request=\"cmd:set_layout\"/><LAYOUT ID=\"301\"/>"), "Recalling configuration in progress");
      } finally {
        sp.suspendThread = false;
      }
      // Layout 399 is not in the example data.
      assertFailed(request(d, "<WCMD request=\"cmd:set_layout\"/><LAYOUT ID=\"399\"/>"), "Layout with id=399");
    }
  }

  /**
   * One start of the daemon's StreamPatrol. Its first pass switches tours and respawns
   * hung cells, then its licence pass limits the monitor.
   */
  public static class Patrol {
    static List<DS> dss = new ArrayList<DS>();
    static Daemon d;
    static StreamPatrol sp;
    static int from;
    static Stream.TState hungState;

    @BeforeClass
    public static void setUp() throws Exception {
      d = daemon(dss, 101);
      Monitor m = d.m_monlist.get(101);
      // A tours 1001 then 1003 with preset 4, C has delay 0, D has a tour with no sources, and E
      // plays 1003.
      assertOk(request(d, split(101, "<CELL id=\"A\" SrcOBJID=\"1001\"/><CELL id=\"B\" SrcOBJID=\"1002\"/>"
          + "<CELL id=\"C\" SrcOBJID=\"1002\"/><CELL id=\"D\" SrcOBJID=\"1001\"/><CELL id=\"E\" SrcOBJID=\"1003\"/>"
          + "<touring CELL=\"A\" delay=\"5\"><SRC>1001</SRC><SRC presetid=\"4\">1003</SRC></touring>"
          + "<touring CELL=\"C\" delay=\"0\"><SRC>1001</SRC><SRC>1003</SRC></touring><touring CELL=\"D\" delay=\"5\"/>")));
      // Waiting for E and an empty queue means the split has been acknowledged before the patrol's
      // state is primed.
      waitFor(() -> m.getCellById("E") != null && m.getQueueSize() == 0, 10000);
      sp = (StreamPatrol) get(Daemon.class, d, "StreamPatrolThread");
      from = dss.get(0).mark();
      // The stand-in never reports a hung stream, so cell B is marked Invalid here. The last
      // respawn is set 2 s back: the first pass only switches tours, the second, after the DS has
      // acknowledged them, also respawns and runs the licence pass.
      m.getCellById("B").Stream.State = Stream.TState.Invalid;
      // Cell E, first seen Opening, is now in Stop.
      m.getCellById("E").Stream.State = Stream.TState.Stop;
      // The RestoreMap holds, per monitor id, the state each cell was first seen in; E is entered
      // as Opening.
      HashMap<String, StreamPatrol.RestoreInfo> seen = new HashMap<String, StreamPatrol.RestoreInfo>();
      seen.put("E", new StreamPatrol.RestoreInfo("E", Stream.TState.Opening));
      ((HashMap<Integer, HashMap<String, StreamPatrol.RestoreInfo>>) get(StreamPatrol.class, sp, "RestoreMap")).put(101, seen);
      set(StreamPatrol.class, sp, "tsLastRespawn", System.currentTimeMillis() - 2000);
      // The patrol is started here, and only once for the section.
      sp.start();
      waitFor(() -> !m.isLicensed(), 10000);
      hungState = seen.get("E").State; // read before the next pass drops the limited monitor's checks
    }

    @AfterClass
    public static void tearDown() {
      // Both the patrol and its PTZ thread are interrupted.
      sp.interrupt();
      ((Thread) get(StreamPatrol.class, sp, "ptzThread")).interrupt();
      stop(d, dss);
    }

    @Test
    public void tourSwitchesToTheNextSourceAndSendsItsPreset() {
      DS ds = dss.get(0);
      // Every check below looks only at lines before the licence limit.
      int end = lineAt(ds, "header=\"Limited by license\"", from);
      assertTrue(lineAt(ds, "ASSIGN A " + URL + "1003&authorizationid=0\" Play", from) < end);
      int empty = lineAt(ds, "ASSIGN D URL=\"\" Empty header=\"T: (empty)\"", from);
      assertTrue(empty < end);
      synchronized (ds.lines) {
        for (String line : ds.lines.subList(from, end)) {
          // C's delay of 0 never switches its tour.
          assertFalse(line, line.contains("ASSIGN C "));
        }
        // The empty tour is sent once: the second pass leaves the acknowledged cell alone.
        assertFalse(ds.lines.subList(empty + 1, end).toString().contains("ASSIGN D "));
      }
      // The last PTZ command is the preset of A's second source, 1003 with preset 4.
      Object ptz = get(StreamPatrol.class, sp, "lastCommand");
      assertEquals(1003, get(ptz.getClass(), ptz, "objid"));
      assertEquals(4, get(ptz.getClass(), ptz, "presetid"));
    }

    @Test
    public void invalidStreamIsRespawnedPlaying() {
      DS ds = dss.get(0);
      int end = lineAt(ds, "header=\"Limited by license\"", from);
      assertTrue(lineAt(ds, "ASSIGN B " + URL + "1002&authorizationid=0\" Play", from) < end);
      // The patrol updated E's entry from Opening to Stop.
      assertEquals(Stream.TState.Stop, hungState);
    }
  }

  /** The licence pass on a connected monitor. */
  public static class Licence {
    static List<DS> dss = new ArrayList<DS>();
    static Daemon d;

    @BeforeClass
    public static void setUp() throws Exception {
      d = daemon(dss, 101);
    }

    @AfterClass
    public static void tearDown() {
      stop(d, dss);
    }

    @Test
    public void licencePassLimitsTheMonitorAndRefusesItsRequests() throws Exception {
      DS ds = dss.get(0);
      int from = ds.mark();
      // The licence pass is run directly, not by the patrol.
      d.get_licenses();
      // The limit line is searched only after the SPLIT 1 cells line sent by that pass.
      lineAt(ds, "CTRL Cell 0.0 Empty header=\"Limited by license\"", lineAt(ds, "SPLIT 1 cells", from));
      String list = request(d, "<WCMD request=\"cmd:get_mon_list\"/>");
      assertTrue(list, list.contains("<MON ID=\"101\"") && list.contains("state=\"notlicensed\""));
      assertFailed(request(d, split(101, "<CELL id=\"A\" SrcOBJID=\"1001\"/>")), "Splitting of monitor denied via license limit");
      assertFailed(request(d, touring(101, "<touring CELL=\"Cell 0.0\" delay=\"5\"><SRC>1001</SRC></touring>")),
          "Touring unavailable via license limit.");
    }
  }
}
