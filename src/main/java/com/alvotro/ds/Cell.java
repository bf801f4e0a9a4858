package com.alvotro.ds;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * @brief The class that describes a cell of a display unit.
 *
 */
public class Cell {

    /**
     * The display unit the cell assigned to
     */
    public DisplayUnit Display;
    
    /**
     * Cell ID which is unique value for a DisplayUnit
     */
    public String ID;
    /**
     * X-coordinate
     */
    public int X;
    /**
     * Y-coordinate
     */
    public int Y;
    /**
     * Vertical size
     */
    public int V;
    /**
     * Horizontal size
     */
    public int H;

    /**
     * Enum that describes way for stream to be scaled on the cell
     */
    public enum TScale {

        /**
         * Stream is stretched to the size of cell
         */
        Cell,
        /**
         * Stream is proportionally scaled on the cell keeping aspect ratio
         */
        Proportional,

        /**
         * Stream size is as big as possible keeping aspect ratio
         */
        MaxSize,
        /**
         * Stream is played at original size
         */
        Original,
        /**
         * stream is not shown at all
         */
        Hidden

    }

    /**
     * Enumeration used on reading stream configuration
     */
    public enum TS {

        /**
         * Start time
         */
        From,
        /**
         * End time
         */
        To,
        /**
         * Playback position
         */
        Pos
    }

    /**
     * Assigned stream source
     */
    public Stream Stream = null;

    /**
     * The way the stream assigned is scaled on the cell
     */
    public TScale Scale = null;

    /**
     * Stream assigned appearance options
     */
    public Appearance appearance = null;

    /**
     * Aspectratio string in form "N :D" stream assigned must be formatted to. <code>null</code> means
     * that aspect ratio must be gathered from the stream itself.
     */
    public String AspectRatio = null;

    /**
     *
     * @param disp the DisplayUnit object the cell is attached to
     * @param id Cell identification
     * @param X X-coordinate
     * @param Y Y-coordinate
     * @param H Horizontal size
     * @param V Vertical size
     */
    public Cell(DisplayUnit disp, String id, int X, int Y, int H, int V) {
        // Stream, Scale, appearance and AspectRatio stay null. Note that H comes before V in the
        // parameters.
        this.Display = disp;
        this.ID = id;
        this.X = X;
        this.Y = Y;
        this.V = V;
        this.H = H;
    }

    /**
     *
     * @param D the DisplayUnit object the cell is attached to
     * @param id Cell identification
     * @param X X-coordinate
     * @param Y Y-coordinate
     * @param H Horizontal size
     * @param V Vertical size
     * @param A Stream assigned appearance options
     */
    public Cell(DisplayUnit D, String id, int X, int Y, int H, int V, Appearance A) {
        this.Display = D;
        this.ID = id;
        this.X = X;
        this.Y = Y;
        this.V = V;
        this.H = H;
        this.appearance = A;
    }

    /**
     *
     * @param D the DisplayUnit object the cell is attached to
     * @param id Cell identification
     * @param X X-coordinate
     * @param Y Y-coordinate
     * @param H Horizontal size
     * @param V Vertical size
     * @param S Stream assigned
     */
    public Cell(DisplayUnit D, String id, int X, int Y, int H, int V, Stream S) {
        this.Display = D;
        this.ID = id;
        this.Stream = S;
        this.X = X;
        this.Y = Y;
        this.V = V;
        this.H = H;
    }

    /**
     *  The cell has null stream assigned
     * @param D the DisplayUnit object the cell is attached to
     * @param id Cell identification
     * @param X X-coordinate
     * @param Y Y-coordinate
     * @param H Horizontal size
     * @param V Vertical size
     * @param sc scale mode
     */
    public Cell(DisplayUnit D, String id, int X, int Y, int H, int V, TScale sc) {
        this.Display = D;
        this.ID = id;
        this.Scale = sc;
        this.X = X;
        this.Y = Y;
        this.V = V;
        this.H = H;
    }

    /**
     *
     * @param D the DisplayUnit object the cell is attached to
     * @param id Cell identification
     * @param X X-coordinate
     * @param Y Y-coordinate
     * @param H Horizontal size
     * @param V Vertical size
     * @param S Stream assigned
     * @param sc Scale mode
     */
    public Cell(DisplayUnit D, String id, int X, int Y, int H, int V, Stream S, TScale sc) {
        this.Display = D;
        this.ID = id;
        this.Stream = S;
        this.Scale = sc;
        this.X = X;
        this.Y = Y;
        this.V = V;
        this.H = H;
    }

    /**
     *
     * @param D the DisplayUnit object the cell is attached to
     * @param id Cell identification
     * @param X X-coordinate
     * @param Y Y-coordinate
     * @param H Horizontal size
     * @param V Vertical size
     * @param S Stream assigned
     * @param sc Scale mode string
     */
    public Cell(DisplayUnit D, String id, int X, int Y, int H, int V, Stream S, String sc) {
        this.Display = D;
        this.ID = id;
        this.Stream = S;
        // valueOf is case-sensitive and must match a constant name exactly, e.g. "Proportional".
        // It throws IllegalArgumentException on any other text and NullPointerException on null.
        this.Scale = TScale.valueOf(sc);
        this.X = X;
        this.Y = Y;
        this.V = V;
        this.H = H;
    }

    @Override
    public String toString() {

        // Display must be set. An unset Scale prints as "null".
        String ret = String.format("CELLID=%s (%d, %d) %dx%d %s on %s", ID, X, Y, H, V, Scale, Display.ID);

        if (Stream != null) {
            ret += String.format(", stream %s", Stream);
        }

        return ret;
    }

    /**
     * Cloned cell has resources copied and assigned Stream is a clone as well.
     */
    public Cell clone() {

        // The stream is rebuilt from its fields, so the clone never shares a Stream object with
        // this cell.
        Stream s = (Stream == null) ? null :
                new Stream(Stream.URL, Stream.State.toString(),
                Stream.Position, Stream.Volume, Stream.BufferLength, Stream.RTPOverTCP,
                Stream.PlayTimeout, Stream.Indication);

        // Uses a fresh DisplayUnit with the same ID and resolution, so changing the clone's
        // display leaves the original untouched.
        Cell cl = new Cell(
                new DisplayUnit(Display.ID, Display.HorizontalRes, Display.VerticalRes), ID, X, Y, H, V, s, Scale);

        // Appearance.clone needs both Header and Border set. setText and applyLicenseLimitation
        // always set both.
        cl.appearance = this.appearance == null ? null : this.appearance.clone();

        return cl;
    }

    /**
     *
     * @param text set cell Header with this text
     */
    public void setText(String text) {

        // Replaces any earlier appearance, including a border, with a border that is switched off.
        this.appearance = new Appearance();
        this.appearance.Header = new Appearance.THeader(text);
        this.appearance.Border = new Appearance.TBorder();
    }

    /**
     * Set cell Header
     * @param text text to set as a text
     * @param indication blinking mode
     * @param font_size text font size
     */
    public void setText(String text, String indication, int font_size) {

        this.appearance = new Appearance();
        this.appearance.Header = new Appearance.THeader(text);

        // A null or empty indication keeps Timing "None", and a size of 0 or less keeps font size
        // 18.
        if (indication != null && !indication.isEmpty()) {
            this.appearance.Header.Timing = indication;
        }

        if (font_size > 0) {
            this.appearance.Header.FontSize = font_size;
        }

        this.appearance.Border = new Appearance.TBorder();
    }

    /**
     *
     * @return Header value if header exists, otherwise <code>null</code>
     */
    public String getText() {
        return appearance != null ? (appearance.Header != null ? appearance.Header.Text : null) : null;
    }

    /**
     * Cell gets particular appearance indicating the user's license has expired.
     */
    public void applyLicenseLimitation() {

        // An existing appearance object is reused, but its Header and Border are both replaced
        // below.
        if (appearance == null) {
            appearance = new Appearance();
        }

        // For a 1920x1080 cell, border = 3000/12 = 250 and font = 96. For 320x240, border = 46 and
        // font = 16, which is raised to the minimum of 35.
        int bwidth = (H + V) / 12;
        int fsize = H / 20;

        bwidth = bwidth < 20 ? 20 : bwidth;
        fsize = fsize < 35 ? 35 : fsize;

        appearance.Header = new Appearance.THeader("License has expired", fsize, Color.red);
        appearance.Header.Location = "Bottom";
        appearance.Header.FontFamily = "Arial";
        appearance.Border = new Appearance.TBorder(Appearance.TBorder.TState.On, bwidth, Color.black);
    }

    /**
     *
     * @return <code>true</code> in case there is no stream asssigned
     */
    public boolean empty() {
        return (Stream == null || Stream.empty());
    }

    /**
     *
     * @return <code>true</code> in case cell display video
     */
    public boolean isVideo() {

        if (empty()) {
            return false;
        }

        // Any non-empty source that is neither VNC nor Web counts as video, whatever its scheme.
        return !isVNC() && !isWeb();
    }

    /**
     *
     * @return <code>true</code> in case cell display VNC
     */
    public boolean isVNC() {

        if (empty()) {
            return false;
        }

        return Stream.URL.toLowerCase().startsWith("vnc");
    }

    /**
     *
     * @return <code>true</code> in case cell display WEB source
     */
    public boolean isWeb() {

        if (empty()) {
            return false;
        }

        // The prefix check is case-insensitive, and "https" also matches.
        return Stream.URL.toLowerCase().startsWith("http");
    }

    /**
     *
     * @return <code>true</code> in case video is being played in ARCHIVE mode
     */
    public boolean isArchive() {
        return isVideo() && Stream.isArchive();
    }

    /**
     *
     * @return -1 for not analytics assigned(can be video, VNC, Web and so on)
     */
    public int getAnalyticsMode() {

        // Checking URL for null here guards the toLowerCase calls inside isVNC and isWeb.
        if (Stream == null || Stream.URL == null) {
            return -1;
        }

        if (isVNC() || isWeb()) {
            return -1;
        }

        Pattern p = Pattern.compile(".+analytics=(\\d).+", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(Stream.URL);

        if (!m.matches()) {
            return -1;
        }

        return Integer.parseInt(m.group(1));
    }

    /**
     * Get stream number in case a RTSP-source os being played
     *
     * @return stream number in case stream URL specifies ,otherwise -1
     */
    public int getStreamNumber() {

        if (Stream == null || Stream.URL == null) {
            return -1;
        }

        if (isVNC() || isWeb()) {
            return -1;
        }

        // Same rule: "streamnum=12&..." gives 12, but the number cannot be the final characters of
        // the URL.
        Pattern p = Pattern.compile(".+streamnum=(\\d+).+", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(Stream.URL);

        if (!m.matches()) {
            return -1;
        }

        return Integer.parseInt(m.group(1));
    }

    /**
     *
     * @return audio object ID in case specifies
     */
    public int getAudioObjid() {

        if (Stream == null || Stream.URL == null) {
            return -1;
        }

        if (isVNC() || isWeb()) {
            return -1;
        }

        // No match returns 0 rather than -1, so 0 means a video URL with no audio id. Digits
        // longer than int range make parseInt throw NumberFormatException.
        Pattern p = Pattern.compile(".+audio=a(\\d+).+", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(Stream.URL);

        if (!m.matches()) {
            return 0;
        }

        return Integer.parseInt(m.group(1));
    }

    /**
     *
     * @param name TS which timestamp name
     * @return zero in case stream is null
     */
    public long getTimestamp(TS name) {

        if (Stream == null) {
            return 0;
        }

        // A null name throws NullPointerException. The default branch is only reached by constants
        // added later.
        switch (name) {

            case From:
                return Stream.From;

            case To:
                return Stream.To;

            case Pos:
                return Stream.Position;

            default:
                return 0;
        }
    }

    /**
     *
     * @return value in case assigned stream is in archive mode
     */
    public long getArcFrom() {
        // Returns the stored value whatever the stream mode, and 0 only when there is no stream.
        return getTimestamp(TS.From);
    }

    /**
     *
     * @return value in case assigned stream is in archive mode
     */
    public long getArcTo() {
        return getTimestamp(TS.To);
    }

    /**
     *
     * @return value in case assigned stream is in archive mode
     */
    public long getArcPos() {
        return getTimestamp(TS.Pos);
    }

    /**
     * Enumerates possible kinds of sources that can be assigned to the cell
     */
    public enum TCellType {

        /**
         * The cell does not have any content
         */
        Empty,
        /**
         * Cell displays video
         */
        Video,

        VNC,

        Web,
        /**
         * The cell displays content whose type is impossible to be detected
         */
        Unknown
    }

    public TCellType getType() {

        if (empty()) {
            return TCellType.Empty;
        }

        if (isVideo()) {
            return TCellType.Video;
        } else if (isVNC()) {
            return TCellType.VNC;
        } else if (isWeb()) {
            return TCellType.Web;
        } else {
            return TCellType.Unknown;
        }
    }

    /**
     * Verifies sources assigned to both cells are actually the same.
     *
     * @param cell second cell
     * @return <code>true</code> in case both cells make video from the same source
     */
    public boolean equalSource(Cell cell) {

        // The same reference, including both null, always counts as equal.
        if (Stream == cell.Stream) {
            return true;
        }

        if ((Stream == null && cell.Stream != null) || (Stream != null && cell.Stream == null)) {
            return false;
        }

        String s1 = this.Stream.URL;
        String s2 = cell.Stream.URL;

        if (s1 == null && s2 == null) {
            return true;
        }
        if ((s1 == null && s2 != null) || (s1 != null && s2 == null)) {
            return false;
        }

        // Different URLs can still match when both are video and getDevId returns the same
        // non-null value for each.
        if (s1.equals(s2)) {
            return true;
        }

        if (getType() != cell.getType()) {
            return false;
        }

        if (isVideo()) {

            String u1 = this.Stream.getDevId();
            String u2 = cell.Stream.getDevId();

            if (u1 == null || u2 == null) {
                return false;
            }

            if (u1.equals(u2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Merges two cells
     *
     * @param cl cell whose maintained properties override correspondent ones on this cell.
     * @param stateOnly attributes what kind of merge to perform. <code>true</code> means
     * that just stream state to be merged, otherwise all stream properties replaced as indicated
     * on second cell.
     */
    public void merge(Cell cl, boolean stateOnly) {

        // Only non-null Scale, AspectRatio and appearance from cl override this cell. The
        // appearance is taken by reference, not copied.
        if (cl.Scale != null) {
            Scale = cl.Scale;
        }

        if (cl.AspectRatio != null) {
            AspectRatio = cl.AspectRatio;
        }

        // In state-only mode nothing changes when either stream is missing.
        if (stateOnly) {

            if (Stream != null && cl.Stream != null) {
                Stream.State = cl.Stream.State;
            }

        } else if (Stream != null) {
            Stream.merge(cl.Stream);

        } else {
            // Without its own stream, this cell takes cl's Stream object itself, so the two cells
            // then share it.
            Stream = cl.Stream;
        }

        if (cl.appearance != null) {
            this.appearance = cl.appearance;
        }
    }
}
