/*
 * A source tour for one monitor cell, built from a monitor id, cell id and delay, or copied from
 * another tour together with its list of sources.
 */
package com.alvotro.vmuxd;

import com.alvotro.vwall.I_Wall;
import com.alvotro.vwall.TourInfoImpl;

/**
 * Tour of sources shown in a monitor cell.
 */


public class CellTour extends TourInfoImpl
{

    CellTour ()
    {

        // Delegates to the main constructor with zero monitor id and delay.
        this (0, "" ,0);

    }

//----------------------------------------------------------------------------------------------------------------------

    public CellTour (int monitorOBJID, String cellID, int delay)
    {
        super (monitorOBJID, cellID, delay);

    } // end of CellTour ()

//----------------------------------------------------------------------------------------------------------------------

    public CellTour (I_Wall.TourInfo tInfo)
    {
        super (tInfo.monitorOBJID, tInfo.cellID, tInfo.delay);
        // Copies each source of the given tour, with its option and preset, into this one.
        for (I_Wall.TourInfo. TourSrcInfo info: tInfo.get_sources ())
        {
           set_sourceInfo (info.srcid, info. option, info. presetid);
        }
    }

    public boolean srcListChanged = false;

    public long tsSwitched = 0;
}
