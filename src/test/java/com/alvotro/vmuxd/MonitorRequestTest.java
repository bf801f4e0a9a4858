package com.alvotro.vmuxd;

import static com.alvotro.vmuxd.Fixture.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J1-J3: monitor list, status and change polling through the daemon's client thread. */
public class MonitorRequestTest {
  static DS ds1, ds2;
  static Daemon d;

  @BeforeClass
  public static void setUp() throws Exception {
    loadExampleData();
    ds1 = new DS("admin", "admin");
    ds2 = new DS("admin", "admin");
    d = newDaemon();
    addMonitor(d, 101, ds1);
    addMonitor(d, 102, ds2);
  }

  @AfterClass
  public static void tearDown() {
    stopMonitors(d);
    ds1.stop();
    ds2.stop();
  }

  @Test
  public void listsBothMonitors() throws Exception {
    String r = request(d, "<WCMD request=\"cmd:get_mon_list\"/>");
    assertTrue(r, r.contains("<STATUS value=\"OK\""));
    assertTrue(r, r.contains("<MON ID=\"101\" NAME=\"M101\""));
    assertTrue(r, r.contains("<MON ID=\"102\" NAME=\"M102\""));
  }

  @Test
  public void statusListsCellsOfConnectedMonitor() throws Exception {
    String r = request(d, "<WCMD request=\"cmd:get_mon_status\"/><MON ID=\"101\"/>");
    assertTrue(r, r.contains("resolution=\"1920x1080\""));
    assertTrue(r, r.contains("state=\"connected\""));
    assertTrue(r, r.contains("<CELL id=\"Cell 0.0\" X=\"0\" Y=\"0\" W=\"1920\" H=\"1080\""));
  }
}
