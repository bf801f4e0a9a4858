// Replacement for the wall model's database side: walls are objects D/W whose XML_CONF attribute
// is the schema "row,col,monid;..." (1-based); a layout is the rows of the _layout table, one per
// wall position, each with its wall id and the saved MonitorInfo (its toParam XML).
package com.alvotro.vwall;

import com.alvotro.VSDK.I_ParamData;
import com.alvotro.VSDK.I_ParamDataImpl;
import com.alvotro.VSDK.PHP_SDK;
import com.alvotro.VSDK.SDKException;
import com.alvotro.VSDK.SDKType.SIDHolder;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class I_WallImpl implements I_Wall {
  private final PHP_SDK sdk;

  public I_WallImpl(PHP_SDK sdk) {
    this.sdk = sdk;
  }

  public WallInfo[] get_wallmaps(SIDHolder sid) throws SDKException {
    I_ParamData pd = sdk.get_DB().query("select o.obj, a.val from _objs o inner join _obj_attr a on o.obj=a.obj"
        + " where o.otype='D' and o.subtype='W' and o.deleted=0 and a.attr='XML_CONF'");
    ArrayList<WallInfo> walls = new ArrayList<WallInfo>();
    for (int i = 0; i < pd.getParamCount(); i++) {
      WallInfo w = new WallInfo(Integer.parseInt(pd.getParam(i).getAttrValue("obj")));
      for (String row : pd.getParam(i).getAttrValue("val").split(";")) {
        String[] f = row.split(",");
        if (f.length == 3) {
          w.addCell(Integer.parseInt(f[0].trim()) - 1, Integer.parseInt(f[1].trim()) - 1, Integer.parseInt(f[2].trim()), null);
        }
      }
      walls.add(w);
    }
    return walls.toArray(new WallInfo[walls.size()]);
  }

  public I_Layout read_layout(SIDHolder sid, int layoutid) throws SDKException {
    PreparedStatement ps = sdk.get_DB().prepareStatement("select wall, row, col, monid, mon from _layout where layout=?");
    I_ParamData pd;
    try {
      ps.setInt(1, layoutid);
      pd = sdk.get_DB().executeQuery(ps);
      ps.close();
    } catch (SQLException ex) {
      throw new SDKException("read_layout failed: " + ex.getMessage(), ex);
    }
    if (pd.getParamCount() == 0) {
      throw new SDKException.ObjectNotFoundException("Layout with id=" + layoutid);
    }
    final WallInfo w = new WallInfo(Integer.parseInt(pd.getParam(0).getAttrValue("wall")));
    for (int i = 0; i < pd.getParamCount(); i++) {
      I_ParamData.I_Param r = pd.getParam(i);
      MonitorInfo mi = null;
      if (r.getAttrValue("mon") != null) {
        I_ParamData mon = new I_ParamDataImpl();
        mon.fromXML(r.getAttrValue("mon"));
        mi = new MonitorInfoImpl(mon.getParam(0));
      }
      w.addCell(Integer.parseInt(r.getAttrValue("row")) - 1, Integer.parseInt(r.getAttrValue("col")) - 1,
          Integer.parseInt(r.getAttrValue("monid")), mi);
    }
    return new I_Layout() {
      public int getWallID() {
        return w.id;
      }

      public WallInfo getWallInfo() {
        return w;
      }
    };
  }
}
