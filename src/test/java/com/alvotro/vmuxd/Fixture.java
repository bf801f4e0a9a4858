package com.alvotro.vmuxd;

import static org.junit.Assert.fail;

import com.alvotro.VSDK.I_SDK_impl;
import com.alvotro.VSDK.Log4j_Logger;
import com.alvotro.VSDK.PHP_SDK;
import com.alvotro.VSDK.SDKLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test set-up: the example data (stubs/db/example.sql) in the test database, DS stand-ins as
 * processes, and a Daemon whose threads are not started, so its monitors stay licensed until a
 * test runs the licence pass itself.
 */
public class Fixture {
  static {
    SDKLog.init(new Log4j_Logger("test", false));
  }

  /** Empties every table and loads the example data. */
  public static void loadExampleData() throws Exception {
    sql("truncate _objs, _obj_attr, eventtag, _obj_perm, _session, _conf, _layout");
    sql(new String(Files.readAllBytes(Paths.get("stubs/db/example.sql")), "UTF-8"));
    Daemon.hStreamMap.clear();
  }

  public static int sql(String sql) throws Exception {
    return I_SDK_impl.get_instance().get_DB().execute(sql);
  }

  public static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** A DS stand-in process; its console lines are collected. */
  public static class DS {
    public final int port;
    public final List<String> lines;
    private final Process p;

    public DS(String user, String password) throws Exception {
      this(freePort(), user, password);
    }

    /** A stand-in on the given port, e.g. in place of one that was stopped. */
    public DS(int port, String user, String password) throws Exception {
      this.port = port;
      p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "dsserver.DSServer",
          "" + port, "1", "1920", "1080", user, password).redirectErrorStream(true).start();
      lines = lines(p);
      await("listening");
    }

    /** Waits up to 10 s for a console line containing text, after the first `from` lines. */
    public String await(String text, int from) {
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end) {
        synchronized (lines) {
          for (int i = from; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
              return lines.get(i);
            }
          }
        }
        sleep(50);
      }
      fail("DS stand-in printed no line with '" + text + "': " + lines);
      return null;
    }

    public String await(String text) {
      return await(text, 0);
    }

    public int mark() {
      synchronized (lines) {
        return lines.size();
      }
    }

    public void stop() {
      p.destroy();
    }
  }

  /** Collects the console lines of a process. */
  public static List<String> lines(Process p) {
    List<String> lines = new ArrayList<String>();
    Thread t = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        for (String l; (l = in.readLine()) != null;) {
          synchronized (lines) {
            lines.add(l);
          }
        }
      } catch (Exception ex) {
        // process ended
      }
    });
    t.setDaemon(true);
    t.start();
    return lines;
  }

  /** A daemon set up as init does, without its threads and listener. */
  public static Daemon newDaemon() throws Exception {
    Constructor<Daemon> c = Daemon.class.getDeclaredConstructor(String[].class);
    c.setAccessible(true);
    Daemon d = c.newInstance((Object) new String[0]);
    set(Daemon.class, null, "m_instance", d);
    d.m_sdk = PHP_SDK.get_instance();
    d.smgr = d.m_sdk.get_Session_Mgr();
    Daemon.m_sobj = d.smgr.openSession("0000000000", "", "");
    set(Daemon.class, d, "EvtProcessor", new EventProcessor(d));
    set(Daemon.class, d, "SnapshotMgr", new SnapshotManager(d));
    set(Daemon.class, d, "StreamPatrolThread", new StreamPatrol(d));
    return d;
  }

  /** Registers a monitor on the daemon as scanMonitorObjects does and waits for its restore to reach the DS. */
  public static Monitor addMonitor(Daemon d, int id, DS ds) {
    Monitor m = new Monitor(id, "127.0.0.1", ds.port, "admin", "admin", "M" + id, "", "on");
    d.m_monlist.put(id, m);
    m.addCommandListener((SnapshotManager) get(Daemon.class, d, "SnapshotMgr"));
    int from = ds.mark();
    m.start();
    ds.await("ASSIGN", from);
    waitFor(() -> m.isConnected() && m.getQueueSize() == 0, 15000);
    return m;
  }

  public static void stopMonitors(Daemon d) {
    for (Monitor m : d.m_monlist.values()) {
      m.stop();
    }
    d.m_monlist.clear();
  }

  /** Sends one request line through a ClientThread of the daemon and returns the answer line. */
  public static String request(Daemon d, String line) throws Exception {
    try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket client = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort())) {
      new PrintStream(client.getOutputStream()).println(line);
      d.new ClientThread(ss.accept()).start();
      return new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
    }
  }

  public static void waitFor(BooleanSupplier cond, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("condition not reached in " + ms + " ms");
      }
      sleep(50);
    }
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static Object get(Class<?> c, Object o, String field) {
    try {
      Field f = c.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(o);
    } catch (ReflectiveOperationException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static void set(Class<?> c, Object o, String field, Object v) {
    try {
      Field f = c.getDeclaredField(field);
      f.setAccessible(true);
      f.set(o, v);
    } catch (ReflectiveOperationException ex) {
      throw new RuntimeException(ex);
    }
  }
}
