// Replacement for the event log client's event: id, type, source object, tag ids, witness objects
// and the time range.
package com.alvotro.skm.elog.iface;

import com.alvotro.skm.fw.iface.ObjectInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Event {
  public int id;
  public int eventtype;
  public int objId;
  public Set<Integer> tags = new HashSet<Integer>();
  public List<ObjectInfo> witnesses = new ArrayList<ObjectInfo>();
  public UTC utc = new UTC();

  public static class UTC {
    public long from;
    public long to;
  }
}
