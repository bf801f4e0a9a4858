/*
 * Keeps a group's cells in insertion order and hands them out round-robin through nextCell, which
 * remembers its position in lastIndex across calls. Cells without an event are preferred; add and
 * remove change the list the cursor walks.
 */
package com.alvotro.vmuxd.apc;

import java.util.ArrayList;

public class APCGroup {
    public int groupID;
    public ArrayList<APC> apcList;

    public int lastIndex = -1;

    public APCGroup (int groupID)
    {
        this.groupID = groupID;
        apcList = new ArrayList<APC> (10);
    }

    // Returns the next cell without an event after lastIndex (wrapping around),
    // or, if every cell has an event, the one with the oldest utc
    public APC nextCell ()
    {
        if (isEmpty ())
            return null;
        // A remove can shrink the list below the cursor; resetting to -1 restarts the scan at
        // index 0.
        if (lastIndex >= apcList.size ())
            lastIndex = -1;

        APC oldest = apcList.get (0);
        int index = 0;

        // With lastIndex 0 and three cells, where cell 1 has an event and cell 2 has none, this
        // returns cell 2 and sets lastIndex to 2.
        for (int i = lastIndex + 1; i < apcList.size (); i++) {
            APC t = apcList.get (i);
            if (t.event == null) {
                lastIndex = i;
                return t;
            }
            if (t.utc < oldest.utc) {
                oldest = t;
                index = i;
            }
        }
        for (int i = 0; i < lastIndex; i++) {
            APC t = apcList.get (i);
            if (t.event == null) {
                lastIndex = i;
                return t;
            }
            if (t.utc < oldest.utc) {
                oldest = t;
                index = i;
            }
        }
        lastIndex = index;
        return oldest;
    }

    public void add (APC apc)
    {
        apcList.add (apc);
    }

    public void remove (APC apc)
    {
        apcList.remove (apc);
    }

    public boolean contains (int monitorID, String cellID)
    {
        for (APC apc : apcList) {
            if (apc.monitorID == monitorID && apc.cellID.equals (cellID))
                return true;
        }
        return false;
    }
    public boolean contains (APC apc)
    {
        return contains (apc.monitorID, apc.cellID);
    }



    public boolean isEmpty ()
    {
        return apcList.isEmpty ();
    }
}
