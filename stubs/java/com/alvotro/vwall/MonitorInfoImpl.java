// Replacement for the wall model's monitor state. As a param it is a MON element with one CELL
// per cell, named as in the daemon's split request:
//   <MON ID NAME DESCR resolution="WxH" STATENUM CELLCOUNT state><CELL id X Y W H SrcOBJID ...><touring .../></CELL></MON>
// and it can be built again from that param.
package com.alvotro.vwall;

import com.alvotro.VSDK.I_ParamData;
import com.alvotro.VSDK.I_ParamImpl;

import java.util.ArrayList;

public class MonitorInfoImpl extends I_Wall.MonitorInfo {
  private final ArrayList<MonCell> cells = new ArrayList<MonCell>();

  public MonitorInfoImpl(int id, String name, String descr, int hres, int vres, int cellcount, int statenum) {
    this.id = id;
    this.name = name;
    this.descr = descr;
    this.hres = hres;
    this.vres = vres;
    this.cellcount = cellcount;
    this.statenum = statenum;
  }

  public MonitorInfoImpl(I_ParamData.I_Param p) {
    this(Integer.parseInt(p.getAttrValue("ID")), p.getAttrValue("NAME"), p.getAttrValue("DESCR"), 0, 0,
        Integer.parseInt(p.getAttrValue("CELLCOUNT")), Integer.parseInt(p.getAttrValue("STATENUM")));
    String[] res = p.getAttrValue("resolution").split("x");
    hres = Integer.parseInt(res[0]);
    vres = Integer.parseInt(res[1]);
    if (p.hasAttrName("state")) {
      state_flag = e_state.valueOf(p.getAttrValue("state"));
    }
    for (int i = 0; i < p.getChildrenCount(); i++) {
      I_ParamData.I_Param c = p.getChildParam(i);
      MonCell mc = addCell(c.getAttrValue("id"), num(c, "X"), num(c, "Y"), num(c, "W"), num(c, "H"),
          num(c, "SrcOBJID"), Long.parseLong(c.getAttrValue("arc_from")), Long.parseLong(c.getAttrValue("arc_to")),
          Long.parseLong(c.getAttrValue("arc_pos")), c.getAttrValue("STATE"), c.getAttrValue("SCALE"),
          num(c, "GROUPID"), num(c, "eventid"), c.getAttrValue("vncurl"), num(c, "analytics"),
          num(c, "streamnum"), num(c, "audioObjid"), num(c, "volume"), c.getAttrValue("weburl"),
          num(c, "refresh"), num(c, "bufferLength"), Boolean.parseBoolean(c.getAttrValue("rtpOverTCP")),
          num(c, "playTimeout"), Boolean.parseBoolean(c.getAttrValue("indication")));
      mc.text = c.getAttrValue("text");
      if (c.getChildrenCount() > 0) {
        TourInfoImpl t = new TourInfoImpl(id, mc.cellid, 0);
        t.fromParam(c.getChildParam(0));
        mc.tourInfo = t;
      }
    }
  }

  private static int num(I_ParamData.I_Param p, String name) {
    return Integer.parseInt(p.getAttrValue(name));
  }

  public MonCell[] getCells() {
    return cells.toArray(new MonCell[cells.size()]);
  }

  public MonCell addCell(String cellid, int x, int y, int w, int h, int sourceOBJID,
      long arc_from, long arc_to, long arc_pos, String streamState, String scale, int groupid,
      int eventid, String vncURL, int analytics, int streamnum, int audioObjid, int volume,
      String webURL, int refresh, int bufferLength, boolean rtpOverTCP, int playTimeout,
      boolean indication) {
    MonCell c = new MonCell();
    c.cellid = cellid;
    c.x = x;
    c.y = y;
    c.w = w;
    c.h = h;
    c.sourceOBJID = sourceOBJID;
    c.arc_from = arc_from;
    c.arc_to = arc_to;
    c.arc_pos = arc_pos;
    c.streamState = streamState;
    c.scale = scale;
    c.groupid = groupid;
    c.eventid = eventid;
    c.vncURL = vncURL;
    c.analytics = analytics;
    c.streamnum = streamnum;
    c.audioObjid = audioObjid;
    c.volume = volume;
    c.webURL = webURL;
    c.refresh = refresh;
    c.bufferLength = bufferLength;
    c.rtpOverTCP = rtpOverTCP;
    c.playTimeout = playTimeout;
    c.indication = indication;
    cells.add(c);
    return c;
  }

  public I_ParamData.I_Param toParam() {
    I_ParamImpl p = new I_ParamImpl("MON");
    p.addAttr("ID", "" + id);
    p.addAttr("NAME", name);
    p.addAttr("DESCR", descr);
    p.addAttr("resolution", hres + "x" + vres);
    p.addAttr("STATENUM", "" + statenum);
    p.addAttr("CELLCOUNT", "" + cellcount);
    if (state_flag != null) {
      p.addAttr("state", state_flag.toString());
    }
    for (MonCell c : cells) {
      I_ParamImpl cp = new I_ParamImpl("CELL");
      String[][] attrs = {
        {"id", c.cellid}, {"X", "" + c.x}, {"Y", "" + c.y}, {"W", "" + c.w}, {"H", "" + c.h},
        {"SrcOBJID", "" + c.sourceOBJID}, {"arc_from", "" + c.arc_from}, {"arc_to", "" + c.arc_to},
        {"arc_pos", "" + c.arc_pos}, {"STATE", c.streamState}, {"SCALE", c.scale}, {"GROUPID", "" + c.groupid},
        {"eventid", "" + c.eventid}, {"vncurl", c.vncURL}, {"analytics", "" + c.analytics},
        {"streamnum", "" + c.streamnum}, {"audioObjid", "" + c.audioObjid}, {"volume", "" + c.volume},
        {"weburl", c.webURL}, {"refresh", "" + c.refresh}, {"bufferLength", "" + c.bufferLength},
        {"rtpOverTCP", "" + c.rtpOverTCP}, {"playTimeout", "" + c.playTimeout},
        {"indication", "" + c.indication}, {"text", c.text}};
      for (String[] a : attrs) {
        if (a[1] != null) {
          cp.addAttr(a[0], a[1]);
        }
      }
      if (c.tourInfo != null) {
        cp.addParam(c.tourInfo.toParam());
      }
      p.addParam(cp);
    }
    return p;
  }
}
