// Replacement for the system SDK's configuration store: the params of one object kept as XML in
// the _conf table. An object with nothing saved reads as empty params.
package com.alvotro.VSDK;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ConfigManager {
  private final I_DB db;

  ConfigManager(I_DB db) {
    this.db = db;
  }

  public void save_conf(SDKType.SIDHolder sid, int objid, I_ParamData params) throws SDKException {
    PreparedStatement ps = db.prepareStatement(
        "insert into _conf(obj,conf) values(?,?) on conflict (obj) do update set conf=excluded.conf");
    try {
      ps.setInt(1, objid);
      ps.setString(2, params.toXML());
      ps.executeUpdate();
      ps.close();
    } catch (SQLException ex) {
      throw new SDKException("save_conf failed: " + ex.getMessage(), ex);
    }
  }

  public I_ParamData read_conf(SDKType.SIDHolder sid, int objid) throws SDKException {
    PreparedStatement ps = db.prepareStatement("select conf from _conf where obj=?");
    I_ParamData result = new I_ParamDataImpl();
    try {
      ps.setInt(1, objid);
      I_ParamData pd = db.executeQuery(ps);
      ps.close();
      if (pd.getParamCount() > 0) {
        result.fromXML(pd.getParam(0).getAttrValue("conf"));
      }
      return result;
    } catch (SQLException ex) {
      throw new SDKException("read_conf failed: " + ex.getMessage(), ex);
    }
  }
}
