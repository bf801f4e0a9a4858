// Stand-in for the sign-in service's session manager: sessions opened in this process (the admin
// session, user 0) and the sessions of the _session table (sid -> user id). No SID means user 0.
package com.alvotro.VSDK;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

public class PHPROSessionManager implements I_SessionManager {
  private final I_DB db;
  private final ConcurrentHashMap<String, I_Session> opened = new ConcurrentHashMap<String, I_Session>();

  PHPROSessionManager(I_DB db) {
    this.db = db;
  }

  public I_Session openSession(String sid, String user, String password) {
    I_Session s = new PHPROSesssion(sid, 0);
    opened.put(sid, s);
    return s;
  }

  public I_Session fromSID(SDKType.SIDHolder sid) throws SDKException {
    if (sid == null || !sid.isset()) {
      return new PHPROSesssion(null, 0);
    }
    I_Session s = opened.get(sid.getSID());
    if (s != null) {
      return s;
    }
    PreparedStatement ps = db.prepareStatement("select user_id from _session where sid=?");
    try {
      ps.setString(1, sid.getSID());
      I_ParamData pd = db.executeQuery(ps);
      ps.close();
      if (pd.getParamCount() == 0) {
        throw new SDKException("invalid session SID=" + sid.getSID());
      }
      return new PHPROSesssion(sid.getSID(), Integer.parseInt(pd.getParam(0).getAttrValue("user_id")));
    } catch (SQLException ex) {
      throw new SDKException("session lookup failed: " + ex.getMessage(), ex);
    }
  }

  public boolean is_SID_valid(SDKType.SIDHolder sid) {
    try {
      return fromSID(sid) != null;
    } catch (SDKException ex) {
      return false;
    }
  }
}
