/*
 * Holds one display's ID, pixel resolution and ordered cell list. Controller replaces the list by
 * calling clearCells and then addCell for each decoded cell, and lookups by cell ID scan linearly
 * and take the first match.
 */
package com.alvotro.ds;

import java.io.PrintStream;
import java.util.Vector;

public class DisplayUnit
{
    private Vector<Cell> mCells = new Vector<Cell>();
    public String ID;
    public int HorizontalRes;
    public int VerticalRes;

    public DisplayUnit( String id, int horizontal_res, int vertical_res )
    {
        ID = id;
        HorizontalRes = horizontal_res;
        VerticalRes = vertical_res;
    }

    public void clearCells()
    {
        mCells.clear();
    }

    public Cell addCell( Cell cell )
    {
        mCells.add( cell );
        return cell;
    }

    /**
     * Returns the first index whose cell ID equals cell_id. When there is none, it throws
     * CellError if the flag is set and otherwise returns -1.
     */
    public int indexOf( String cell_id, boolean throw_ex_flag ) throws DSException.CellError
    {
        for ( int i = 0; i < mCells.size(); i++ )
            if ( cell_id.equals( mCells.get( i ).ID ) )
                return i;

        if ( throw_ex_flag )
            throw new DSException.CellError( "There is no cell '" + cell_id + "'" + " on display '" + ID + "'" );

        return -1;
    }

    public void removeCell( String cell_id, boolean throw_ex_flag ) throws DSException.CellError
    {
        int idx = indexOf( cell_id, throw_ex_flag );
        if ( idx >= 0 )
            mCells.removeElementAt( idx );
    }

    public Cell[] getCells()
    {
        // Returns an array copy, so adding or removing cells later does not change it.
        Cell[] result = new Cell[mCells.size()];
        return mCells.toArray( result );
    }

    public int getCellCount()
    {
        return mCells.size();
    }

    public Cell getCell( int index )
    {
        return mCells.get( index );
    }

    public Cell getCell( String ID, boolean throwEx ) throws DSException.CellError
    {
        int idx = indexOf( ID, throwEx );
        return (idx < 0) ? null : mCells.get( idx );
    }

    public void dump( PrintStream out )
    {
        out.printf( "\nDisplay: '%s' (%dx%d)", ID, HorizontalRes, VerticalRes );
        for ( int i = 0; i < mCells.size(); i++ )
            out.printf( "\n  %d. %s", i, mCells.get( i ).toString() );
    }

    /**
     * Overloads rather than overrides equals(Object), so collections still compare displays by
     * identity. Here, two units match by ID alone.
     */
    public boolean equals( DisplayUnit argDisp )
    {
        if(argDisp == null)
            return false;
        return this.ID.equals( argDisp.ID );
    }
}
