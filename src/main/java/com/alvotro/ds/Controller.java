/*
 * Keeps a client-side model of a remote server's displays and their cells, and drives that server
 * through commands sent over a Connection. Outgoing requests (login, queries, split, ctrl, assign)
 * each wrap the current connection in a new Command, and their answers are handled in onReceive.
 * login and queryHW also poll volatile flags until onReceive sets them or TimeOutMillis passes.
 * onReceive dispatches each acknowledge on its ACK attribute to rebuild the display list, replace
 * cell lists or apply state and scale notifications. It then forwards the acknowledge to the
 * downstream AcknowledgeSink, and action listeners hear about stream changes found while cells are
 * decoded.
 */
package com.alvotro.ds;

import com.alvotro.ds.private_impl.Command;
import com.alvotro.ds.private_impl.Connection;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Controller implements AcknowledgeSink
{
    /**
     * Displays known from the last HW acknowledge. The list is cleared by queryHW and by a failed
     * login, and every cell decode looks displays up in it by ID.
     */
    private Vector<DisplayUnit> mDisplays = new Vector<DisplayUnit>();
    private String              mServerHost;
    private int                 mServerPort;
    private Connection          mConnection;
    /**
     * Next-level sink. After this controller has decoded an acknowledge, the sink receives it,
     * except for LOGIN.
     */
    private AcknowledgeSink     mAcknowledgeSink;
    /**
     * These flags are volatile because login and queryHW poll them in sleep loops outside the
     * monitor while onReceive sets them.
     */
    private volatile boolean    mConnected = false;
    private volatile boolean    mAuthorized = false;
    /**
     * Only queryHWAck sets this flag; queryHW clears it before sending, and close clears it too.
     */
    private volatile boolean    mHWAckReady = false;
    /**
     * Default header and border given to every cell built by split(String,int,int). It stays null
     * until setAppearance, setHeader or setBorder is called.
     */
    private Appearance          mAppearance = null;
    /**
     * Bracketed host tag put in front of log lines. It is computed once in the constructor and
     * stays empty if the host matches neither pattern.
     */
    private String              LogPrefix = "";
    /**
     * Used both as the timeout passed to Connection and as the upper bound of the polling loops in
     * login and queryHW.
     */
    public static final int TimeOutMillis = 5000;
    public static final Logger mLogger = Logger.getLogger("NEXTCAM.VMX.DSCLIENT");

    private Vector<ActionListener> m_actNotifiers = new Vector<ActionListener>();

    public void addActionListener( ActionListener al ) {
        if( al != null ) m_actNotifiers.add( al );
    }

    /**
     * Builds one ActionEvent and delivers it synchronously to each listener in registration order.
     * When decodeCells calls this, the controller's monitor is still held, so listeners run inside
     * it.
     */
    private void notifyAction( Object src, int actType, String cmd ) {
        ActionEvent ae = new ActionEvent( src ,actType, cmd );

        for( ActionListener listener : m_actNotifiers )
            listener.actionPerformed( ae );
    }

    /**
     * Static and class-synchronized, so calls from every controller instance are serialized.
     */
    public static synchronized void logMessage( String message ) {
        if ( mLogger != null )
            mLogger.info( message );
    }

    public synchronized Appearance getAppearance() {
        return mAppearance;
    }

    /**
     * Rebuilds one display's cell list from its CELL nodes. Each node yields a new Cell: when its
     * geometry and stream URL match an existing cell, the old Stream object is kept and only its
     * settings are updated; otherwise a fresh Stream is built. The display is cleared and refilled
     * only after every node has parsed, so an exception on any node leaves the previous cells in
     * place.
     */
    private synchronized void decodeCells( Vector<TreeNode> cells, DisplayUnit display )
            throws DSException.XMLError,
                   DSException.CellError
    {
        Vector<Cell> newcells = new Vector<Cell>();
        // Becomes true at most once per call, and the single event is sent only after the cells
        // have been replaced.
        boolean bNeedNotification = false;

        for ( TreeNode cellNode : cells )
        {
            String  cellID = cellNode.attrByName( "ID" ).Value;
            TreeNode position = cellNode.nodeByName("POSITION");
            int x = position.attrByName("X").getInteger();
            int y = position.attrByName("Y").getInteger();
            TreeNode size = cellNode.nodeByName("SIZE");
            int h = size.attrByName("H").getInteger();
            int v = size.attrByName("V").getInteger();
            TreeNode stream = cellNode.nodeByName("STREAM");
            int timeout = Integer.parseInt(stream.optionalAttr("PLAY_TIMEOUT", "0"));
            String streamURL = stream.attrByName("URL").Value;

            Cell c = null;
            String par = cellNode.optionalAttr("PAR", null);

            long position_sec;

            // POS, VOLUME and BUFFER_LENGTH fall back to 0 when they are absent or not numeric;
            // for example, VOLUME="loud" gives 0.
            try {
                position_sec = Long.parseLong(stream.optionalAttr("POS", "0"));
            } catch (NumberFormatException e) {
                position_sec = 0;
            }

            int volume;

            try {
                volume = Integer.parseInt(stream.optionalAttr("VOLUME", "0"));
            } catch (NumberFormatException e) {
                volume = 0;
            }

            int bufferLength;

            try {
                bufferLength = Integer.parseInt(stream.optionalAttr("BUFFER_LENGTH", "0"));
            } catch (NumberFormatException e) {
                bufferLength = 0;
            }

            // A missing attribute counts as on. Any other value, such as "off" or "yes", gives
            // false.
            boolean rtpOverTCP = stream.optionalAttr("RTP_OVER_TCP", "on").equalsIgnoreCase( "on" );
            boolean localIndication = stream.optionalAttr("INDICATION", "on").equalsIgnoreCase( "on" );
            // The non-throwing lookup returns null for a cell ID that is not on the display yet.
            Cell oldCell = display.getCell(cellID,false);

            // Same geometry and same stream: keep the existing stream object
            if (oldCell != null && oldCell.X==x && oldCell.Y==y && oldCell.V==v && oldCell.H==h
             && (oldCell.Stream==null && streamURL.equals("")
             || oldCell.Stream!=null && streamURL.equals(oldCell.Stream.URL)))
            {
                // The reused Stream keeps its State and statistics, and the old scale is kept too.
                // STATE and SCALE from the node are ignored in this branch.
                c = new Cell( display,
                        cellID, x, y, h, v, oldCell.Stream, oldCell.Scale);

                if (c.Stream != null)
                {
                  c.Stream.Position = position_sec;
                  c.Stream.Volume = volume;
                  c.Stream.BufferLength = bufferLength;
                  c.Stream.RTPOverTCP = rtpOverTCP;
                  c.Stream.PlayTimeout = timeout;
                  c.Stream.Indication = localIndication;
                }

            } else {

                // Also taken when the geometry changed or the URL differs, including an empty URL
                // on a cell that had a stream. This branch requires both the STATE and SCALE
                // attributes.
                Stream s = new Stream( streamURL, stream.attrByName("STATE").Value,
                        position_sec, volume, bufferLength, rtpOverTCP, timeout, localIndication );
                c = new Cell(display,
                        cellNode.attrByName("ID").Value, x, y, h, v,
                        s, cellNode.attrByName("SCALE").Value);

            }

            c.AspectRatio = par;
 		
            // Only cells that existed before can trigger the event; new cell IDs never do. With a
            // reused Stream both sides are the same object, so only a newly built Stream can
            // differ in From or To.
            if (!bNeedNotification && oldCell != null) {
                if ((oldCell.Stream != null && c.Stream == null) 
                 || (oldCell.Stream == null && c.Stream != null)) {
                    bNeedNotification = true;
                } else if (oldCell.Stream != null
                        && c.Stream != null
                        && ((oldCell.Stream.From != c.Stream.From) 
                         || (oldCell.Stream.To != c.Stream.To))) {
                    bNeedNotification = true;
                }
            }                
				
            // Statistics are optional, but once present, INPUT and OUTPUT with all three
            // attributes are required. The values are kept as strings.
            TreeNode statistics = cellNode.findNode("STATISTICS");
            if (statistics!=null && c.Stream!=null) {
                TreeNode input = statistics.nodeByName("INPUT");
                TreeNode output = statistics.nodeByName("OUTPUT");

                String iDuration = input.attrByName("DURATION").Value;
                String iFps = input.attrByName("FPS").Value;
                String iPercentLost = input.attrByName("PERCENT_LOST").Value;
                String oDuration = output.attrByName("DURATION").Value;
                String oFps = output.attrByName("FPS").Value;
                String oPercentLost = output.attrByName("PERCENT_LOST").Value;

                c.Stream.Statistics = new Stream.TStatistics(iDuration, iFps, iPercentLost, oDuration, oFps, oPercentLost);
            }

            // Header and border
            TreeNode app = cellNode.findNode("APPEARANCE");
            if( app != null )
            {
                TreeNode header = app.nodeByName("HEADER");
                TreeNode border = app.nodeByName("BORDER");

                String alignment = header.attrByName("ALIGN").Value;
                String fontFamily = header.attrByName("FONTFAMILY").Value;
                String hdrLocation = header.attrByName("LOCATION").Value;
                String text = header.attrByName("TEXT").Value;
                String hdrTiming = header.optionalAttr("TIMING", "None");
                Color clrFont = Appearance.defColor;

                try {
                    // The hex text is reversed character by character before base-16 parsing; for
                    // example, "0000FF" becomes "FF0000", which is 0xFF0000. An unparsable value
                    // keeps Appearance.defColor and is logged at debug level.
                    int a = Integer.parseInt( new StringBuffer( header.attrByName("RGB").Value ).reverse().toString() , 16 );
                    clrFont = new Color( a );
                }catch (Exception e)
                {
                    mLogger.debug("Error parsing RGB: "  + header.attrByName("RGB").Value);
                }

                int hdrFontSize = header.attrByName("FONTSIZE").getInteger();

                // An appearance already on the new cell is reused, but its header is replaced
                // wholesale.
                if( c.appearance == null ) c.appearance = new Appearance();

                c.appearance.Header = new Appearance.THeader( text, alignment, fontFamily, hdrFontSize, clrFont, hdrLocation, hdrTiming );

                if( c.appearance.Border == null ) c.appearance.Border = new Appearance.TBorder();
                // valueOf throws IllegalArgumentException for a name outside TState. That is not a
                // DSException and ends up in onReceive's catch.
                c.appearance.Border.State = Appearance.TBorder.TState.valueOf( border.attrByName("STATE").Value );
                // Black is the fallback when the reversed-hex border value below cannot be parsed.
                c.appearance.Border.RGB = Color.BLACK;

                try{
                int clr = Integer.parseInt( new StringBuffer( border.attrByName("RGB").Value ).reverse().toString(), 16 );
                c.appearance.Border.RGB = new Color( clr );
                }catch (Exception e) {
                    logMessage( "Invalid Color value: " + border.attrByName("RGB").Value );
                }

                c.appearance.Border.Width = border.attrByName("WIDTH").getInteger();
            }

            newcells.add(c);
        }

        // The new list keeps the order of the CELL nodes, so getCell(int) indexes follow the
        // server's order.
        display.clearCells();
        for (Cell c : newcells)
            display.addCell(c);
        newcells.clear();

        if (bNeedNotification) {
            notifyAction(this,0,"new timestamps");
        }
    }

    /**
     * Applies every DISPLAY of a successful answer, while failed answers leave the model
     * untouched. A DISPLAY whose ID is not in mDisplays is logged and skipped, so the remaining
     * displays are still applied.
     */
    private synchronized void decodeDisplayCells( Acknowledge dct_ack )
            throws DSException.XMLError, DSException.CellError
    {
        TreeNode ansTree = dct_ack.Answer; // Acknowledge AnsTree

        if ( !dct_ack.Succeed ) // validating commands
            return;

        for ( TreeNode displayNode : ansTree.getChildren( "DISPLAY" ) ) // ALL DISPLAYs
        {
            String dispID = null;
            DisplayUnit display = null;

            try
            {
                dispID = displayNode.attrByName( "ID" ).Value; // display ID
                display = this.getDisplay( dispID );
            }
            catch ( DSException dsx )
            {
                mLogger.warn(LogPrefix+" "+dsx.getMessage());
                continue;
            }

            decodeCells( displayNode.getChildren( "CELL" ), display ); // CELL nodes
        }
    }

    /**
     * Handles NOTIFY acknowledges, whose Message text selects the change: state notifications set
     * each listed cell's stream state, and scale notifications set its scale. Any other message
     * raises ProtocolError at the first cell; onReceive then logs it and does not forward the
     * acknowledge.
     */
    private synchronized void adjustState( Acknowledge dct_ack )
            throws DSException.XMLError, DSException.CellError, DSException.ProtocolError
    {
        final String msgStateNt = "Notification of state of display cell changed";
        final String msgScaleNt = "Notification of scale of display cell changed";

        TreeNode ansTree = dct_ack.Answer;                  // Acknowledge AnsTree

        if ( !dct_ack.Succeed )     // validating commands
            return;

        for ( TreeNode displayNode : ansTree.getChildren( "DISPLAY" ) ) // ALL DISPLAYs
        {
            String dispID = null;
            DisplayUnit display = null;

            try
            {
                dispID = displayNode.attrByName( "ID" ).Value;      // display ID
                display = this.getDisplay( dispID );
            }
            catch ( Exception x )
            {
                mLogger.warn(LogPrefix+" "+x.getMessage());
                continue;
            }

            for ( TreeNode cellNode : displayNode.getChildren( "CELL" ) ) // ALL CELLs
            {
                String cellID = cellNode.attrByName( "ID" ).Value;
                Cell cell = display.getCell( cellID, false );

                if ( cell == null )
                {
                    // A cell that is not on the display gets a placeholder with -1 geometry, which
                    // is not added to the display here.
                    cell = new Cell( display, cellID, -1, -1, -1, -1 );
                }

                if ( dct_ack.Message.equals( msgStateNt ) )
                {
                    if( cell.Stream != null )
                        cell.Stream.State = Stream.TState.valueOf( cellNode.attrByName( "STATE" ).Value );
                    else cell.Stream = this.makeStream( "", cellNode.attrByName( "STATE" ).Value );
                }
                else if ( dct_ack.Message.equals( msgScaleNt ) )
                {
                    cell.Scale = Cell.TScale.valueOf( cellNode.attrByName( "SCALE" ).Value );
                }
                else throw new DSException.ProtocolError( "Unknown notification " + dct_ack.Message );
            }
        }
    }

    /**
     * Constructor.
     *
     * @param hostName Name of host
     * @param portNumber Port number
     * @param sink AcknowledgeSink
     */
    public Controller( String hostName, int portNumber, AcknowledgeSink sink )
    {
        mServerHost = hostName;
        mServerPort = portNumber;
        mAcknowledgeSink = sink;
        String ipV4Pattern = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";
        Pattern ipAddr = Pattern.compile( ipV4Pattern );
        String netNamePattern = "([\\w\\.]+)";
        Pattern netName = Pattern.compile( netNamePattern );

        Matcher addr = ipAddr.matcher( mServerHost );
        if( addr.matches() )
            LogPrefix = "["+addr.group()+"]";
        else
        {
            Matcher name = netName.matcher( hostName );
            if( name.find() )
                LogPrefix = "["+name.group()+"]";
        }

        mLogger.info( String.format( "Controller: %s",LogPrefix ) );
    }

    /**
     * Takes effect at the next login, which builds a new Connection from these values. LogPrefix
     * is not recomputed.
     */
    public synchronized void setServerAddr( String hostName, int portNumber )
    {
        mServerHost = hostName;
        mServerPort = portNumber;
    }

    @Override
    public synchronized void onReceive( Acknowledge dct_ack )
    {
        // Every exception, including the one for an unknown ACK, is caught and logged with its
        // stack trace. Nothing reaches the caller, and an acknowledge that failed is not
        // forwarded.
        try
        {
            TreeNode ansTree = dct_ack.Answer;
            String ackType = ansTree.attrByName( "ACK" ).Value; // ACK type

            if ( ackType.equals( "LOGIN" ) ) // Authorization
            {
                // Only a successful login sets mAuthorized, which ends the wait in login. A failed
                // login clears the display list.
                mConnected = dct_ack.Succeed;
                if ( dct_ack.Succeed )
                    mAuthorized = true;
                else
                    mDisplays.clear();
            }
            else if ( ackType.equals( "QUERY" ) ) // Querying state
            {
                TreeNode queryNode = dct_ack.Answer;
                String qType = queryNode.attrByName( "TOPIC" ).Value; // topic type

                // Topics other than HW, DISPLAYS and CELL are accepted without decoding and are
                // still forwarded.
                if ( qType.equals( "HW" ) ) // HW capabilities
                {
                    queryHWAck( dct_ack );
                }
                else if ( qType.equals( "DISPLAYS" ) ) // Capabilities & Cell structure
                {
                    decodeDisplayCells( dct_ack );
                }
                else if ( qType.equals( "CELL" ) ) // Capabilities & Cell structure
                {
                    decodeDisplayCells( dct_ack );
                }
            }
            else if ( ackType.equals( "SPLIT" ) )
                decodeDisplayCells( dct_ack );
            else if ( ackType.equals( "CTRL" ) )
                decodeDisplayCells( dct_ack );
            else if ( ackType.equals( "ASSIGN" ) )
                decodeDisplayCells( dct_ack );
            else if ( ackType.equals( "NOTIFY" ) )
                adjustState( dct_ack );
            else
                throw new Exception( "Unknown ACK '" + ackType + "'" );

            // Every handled ACK except LOGIN reaches the sink after the model has been updated, so
            // the sink sees the decoded state.
            if ( mAcknowledgeSink != null && !ackType.equals("LOGIN") )
                mAcknowledgeSink.onReceive(dct_ack); // pass to next level

            // QUERY and NOTIFY acknowledges are not logged at info level.
            if (!ackType.equals( "QUERY" ) && !ackType.equals( "NOTIFY" ))
                mLogger.info(LogPrefix+" Controller -> onReceive -> "+ackType+": "+dct_ack.Succeed);
        }
        catch ( Exception x )
        {
            final StringWriter str = new StringWriter();
            x.printStackTrace(new PrintWriter(str));
            mLogger.error(LogPrefix+" Exception: (Controller.onReceive) " + x + "\n" + str);
        }
    }

    @Override
    public synchronized void onConnect()
    {
        mConnected = true;
        mLogger.info("onConnect -> Controller");
        if ( mAcknowledgeSink != null )
            mAcknowledgeSink.onConnect();
    }

    @Override
    public synchronized void onDisconnect()
    {
        mLogger.info(LogPrefix+" onDisconnect -> Controller");
        // The sink is told only on a connected-to-disconnected transition, so a repeated
        // disconnect, or one after close(), is not passed on.
        boolean bPreviousState = mConnected;
        mConnected = false;
        if ( mAcknowledgeSink != null && bPreviousState )
            mAcknowledgeSink.onDisconnect();
    }

    /**
     * Connecting to VNServer
     *
     * @throws InterruptedException Exception: thread has been interrupted
     * @throws IOException Input/Output exception
     * @throws DSException Exception
     */
    public boolean login( String user_name, String password ) throws InterruptedException, IOException, DSException
    {
        // Replaces any previous connection and sends the login. It then polls every 100 ms until
        // onReceive marks the session authorized, the connection closes or 5000 ms pass, and
        // returns mAuthorized at that moment. The method is not synchronized, so the wait does not
        // hold the monitor that onReceive needs.
        mLogger.info( LogPrefix + String.format( " login: %s", user_name ) );

        if ( mConnection != null )
            mConnection.close();
        // The controller itself is the sink, so every answer on this connection reaches onReceive.
        mConnection = new Connection( mServerHost, mServerPort, TimeOutMillis, this );
        new Command( mConnection ).login( user_name, password );

        long testTime = System.currentTimeMillis();
        while ( !mAuthorized && !mConnection.isClosed() && (System.currentTimeMillis() - testTime) < TimeOutMillis )
            Thread.sleep( 100 );

        return mAuthorized;
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // Releases the connection when the controller is garbage-collected without an explicit
            // close.
            close();
        }
        finally
        {
            super.finalize();
        }
    }

    public synchronized void close()
    {
        mLogger.info(LogPrefix+" Controller -> close");
        try
        {
            if ( mConnection != null )
                mConnection.close();
        }
        catch ( Exception x )
        {
            mLogger.error(LogPrefix+" Exception in close(): " + x.getMessage());
        }
        finally
        {
            // The reset happens in finally, so even a failing close leaves the controller
            // disconnected, and login is needed again before any command.
            mConnection = null;
            mConnected = false;
            mAuthorized = false;
            mHWAckReady = false;
        }
    }

    /**
     * Querying Hardware capabilities
     *
     * @throws InterruptedException Exception: thread has been interrupted
     * @throws IOException Input/Output exception
     * @throws DSException Exception
     */
    public boolean queryHW() throws InterruptedException, IOException, DSException
    {
        mLogger.debug(LogPrefix+" queryHW");
        long testTime;

        // Requires login to have created a connection, since mConnection is dereferenced directly.
        // The list is emptied under the monitor, but the wait runs outside it so queryHWAck can
        // refill the list; the method returns false if the connection closes or 5000 ms pass
        // first.
        if ( !mConnection.isClosed() )
        {
            Command dct_command = new Command( mConnection );
            synchronized ( this )
            {
                mDisplays.clear();
            }

            // Reset before sending, so that a true left by an earlier query cannot end this wait.
            mHWAckReady = false;
            dct_command.queryHW();

            testTime = System.currentTimeMillis();
            while ( !mHWAckReady && !mConnection.isClosed() && (System.currentTimeMillis() - testTime) < TimeOutMillis )
                Thread.sleep( 100 );
        }

        return mHWAckReady;
    }

    /**
     * Appends one DisplayUnit per child of DISPLAYS, with its ID and resolution. The flag is set
     * only after every child has parsed, so a malformed child leaves mHWAckReady false and queryHW
     * times out.
     */
    private synchronized void queryHWAck( Acknowledge dct_ack ) throws DSException.XMLError
    {
        TreeNode displaysNode = dct_ack.Answer.nodeByName( "DISPLAYS" );

        for ( TreeNode childNode : displaysNode.Children )
        {
            String dispID = childNode.attrByName( "ID" ).Value;
            TreeNode resolutionNode = childNode.nodeByName( "RESOLUTION" );
            int horizontalRes = resolutionNode.attrByName( "HORIZONTAL" ).getInteger();
            int verticalRes = resolutionNode.attrByName( "VERTICAL" ).getInteger();
            mDisplays.add( new DisplayUnit( dispID, horizontalRes, verticalRes ) );
        }

        mHWAckReady = true;
    }

    public synchronized void queryDisplays() throws InterruptedException, IOException, DSException
    {
        mLogger.debug( "queryDisplays" );
        // Each query method sends its request through a new Command; the answer is decoded in
        // onReceive, not returned here.
        new Command( mConnection ).queryDisplays();
    }

    public synchronized void queryTimestamps() throws InterruptedException, IOException, DSException
    {
        mLogger.debug( "queryTimestamps" );
        new Command( mConnection ).queryTimestamps();
    }

    public synchronized void queryDisplayCell( String dispID, String cellID ) throws InterruptedException, IOException, DSException
    {
        mLogger.debug( String.format( "queryDisplayCell: dispID %s, cellID %s", dispID, cellID ) );
        new Command( mConnection ).queryDisplayCell( dispID, cellID );
    }

    public synchronized void queryDisplaySnapshot( String displayID ) throws InterruptedException, IOException, DSException
    {
        mLogger.debug( String.format( "queryDisplaySnapshot: dispID %s", displayID ) );
        new Command( mConnection ).queryDisplaySnapshot( displayID );
    }

    public synchronized void queryCellSnapshot( String dispID, String cellID ) throws InterruptedException, IOException, DSException
    {
        mLogger.debug( String.format( "queryCellSnapshot: dispID %s, cellID %s", dispID, cellID ) );
        new Command( mConnection ).queryCellSnapshot( dispID, cellID );
    }

    public synchronized int getDisplayCount()
    {
        return mDisplays.size();
    }

    public synchronized DisplayUnit getDisplay( int index ) throws ArrayIndexOutOfBoundsException
    {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to getDisplayCount()-1.
        return mDisplays.get( index );
    }

    public synchronized DisplayUnit getDisplay( String dispID ) throws DSException
    {
        // The first display with an equal ID wins. A missing ID throws DSException instead of
        // returning null.
        for ( DisplayUnit display : mDisplays )
            if ( display.ID.equals( dispID ) )
                return display;
        throw new DSException( "There is no display with ID '" + dispID + "'" );
    }

    public synchronized DisplayUnit[] getDisplays()
    {
        // Returns an array copy, so later changes to mDisplays do not show in it.
        DisplayUnit[] result = new DisplayUnit[mDisplays.size()];
        return mDisplays.toArray( result );
    }

    public Stream makeStream( String URL, String state )
    {
        return new Stream( URL, state );
    }

    public synchronized void split( Cell[] stream_array ) throws InterruptedException, IOException, DSException
    {
        new Command( mConnection ).split( stream_array );
    }

    public synchronized void split( String dispID, int rows, int cols ) throws InterruptedException, IOException, DSException
    {
        // Divides the display into a rows-by-cols grid and sends all cells in one split command.
        // Each column gets HorizontalRes/cols, and the last column and row take the rest; for
        // example, 1000 px over 3 columns gives 333, 333 and 334. Zero rows or columns on a
        // matching display throws ArithmeticException.
        mLogger.info( String.format( LogPrefix + " split: dispID %s, nRows %d, nCols %d", dispID, rows, cols ) );

        Command cmd = new Command( mConnection );
        Vector<Cell> cells = new Vector<Cell>();

        // This check comes after the log line, so a null ID is still logged before the exception.
        if ( dispID == null )
            throw new DSException( "dispID is null" );

        for ( DisplayUnit display : mDisplays )
        {
            if ( dispID.equals( display.ID ) )
            {
                int h = display.HorizontalRes / cols;
                int v = display.VerticalRes / rows;

                int nr, nh;

                for ( int rowidx = 0; rowidx < rows; rowidx++ )
                {
                    for ( int colidx = 0; colidx < cols; colidx++ )
                    {
                        // last row/column takes the remainder of the resolution
                        nh = colidx != cols - 1 ? h : display.HorizontalRes - h * (cols - 1);
                        nr = rowidx != rows - 1 ? v : display.VerticalRes - v * (rows - 1);

                        // IDs count from 0 as "Cell row.col"; for example, "Cell 1.2" is the
                        // second row, third column.
                        String id = String.format( "Cell %d.%d", rowidx, colidx );
                        
                        // Positions are multiples of the base size, and sizes are one less than
                        // the cell's share; for example, 333 becomes 332 and the last column's 334
                        // becomes 333. Each cell also gets the current default appearance.
                        Cell c = new Cell( display, id, colidx * h, rowidx * v, nh - 1, nr - 1, this.mAppearance );

                        cells.add( c );
                    }
                }

                cmd.split( cells.toArray( new Cell[cells.size()] ) );
                return;
            }
        }

        // Reached only when no display has the ID, and in that case nothing is sent.
        throw new DSException( "There is no display with ID='" + dispID + "'" );
    }

    public synchronized void ctrl( Cell[] stream_array ) throws InterruptedException, IOException, DSException
    {
        // ctrl and assign send the given cells unchanged; their acknowledges are decoded by
        // decodeDisplayCells, as split's are.
        new Command( mConnection ).ctrl( stream_array );
    }

    public synchronized void assign( Cell[] stream_array ) throws InterruptedException, IOException, DSException
    {
        new Command( mConnection ).assign( stream_array );
    }

    public synchronized void setAppearance( Appearance app )
    {
        // Stores the reference, so later edits to the object affect the cells built by later
        // splits.
        this.mAppearance = app;
    }

    public synchronized void setHeader(
            String       text,
            String       alignment,
            String       fontFamily,
            int          fontSize,
            int          rgb,
            String       location,
            String       timing
    ) throws Exception
    {
        // Creates the default appearance on first use. The rgb value becomes an opaque Color taken
        // from its low 24 bits.
        if( mAppearance == null ) mAppearance = new Appearance();

        this.mAppearance.Header = new Appearance.THeader( text, alignment, fontFamily,
                fontSize, new Color(rgb), location, timing );
    }

    public synchronized void setBorder( Appearance.TBorder.TState borderState, int rgb, int width )
    {
        if( mAppearance == null ) mAppearance = new Appearance();
        // The border is replaced whole rather than edited.
        mAppearance.Border = new Appearance.TBorder();
        mAppearance.Border.State    = borderState;
        mAppearance.Border.RGB      = new Color( rgb );
        mAppearance.Border.Width    = width;
    }
    
    public synchronized void resetHeader()
    {
	// resetHeader and resetBorder need an existing appearance; with none, they throw
	// NullPointerException.
	mAppearance.Header = null;
    }

    public synchronized void resetBorder()
    {
	mAppearance.Border = null;
    }

    public synchronized boolean isConnected()
    {
        return mConnected;
    }

    public synchronized boolean isAuthorized()
    {
        return mAuthorized;
    }

    public synchronized boolean hasHWAck()
    {
        return mHWAckReady;
    }

    public String getHost()
    {
        return this.mServerHost;
    }

    public int getPort()
    {
        return this.mServerPort;
    }

    public interface I_Logger
    {
        void logMessage( String msg );
    }
}
