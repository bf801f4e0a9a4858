/*
 * Holds a cell's alert state: group, monitor and cell ids, an optional event with its utc time,
 * and a recovered flag.
 */
package com.alvotro.vmuxd.apc;

import com.alvotro.skm.elog.iface.Event;

public class APC {
    public int groupID;
    public int monitorID;
    public long utc;
    public String cellID;
    public boolean recovered = false;
    public Event event;

    public APC (int groupID, int monitorID, String cellID)
    {
        this (groupID, monitorID, cellID, null);
    }
    public APC (int groupID, int monitorID, String cellID, Event event)
    {
        this.groupID = groupID;
        this.monitorID = monitorID;
        this.cellID = cellID;
        this.event = event;
    }
    public APC (int groupID, int monitorID, String cellID, int recovered_alertID)
    {
        this.groupID = groupID;
        this.monitorID = monitorID;
        this.cellID = cellID;
        this.recovered = true;
        // Only a positive alert id yields a placeholder event carrying that id and the current
        // time; otherwise event stays null and utc 0.
        if (recovered_alertID > 0) {
            event = new Event ();
            event.id = recovered_alertID;
            utc = System.currentTimeMillis();
        }
    }
}
