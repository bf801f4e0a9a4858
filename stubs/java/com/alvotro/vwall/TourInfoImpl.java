// Replacement for the wall model's tour; as a param:
//   <touring MONID=".." CELL=".." delay=".."><SRC options=".." presetid="..">objid</SRC></touring>
package com.alvotro.vwall;

import com.alvotro.VSDK.I_ParamData;
import com.alvotro.VSDK.I_ParamImpl;

import java.util.ArrayList;

public class TourInfoImpl extends I_Wall.TourInfo {
  private final ArrayList<TourSrcInfo> sources = new ArrayList<TourSrcInfo>();

  public TourInfoImpl(int monitorOBJID, String cellID, int delay) {
    this.monitorOBJID = monitorOBJID;
    this.cellID = cellID;
    this.delay = delay;
  }

  public TourSrcInfo[] get_sources() {
    return sources.toArray(new TourSrcInfo[sources.size()]);
  }

  public void set_sourceInfo(int srcid, String option, int presetid) {
    TourSrcInfo s = new TourSrcInfo();
    s.srcid = srcid;
    s.option = option;
    s.presetid = presetid;
    sources.add(s);
  }

  public void remove_sources() {
    sources.clear();
  }

  public I_ParamData.I_Param toParam() {
    I_ParamImpl p = new I_ParamImpl("touring");
    p.addAttr("MONID", "" + monitorOBJID);
    p.addAttr("CELL", cellID);
    p.addAttr("delay", "" + delay);
    for (TourSrcInfo s : sources) {
      I_ParamImpl src = new I_ParamImpl("SRC", "" + s.srcid);
      src.addAttr("options", s.option == null ? "" : s.option);
      src.addAttr("presetid", "" + s.presetid);
      p.addParam(src);
    }
    return p;
  }

  public void fromParam(I_ParamData.I_Param p) {
    monitorOBJID = Integer.parseInt(p.getAttrValue("MONID"));
    cellID = p.getAttrValue("CELL");
    delay = Integer.parseInt(p.getAttrValue("delay"));
    remove_sources();
    for (int i = 0; i < p.getChildrenCount(); i++) {
      I_ParamData.I_Param s = p.getChildParam(i);
      set_sourceInfo(Integer.parseInt(s.getValue()), s.getAttrValue("options"), Integer.parseInt(s.getAttrValue("presetid")));
    }
  }
}
