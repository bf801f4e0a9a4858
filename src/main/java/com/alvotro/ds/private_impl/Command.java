/*
 * Builds one XML command for the display server and hands it to a Connection. Each public request
 * method adds attributes to the single DSCMD tree held in mRequest, and for layout commands also
 * nested DISPLAY and CELL nodes, then calls sendRequest. process() wakes a thread waiting on that
 * same tree when an acknowledgement arrives. split, ctrl and assign first normalize cell states,
 * then sort the cells by display so that each display gets one node. They then encode streams and
 * appearances through shared private helpers, and several of these steps change the Cell and
 * Stream objects passed in.
 */
package com.alvotro.ds.private_impl;

import com.alvotro.ds.Acknowledge;
import com.alvotro.ds.Appearance;
import com.alvotro.ds.Cell;
import com.alvotro.ds.Controller;
import com.alvotro.ds.DSException;
import com.alvotro.ds.DisplayUnit;
import com.alvotro.ds.Stream;
import com.alvotro.ds.TreeNode;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class Command {    
    public Command(Connection aConnection)
    {
        mConnection = aConnection;
    }
    
    public Command(Connection aConnection, boolean aDebugPrintOn)
    {
        mConnection = aConnection;
        DebugPrintOn = aDebugPrintOn;
    }

    /**
     * Passes the whole accumulated tree; nothing here resets mRequest afterwards.
     */
    private void sendRequest() throws InterruptedException, IOException, DSException
    {
        mConnection.sendRequest(mRequest);
    }
    
    /**
     * Wakes one thread waiting on the mRequest monitor; the acknowledgement argument is not read
     * here.
     */
    public void process(Acknowledge aResult)
    {
        synchronized (mRequest) {
            mRequest.notify();
        }
    }
    
    //
    // Auth
    //
    public void login(String aUser, String aPass) throws InterruptedException, IOException, DSException
    {
        // aUser must not be null; an empty user name sends LOGIN with no AUTH child.
        if (!aUser.equals(""))
        {
            TreeNode aAuth = mRequest.newChild("AUTH");
            aAuth.newAttr("USER", aUser);
            aAuth.newAttr("PASS", aPass);
        }
        
        mRequest.newAttr("REQUEST", "LOGIN");
        mRequest.newAttr("NOTIFICATIONS", "extended");

        sendRequest();
    }
    
    //
    // Query
    //
    public void queryHW() throws InterruptedException, IOException, DSException
    {
        mRequest.newAttr("REQUEST", "QUERY");
        mRequest.newAttr("TOPIC", "HW");

        sendRequest();
    }
    
    public void queryDisplays() throws InterruptedException, IOException, DSException
    {
        mRequest.newAttr("REQUEST", "QUERY");
        mRequest.newAttr("TOPIC", "DISPLAYS");

        sendRequest();
    }

    public void queryTimestamps() throws InterruptedException, IOException, DSException
    {
        mRequest.newAttr("REQUEST", "QUERY");
        mRequest.newAttr("TOPIC", "TIMESTAMP");

        sendRequest();
    }

/*
    <DSCMD REQUEST="QUERY" TOPIC="CELL" DISPID="2" CELLID="3"/>
*/
    public void queryDisplayCell(String aDisplayId, String aCellId) throws InterruptedException, IOException, DSException
    {
        mRequest.newAttr("REQUEST", "QUERY");
        
        mRequest.newAttr("TOPIC", "CELL");
        mRequest.newAttr("DISPID", aDisplayId);
        mRequest.newAttr("CELLID", aCellId);
        // Asks the server to include statistics in the cell description.
        mRequest.newAttr("STATISTICS", "Yes");

        sendRequest();
    }

    public void queryDisplaySnapshot(String aDisplay) throws InterruptedException, IOException, DSException
    {
        mRequest.newAttr("REQUEST", "QUERY");
        mRequest.newAttr("TOPIC", "SNAPSHOT");
        
        mRequest.newAttr("DISPID", aDisplay);
        mRequest.newAttr("FORMAT", "JPG");
        sendRequest();
    }

    public void queryCellSnapshot(String aDisplay, String aCellId) throws InterruptedException, IOException, DSException
    {
        mRequest.newAttr("REQUEST", "QUERY");
        mRequest.newAttr("TOPIC", "SNAPSHOT");
        
        mRequest.newAttr("DISPID", aDisplay);
        mRequest.newAttr("CELLID", aCellId);
        mRequest.newAttr("FORMAT", "JPG");
        // Cell snapshots ask for a fixed 320 by 240 JPEG at quality 80, while display snapshots
        // send only the format.
        mRequest.newAttr("WIDTH", "320");
        mRequest.newAttr("HEIGHT", "240");
        mRequest.newAttr("QUALITY", "80");
        sendRequest();
    }
    
    //
    // SPLIT
    //
    
    private class DisplayOfCellComparator implements Comparator<Cell>
    {
        /**
         * Orders cells by the ID of their display so that cells of one display sit next to each
         * other; the request loops rely on this to open one DISPLAY node per display.
         */
        public int compare(Cell aLeft, Cell aRight)
        {
            // null entries, which the loops skip, sort last
            if (aLeft == null || aRight == null)
                return Boolean.compare(aLeft == null, aRight == null);
            return aLeft.Display.ID.compareTo(aRight.Display.ID);
        }
    }
    
    /**
     * Writes the enum constant's name, e.g. "Play"; a null stream adds nothing.
     */
    private void encodeState(TreeNode aAppearance, Stream aStream)
    {
        if (aStream != null)
            aAppearance.newAttr("STATE", aStream.State.toString());
    }

    /**
     * Stream attributes are written only when a URL is present, but STATE is added whenever the
     * stream exists, so a stream with a null URL still reports its state.
     */
    private void encodeStream(TreeNode aCell, Stream aStream)
    {
        if (aStream != null && aStream.URL != null)
        {
            aCell.newAttr("URL", aStream.URL.trim());
            // A zero OpenTimeout is left out while a zero PlayTimeout is sent; a negative value of
            // either is left out.
            if (aStream.OpenTimeout > 0)
                aCell.newAttr("OPEN_TIMEOUT", Integer.toString(aStream.OpenTimeout));
            if (aStream.PlayTimeout >= 0)
                aCell.newAttr("PLAY_TIMEOUT", Integer.toString(aStream.PlayTimeout));
            // POS is sent only for archive streams, that is non-empty with From above zero, and
            // only when Position is positive.
            if (aStream.isArchive() && aStream.Position > 0)
                aCell.newAttr("POS", Long.toString(aStream.Position));
            aCell.newAttr("VOLUME", Integer.toString(aStream.Volume)); // Mute by default
            if (aStream.BufferLength > 0)
                aCell.newAttr("BUFFER_LENGTH", Integer.toString(aStream.BufferLength));
            aCell.newAttr("RTP_OVER_TCP", aStream.RTPOverTCP ? "on" : "off");
            aCell.newAttr("INDICATION", aStream.Indication ? "on" : "off");
        }
        
        encodeState(aCell, aStream);
    }
    
    private void encodeColor(TreeNode aLoc, Color aRGB)
    {
        // getRGB packs alpha into the top byte, so opaque red is written as "ffff0000".
        if (aRGB != null)
            aLoc.newAttr("RGB", Integer.toHexString(aRGB.getRGB()));
    }
    
    private void encodeTHeader(TreeNode aLoc, Appearance.THeader aHeader)
    {
        if (aHeader != null)
        {
            TreeNode aHeaderNode = aLoc.newChild("HEADER");
            aHeaderNode.newAttr("TEXT", aHeader.Text);
            aHeaderNode.newAttr("ALIGN", aHeader.Align);
            aHeaderNode.newAttr("LOCATION", aHeader.Location);
            aHeaderNode.newAttr("FONTFAMILY", aHeader.FontFamily);
            aHeaderNode.newAttr("FONTSIZE", Integer.toString(aHeader.FontSize));
            // Timing is written with toString, as is Border.State below, so both must be non-null
            // whenever a header or border is present.
            aHeaderNode.newAttr("TIMING", aHeader.Timing.toString());
            encodeColor(aHeaderNode, aHeader.RGB);
        }
    }

    private void encodeTBorder(TreeNode aLoc, Appearance.TBorder aBorder)
    {
        if (aBorder != null)
        {
            TreeNode aBorderNode = aLoc.newChild("BORDER");
            aBorderNode.newAttr("STATE", aBorder.State.toString());
            aBorderNode.newAttr("WIDTH", Integer.toString(aBorder.Width));
            encodeColor(aBorderNode, aBorder.RGB);
        }
    }

    private void encodeAppearance(TreeNode aLoc, Appearance aAppearance)
    {
        if (aAppearance != null)
        {
            TreeNode aAppearanceNode = aLoc.newChild("APPEARANCE");
            encodeTHeader(aAppearanceNode, aAppearance.Header);
            encodeTBorder(aAppearanceNode, aAppearance.Border);
        }
        
    }

    /**
     * Changes the states on the caller's Stream objects in place; Play, Pause, Stop and Empty pass
     * through unchanged.
     */
    private void normalizeCellStates(Cell aCells[])
    {
        // closing/destroyed/none --> Empty, opening/reload/invalid --> Play
        for(Cell aCell: aCells)
            if (aCell != null && aCell.Stream != null)
            {
                if (aCell.Stream.State == Stream.TState.Closing
                        || aCell.Stream.State == Stream.TState.Destroyed
                            || aCell.Stream.State == Stream.TState.None)
                {
                    aCell.Stream.State = Stream.TState.Empty;
                }                
                else if (aCell.Stream.State == Stream.TState.Opening
                        || aCell.Stream.State == Stream.TState.Reload
                            || aCell.Stream.State == Stream.TState.Invalid)
                {
                    aCell.Stream.State = Stream.TState.Play;
                }
            }
    }

    public void split(Cell aCells[]) throws InterruptedException, IOException, DSException
    {
        DisplayUnit aCurDisplay = null;
        TreeNode aCurDisplayNode = null;
        // split nests its DISPLAY nodes under a DISPLAYS child, while ctrl and assign put them
        // directly under the request.
        TreeNode aDisplays = mRequest.newChild("DISPLAYS");

        normalizeCellStates(aCells);
        mRequest.newAttr("REQUEST", "SPLIT");

        // Sorts the caller's array in place. Example: cells on displays B, A, B become A, B, B and
        // give one DISPLAY A with one CELL and one DISPLAY B with two; unsorted, B would get two
        // separate DISPLAY nodes.
        Arrays.sort(aCells, new DisplayOfCellComparator());

        for(Cell aCell: aCells)
        {
            if (aCell != null)
            {
                // DisplayUnit.equals decides when a new DISPLAY node starts; since aCurDisplay
                // starts as null, the first non-null cell always opens one.
                if (!aCell.Display.equals(aCurDisplay))
                {   
                    aCurDisplay = aCell.Display;
                    aCurDisplayNode = aDisplays.newChild("DISPLAY");
                    aCurDisplayNode.newAttr("ID", aCurDisplay.ID);
                }
                
                TreeNode aCellDS = null;
                if (aCurDisplayNode != null)
                    aCellDS = aCurDisplayNode.newChild("CELL");

                if (aCellDS != null)
                {
                    aCellDS.newAttr("ID", aCell.ID);
                    aCellDS.newChild("POSITION")
                            .newAttr("X", aCell.X).newAttr("Y", aCell.Y);
                    aCellDS.newChild("SIZE")
                    .newAttr("H", aCell.H).newAttr("V", aCell.V);

                    // An Empty stream gets no STREAM child; otherwise STATE ends up both on the
                    // STREAM node and, through the encodeState call below, on the CELL node.
                    if (aCell.Stream != null && aCell.Stream.State != Stream.TState.Empty)
                        encodeStream(aCellDS.newChild("STREAM"), aCell.Stream);

                    if (aCell.AspectRatio != null)
                        aCellDS.newAttr("PAR", aCell.AspectRatio);

                    // State 
                    encodeState(aCellDS, aCell.Stream);

                    // Appearance
                    encodeAppearance(aCellDS, aCell.appearance);
                }
            }
        }

        sendRequest();
    }

    public void ctrl(Cell aCells[]) throws InterruptedException, IOException, DSException
    {
        DisplayUnit aCurDisplay = null;
        TreeNode aCurDisplayNode = null;

        normalizeCellStates(aCells);
        // Sends changes for existing cells, namely scale, aspect ratio, volume, state and
        // appearance, without position, size or stream URL.
        mRequest.newAttr("REQUEST", "CTRL");

        Arrays.sort(aCells, new DisplayOfCellComparator());

        for(Cell aCell: aCells)
        {
            if (aCell != null)
            {
                if (!aCell.Display.equals(aCurDisplay))
                {   
                    aCurDisplay = aCell.Display;
                    aCurDisplayNode = mRequest.newChild("DISPLAY");
                    aCurDisplayNode.newAttr("ID", aCurDisplay.ID);
                }

                TreeNode aCellDS = null;
                if (aCurDisplayNode != null)
                    aCellDS = aCurDisplayNode.newChild("CELL");

                if (aCellDS != null)
                {
                    aCellDS.newAttr("ID", aCell.ID);

                    if (aCell.Scale != null)
                        aCellDS.newAttr("SCALE", aCell.Scale.toString());
                    if (aCell.AspectRatio != null)
                        aCellDS.newAttr("PAR", aCell.AspectRatio);

                    // clearing the URL skips the stream attributes, so only volume and state are sent
                    if (aCell.Stream != null)
                    {
                        aCellDS.newAttr("VOLUME", Integer.toString(aCell.Stream.Volume));
                        // The caller's Stream keeps the cleared URL after the call, so a later
                        // split or assign with the same object sends no stream attributes.
                        aCell.Stream.URL = null;
                    }

                    // With the URL cleared, encodeStream adds only STATE here, so VOLUME appears
                    // once on the cell.
                    encodeStream(aCellDS, aCell.Stream);
                    encodeAppearance(aCellDS, aCell.appearance);
                }
            }
        }

        sendRequest();
    }

    public void assign(Cell aCells[]) throws InterruptedException, IOException, DSException
    {
        DisplayUnit aCurDisplay = null;
        TreeNode aCurDisplayNode = null;

        normalizeCellStates(aCells);
        mRequest.newAttr("REQUEST", "ASSIGN");

        Arrays.sort(aCells, new DisplayOfCellComparator());

        for(Cell aCell: aCells)
        {
            if (aCell != null)
            {
                if (!aCell.Display.equals(aCurDisplay))
                {   
                    aCurDisplay = aCell.Display;
                    aCurDisplayNode = mRequest.newChild("DISPLAY");
                    aCurDisplayNode.newAttr("ID", aCurDisplay.ID);
                }

                TreeNode aCellDS = null;
                if (aCurDisplayNode != null)
                    aCellDS = aCurDisplayNode.newChild("CELL");

                if (aCellDS != null)
                {
                    aCellDS.newAttr("ID", aCell.ID);

                    if (aCell.Scale != null)
                    {
                        // The caller's Cell is changed as well, so a hidden cell keeps Cell scale
                        // after the call.
                        if (aCell.Scale == Cell.TScale.Hidden)
                            aCell.Scale = Cell.TScale.Cell;
                        aCellDS.newAttr("SCALE", aCell.Scale.toString());
                    }
                    if (aCell.AspectRatio != null)
                        aCellDS.newAttr("PAR", aCell.AspectRatio);
                    if (aCell.Stream != null)
                    {
                        // In assign the stream attributes go on the CELL node itself, not on a
                        // STREAM child as in split.
                        encodeStream(aCellDS, aCell.Stream);
                        
                        // An empty URL is only logged; the request still goes out with URL="" on
                        // that cell.
                        if (aCell.Stream.URL != null && aCell.Stream.URL.length() == 0)
                            Controller.mLogger.warn("Empty URL in assign for cell " + aCell.ID);
                    }
                    encodeAppearance(aCellDS, aCell.appearance);
                }
            }
        }

        sendRequest();
    }

    
    private Connection mConnection;
    private boolean DebugPrintOn = true;
    /**
     * The tree is created once per Command and newAttr appends, so one object carries one request;
     * a second request method adds another REQUEST attribute beside the first.
     */
    private TreeNode mRequest = new TreeNode("DSCMD");
}
