// Replacement for the event log client's notification receiver: listens on a local TCP port (the
// system property elog.port, 10003 by default) for events pushed one XML element a line, e.g.
//   <EVENT id="7" eventtype="1" objId="1001" from="0" to="0"><TAG id="3"/><WITNESS objid="1001" type="D" subtype="C"/></EVENT>
// and hands each to its listener. It can be started again after close.
package com.alvotro.skm.elog.client;

import com.alvotro.skm.elog.iface.Event;
import com.alvotro.skm.fw.iface.ObjectInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NotificationReceiver {
  private final String host;
  private final ReceiverListener listener;
  private ServerSocket server;

  public NotificationReceiver(String host, Object filter, ReceiverListener listener) {
    this.host = host;
    this.listener = listener;
  }

  public synchronized void start() {
    final ServerSocket ss;
    try {
      ss = new ServerSocket(Integer.getInteger("elog.port", 10003), 50, InetAddress.getByName(host));
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    server = ss;
    Thread t = new Thread("NotificationReceiver") {
      public void run() {
        while (!ss.isClosed()) {
          try (Socket s = ss.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null;) {
              if (line.trim().length() > 0 && listener.isProcessingEnabled()) {
                listener.eventReceived(parse(line));
              }
            }
          } catch (Exception ex) {
            if (!ss.isClosed()) {
              listener.offlineNotification();
            }
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  public synchronized void close() {
    try {
      if (server != null) {
        server.close();
      }
    } catch (IOException ex) {
      // already closed
    }
    server = null;
  }

  static Event parse(String line) throws Exception {
    Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(line))).getDocumentElement();
    Event ev = new Event();
    ev.id = Integer.parseInt(e.getAttribute("id"));
    ev.eventtype = Integer.parseInt(e.getAttribute("eventtype"));
    ev.objId = Integer.parseInt(e.getAttribute("objId"));
    ev.utc.from = Long.parseLong(e.getAttribute("from"));
    ev.utc.to = Long.parseLong(e.getAttribute("to"));
    NodeList tags = e.getElementsByTagName("TAG");
    for (int i = 0; i < tags.getLength(); i++) {
      ev.tags.add(Integer.parseInt(((Element) tags.item(i)).getAttribute("id")));
    }
    NodeList ws = e.getElementsByTagName("WITNESS");
    for (int i = 0; i < ws.getLength(); i++) {
      Element w = (Element) ws.item(i);
      ev.witnesses.add(new ObjectInfo(w.getAttribute("type"), w.getAttribute("subtype"), Integer.parseInt(w.getAttribute("objid"))));
    }
    return ev;
  }
}
