/*
 * Collects cells for a layout, checking each one against its display's resolution, then sends the
 * whole set in one Controller.split call.
 */
package com.alvotro.ds;

import java.util.Vector;

public class Splitter
{
    private Vector<Cell> mCells = new Vector<Cell>();
    private Controller mController;

    public Splitter( Controller ctrl )
    {
        mController = ctrl;
    }

    /**
     * True when the span fits inside 0 to fullsize; for example, offset 1800 with size 200 on 1920
     * fails because 2000 > 1920.
     */
    private boolean isInside( int offset, int sz, int fullsize )
    {
        return offset >= 0 && offset + sz <= fullsize;
    }

    public void add( Cell cell ) throws Exception
    {
        if ( mController.getDisplay( cell.Display.ID ) == null )
            throw new Exception( "Bad display '" + cell.Display + "' for cell '" + cell.ID + "'." );

        if ( !isInside( cell.X, cell.H, cell.Display.HorizontalRes ) )
            throw new Exception( "Cell '" + cell + "' is out of horizontal resolution" );

        if ( !isInside( cell.Y, cell.V, cell.Display.VerticalRes ) )
            throw new Exception( "Cell '" + cell + "' is out of vertical resolution" );

        mCells.add( cell );
    }

    public void clear()
    {
        mCells.clear();
    }

    public void apply() throws Exception
    {
        // Cells stay collected after apply, so clear must be called to start a new layout.
        Cell[] arr = new Cell[mCells.size()];
        mController.split( mCells.toArray( arr ) );
    }
}
