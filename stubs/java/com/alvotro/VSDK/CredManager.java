// Stand-in for the system SDK's credentials: user 0 may do anything, any other user what the
// object's permission for that user (getObject in the schema) holds.
package com.alvotro.VSDK;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CredManager {
  private final I_DB db;
  private final I_SessionManager smgr;

  CredManager(I_DB db, I_SessionManager smgr) {
    this.db = db;
    this.smgr = smgr;
  }

  public boolean is_allowed(SDKType.SIDHolder sid, String permission, int objid) throws SDKException {
    int user = smgr.fromSID(sid).getUser();
    if (user == 0) {
      return true;
    }
    PreparedStatement ps = db.prepareStatement("select permission from getObject(?,?)");
    try {
      ps.setInt(1, user);
      ps.setInt(2, objid);
      I_ParamData pd = db.executeQuery(ps);
      ps.close();
      String p = pd.getParamCount() > 0 ? pd.getParam(0).getAttrValue("permission") : null;
      return p != null && p.contains(permission);
    } catch (SQLException ex) {
      throw new SDKException("permission lookup failed: " + ex.getMessage(), ex);
    }
  }
}
