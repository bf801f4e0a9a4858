/*
 * Stand-in for the display server device (a renderer), used by the README's start command and by
 * the tests. It renders nothing: it keeps one display's cells and speaks the DSCMD protocol the
 * way com.alvotro.ds sends and reads it, printing one line for each request it acts on (the
 * DISPLAYS and TIMESTAMP polls, answered every half second, are not printed).
 *
 *   java -cp <jar or classes> dsserver.DSServer <port> <displayId> <hres> <vres> <user> <password>
 */
package dsserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DSServer {

    static final Map<String, String> STREAM = map("URL", "", "STATE", "Empty", "POS", "0", "VOLUME", "0",
            "BUFFER_LENGTH", "0", "RTP_OVER_TCP", "on", "INDICATION", "on", "PLAY_TIMEOUT", "10");
    static final Map<String, String> HEADER = map("TEXT", "", "ALIGN", "Center", "FONTFAMILY", "Times",
            "FONTSIZE", "18", "LOCATION", "Top", "TIMING", "None", "RGB", "555555");
    static final Map<String, String> BORDER = map("STATE", "Off", "WIDTH", "0", "RGB", "000000");
    static final List<String> EMPTY = Arrays.asList("Empty", "None", "Closing", "Destroyed");
    static final List<String> PLAYING = Arrays.asList("Play", "Pause", "Stop");

    static class Cell {
        String id, scale = "Cell", par;
        int x, y, h, v;
        Map<String, String> stream = new LinkedHashMap<>(STREAM);
        Map<String, String> header = new LinkedHashMap<>(HEADER);
        Map<String, String> border = new LinkedHashMap<>(BORDER);

        Cell(String id, int x, int y, int h, int v) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.h = h;
            this.v = v;
        }

        Cell copy() {
            Cell c = new Cell(id, x, y, h, v);
            c.scale = scale;
            c.par = par;
            c.stream = new LinkedHashMap<>(stream);
            c.header = new LinkedHashMap<>(header);
            c.border = new LinkedHashMap<>(border);
            return c;
        }

        String xml(String extra) {
            return "<CELL" + attr("ID", id) + attr("SCALE", scale) + (par != null ? attr("PAR", par) : "") + ">"
                    + "<POSITION" + attr("X", x) + attr("Y", y) + "/><SIZE" + attr("H", h) + attr("V", v) + "/>"
                    + "<STREAM" + attrs(stream) + "/><APPEARANCE><HEADER" + attrs(header) + "/><BORDER"
                    + attrs(border) + "/></APPEARANCE>" + extra + "</CELL>";
        }
    }

    final String displayId, user, password;
    final int hres, vres;
    List<Cell> cells = new ArrayList<>();

    DSServer(String displayId, int hres, int vres, String user, String password) {
        this.displayId = displayId;
        this.hres = hres;
        this.vres = vres;
        this.user = user;
        this.password = password;
        cells.add(new Cell("Cell 0.0", 0, 0, hres, vres));
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("usage: dsserver.DSServer <port> <displayId> <hres> <vres> <user> <password>");
            System.exit(2);
        }
        DSServer ds = new DSServer(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4], args[5]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        ds.log("listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort()
                + ", display " + ds.hres + "x" + ds.vres);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> ds.serve(socket), "DS connection " + socket.getPort()).start();
        }
    }

    void log(String line) {
        System.out.println("DS " + displayId + ": " + line);
        System.out.flush();
    }

    /**
     * Requests come without a terminator, each one ending with </DSCMD>. Replies are written the
     * same way, and a failed login closes the connection.
     */
    void serve(Socket socket) {
        boolean loggedIn = false;
        try (socket; Scanner in = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("</DSCMD>")) {
            OutputStream out = socket.getOutputStream();
            while (in.hasNext()) {
                String text = in.next().strip(), request = "", topic = "", reply;
                List<String> notes = new ArrayList<>();
                if (text.isEmpty())
                    continue;
                try {
                    Element req = parse(text + "</DSCMD>");
                    request = req.getAttribute("REQUEST");
                    topic = req.getAttribute("TOPIC");
                    if (request.equals("LOGIN")) {
                        Element auth = child(req, "AUTH");
                        String u = auth == null ? "" : auth.getAttribute("USER");
                        String p = auth == null ? "" : auth.getAttribute("PASS");
                        loggedIn = u.equals(user) && p.equals(password);
                        log("LOGIN " + u + (loggedIn ? "" : " refused"));
                        reply = loggedIn ? reply(request, topic, "OK", "Logged in", "")
                                : reply(request, topic, "Login_Failed", "Wrong user or password", "");
                    } else if (!loggedIn) {
                        reply = reply(request, topic, "Not_Logged_In", "Login first", "");
                    } else {
                        reply = reply(request, topic, "OK", "OK", answer(req, request, topic, notes));
                    }
                } catch (Exception e) {
                    log((request + " " + topic).strip() + " failed: " + e);
                    notes.clear();
                    reply = reply(request, topic, "Bad_Request", e.getMessage() != null ? e.getMessage() : e.toString(), "");
                }
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                for (String note : notes)
                    out.write(note.getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (request.equals("LOGIN") && !loggedIn)
                    break;
            }
        } catch (IOException e) {
            log("connection lost: " + e);
        }
    }

    /**
     * Answers a QUERY, SPLIT, ASSIGN or CTRL of a logged-in connection and returns what follows
     * the STATUS. Changes are made on copies of the cells and kept only when the whole request
     * applies; NOTIFY messages for the changed cells are added to notes.
     */
    synchronized String answer(Element req, String request, String topic, List<String> notes) throws Exception {
        if (request.equals("QUERY")) {
            if (topic.equals("HW")) {
                log("QUERY HW");
                return "<DISPLAYS><DISPLAY" + attr("ID", displayId) + "><RESOLUTION" + attr("HORIZONTAL", hres)
                        + attr("VERTICAL", vres) + "/></DISPLAY></DISPLAYS>";
            }
            if (topic.equals("DISPLAYS") || topic.equals("TIMESTAMP"))
                return display(cells);
            checkDisplay(req.getAttribute("DISPID"));
            String id = req.getAttribute("CELLID");
            if (topic.equals("CELL")) {
                log("QUERY CELL " + id);
                // The input and output statistics are fixed zeros in this stub, while a display
                // server that actually plays streams would report the figures it measures.
                String stat = " DURATION=\"0\" FPS=\"0\" PERCENT_LOST=\"0\"/>";
                return "<DISPLAY" + attr("ID", displayId) + ">" + find(cells, id).xml(
                        req.getAttribute("STATISTICS").equalsIgnoreCase("Yes")
                                ? "<STATISTICS><INPUT" + stat + "<OUTPUT" + stat + "</STATISTICS>" : "") + "</DISPLAY>";
            }
            if (topic.equals("SNAPSHOT")) {
                int w = hres, h = vres;
                if (!id.isEmpty()) {
                    Cell c = find(cells, id);
                    w = c.h;
                    h = c.v;
                }
                if (req.hasAttribute("WIDTH"))
                    w = Integer.parseInt(req.getAttribute("WIDTH"));
                if (req.hasAttribute("HEIGHT"))
                    h = Integer.parseInt(req.getAttribute("HEIGHT"));
                log("QUERY SNAPSHOT " + (id.isEmpty() ? "display" : id) + " " + w + "x" + h);
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                // The snapshot is a new image that is never drawn on, so it is a black JPEG of the
                // asked size (raised to at least 1x1). A display that renders would return a
                // picture of what it shows.
                ImageIO.write(new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB), "jpg", jpg);
                return "<SNAPSHOT" + attr("DISPID", displayId) + (id.isEmpty() ? "" : attr("CELLID", id))
                        + attr("IMAGE", Base64.getEncoder().encodeToString(jpg.toByteArray())) + "/>";
            }
            throw new IllegalArgumentException("Unknown topic '" + topic + "'");
        }
        if (!Arrays.asList("SPLIT", "ASSIGN", "CTRL").contains(request))
            throw new IllegalArgumentException("Unknown request '" + request + "'");

        List<Cell> next = new ArrayList<>();
        for (Cell c : cells)
            next.add(c.copy());
        for (Element d : all(req, "DISPLAY")) {
            checkDisplay(d.getAttribute("ID"));
            if (request.equals("SPLIT")) {
                next.clear();
                for (Element e : all(d, "CELL")) {
                    Cell c = new Cell(e.getAttribute("ID"),
                            Integer.parseInt(child(e, "POSITION").getAttribute("X")),
                            Integer.parseInt(child(e, "POSITION").getAttribute("Y")),
                            Integer.parseInt(child(e, "SIZE").getAttribute("H")),
                            Integer.parseInt(child(e, "SIZE").getAttribute("V")));
                    apply(e, c);
                    next.add(c);
                }
                log("SPLIT " + next.size() + " cells");
                for (Cell c : next)
                    log("  " + c.id + " " + c.x + "," + c.y + " " + c.h + "x" + c.v + " header=\"" + c.header.get("TEXT")
                            + "\" border=" + c.border.get("STATE"));
                continue;
            }
            for (Element e : all(d, "CELL")) {
                Cell c = find(next, e.getAttribute("ID"));
                String state = c.stream.get("STATE"), url = c.stream.get("URL"), scale = c.scale;
                apply(e, c);
                log(request + " " + c.id + (request.equals("ASSIGN") ? " URL=\"" + c.stream.get("URL") + "\"" : "")
                        + " " + c.stream.get("STATE") + (e.hasAttribute("SCALE") ? " scale=" + c.scale : "")
                        + (child(e, "HEADER") != null ? " header=\"" + c.header.get("TEXT") + "\"" : ""));
                if (!state.equals(c.stream.get("STATE")) || !url.equals(c.stream.get("URL")))
                    notes.add(notify("state", c.id, "STATE", c.stream.get("STATE")));
                if (!scale.equals(c.scale))
                    notes.add(notify("scale", c.id, "SCALE", c.scale));
            }
        }
        cells = next;
        return display(cells);
    }

    /**
     * Applies one CELL element of a SPLIT, ASSIGN or CTRL to a cell. SPLIT carries the stream in a
     * STREAM child, ASSIGN and CTRL as attributes of the CELL. A stream with a URL plays (or keeps
     * Pause or Stop); with no URL, or asked to be Empty, the cell is Empty.
     */
    static void apply(Element e, Cell c) {
        if (e.hasAttribute("SCALE"))
            c.scale = e.getAttribute("SCALE");
        if (e.hasAttribute("PAR"))
            c.par = e.getAttribute("PAR");
        Element s = child(e, "STREAM");
        String url = s != null && s.hasAttribute("URL") ? s.getAttribute("URL") : e.hasAttribute("URL") ? e.getAttribute("URL") : null;
        if (url != null && !url.equals(c.stream.get("URL"))) {
            c.stream = new LinkedHashMap<>(STREAM);
            c.stream.put("STATE", "Play");
        }
        copy(e, c.stream, "ID", "SCALE", "PAR");
        copy(s, c.stream);
        String state = c.stream.get("STATE");
        if (c.stream.get("URL").isEmpty() || EMPTY.contains(state)) {
            c.stream.put("URL", "");
            c.stream.put("STATE", "Empty");
        } else if (!PLAYING.contains(state)) {
            c.stream.put("STATE", "Play");
        }
        Element app = child(e, "APPEARANCE");
        copy(child(app, "HEADER"), c.header);
        copy(child(app, "BORDER"), c.border);
    }

    static void copy(Element from, Map<String, String> to, String... skip) {
        if (from == null)
            return;
        NamedNodeMap attrs = from.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String name = attrs.item(i).getNodeName(), value = attrs.item(i).getNodeValue();
            if (!Arrays.asList(skip).contains(name))
                to.put(name, name.equals("RGB") ? colour(value) : value);
        }
    }

    /**
     * The client sends a colour as Integer.toHexString(argb) and reads one back by reversing the
     * hex digits, so red "ffff0000" is reported as "0000ff".
     */
    static String colour(String argb) {
        return new StringBuilder(String.format("%06x", Long.parseLong(argb, 16) & 0xffffff)).reverse().toString();
    }

    void checkDisplay(String id) {
        if (!id.equals(displayId))
            throw new IllegalArgumentException("No display '" + id + "'");
    }

    static Cell find(List<Cell> cells, String id) {
        for (Cell c : cells)
            if (c.id.equals(id))
                return c;
        throw new IllegalArgumentException("No cell '" + id + "'");
    }

    String display(List<Cell> cells) {
        StringBuilder b = new StringBuilder("<DISPLAY" + attr("ID", displayId) + ">");
        for (Cell c : cells)
            b.append(c.xml(""));
        return b.append("</DISPLAY>").toString();
    }

    String notify(String what, String cellId, String name, String value) {
        return "<DSCMD ACK=\"NOTIFY\" TOPIC=\"CHANGED\"><STATUS ID=\"OK\""
                + attr("MESSAGE", "Notification of " + what + " of display cell changed") + "/><DISPLAY"
                + attr("ID", displayId) + "><CELL" + attr("ID", cellId) + attr(name, value) + "/></DISPLAY></DSCMD>";
    }

    static String reply(String ack, String topic, String status, String message, String body) {
        return "<DSCMD" + attr("ACK", ack) + (topic.isEmpty() ? "" : attr("TOPIC", topic)) + "><STATUS"
                + attr("ID", status) + attr("MESSAGE", message) + "/>" + body + "</DSCMD>";
    }

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    static Element child(Element e, String name) {
        return e == null ? null : (Element) e.getElementsByTagName(name).item(0);
    }

    static List<Element> all(Element e, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = e.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++)
            list.add((Element) nodes.item(i));
        return list;
    }

    static Map<String, String> map(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put(pairs[i], pairs[i + 1]);
        return m;
    }

    static String attrs(Map<String, String> m) {
        StringBuilder b = new StringBuilder();
        m.forEach((name, value) -> b.append(attr(name, value)));
        return b.toString();
    }

    /** Writes ` name="value"`, escaped, with anything outside printable ASCII as a character reference. */
    static String attr(String name, Object value) {
        StringBuilder b = new StringBuilder(" " + name + "=\"");
        value.toString().codePoints().forEach(c -> b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;"
                : c == '"' ? "&quot;" : c < 32 || c > 126 ? "&#" + c + ";" : String.valueOf((char) c)));
        return b.append('"').toString();
    }
}
