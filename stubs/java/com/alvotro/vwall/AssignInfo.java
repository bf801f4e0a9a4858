// Replacement for the wall model's assignment: one ASSIGN child of a cmd:assign request, named as
// in the split request, e.g. <ASSIGN MONID="101" id="Cell 0.0" SrcOBJID="1001" STATE="Play"/>.
package com.alvotro.vwall;

import com.alvotro.VSDK.I_ParamData;

public class AssignInfo {
  private I_ParamData.I_Param p;

  public static String get_ParamName() {
    return "ASSIGN";
  }

  public void fromParam(I_ParamData.I_Param p) {
    this.p = p;
  }

  private long num(String name, long def) {
    return p.hasAttrName(name) ? Long.parseLong(p.getAttrValue(name)) : def;
  }

  public String get_cell_id() {
    return p.getAttrValue("id");
  }

  public int get_monitorID() {
    return (int) num("MONID", 0);
  }

  public int get_sourceOBJID() {
    return (int) num("SrcOBJID", 0);
  }

  public long get_arc_from() {
    return num("arc_from", 0);
  }

  public long get_arc_to() {
    return num("arc_to", 0);
  }

  public long get_arc_pos() {
    return num("arc_pos", 0);
  }

  public int get_analytics() {
    return (int) num("analytics", -1);
  }

  public int get_streamnum() {
    return (int) num("streamnum", -1);
  }

  public int get_audioObjid() {
    return (int) num("audioObjid", 0);
  }

  public int get_volume() {
    return (int) num("volume", 0);
  }

  public String get_cellState() {
    return p.getAttrValue("STATE");
  }
}
