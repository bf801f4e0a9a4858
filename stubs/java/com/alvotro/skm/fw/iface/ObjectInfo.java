// Replacement for the event log client's object reference: type, subtype and object id.
package com.alvotro.skm.fw.iface;

public class ObjectInfo {
  public String type;
  public String subtype;
  public int objid;

  public ObjectInfo(String type, String subtype, int objid) {
    this.type = type;
    this.subtype = subtype;
    this.objid = objid;
  }
}
