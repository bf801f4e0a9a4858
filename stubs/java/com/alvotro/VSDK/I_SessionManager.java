// Replacement for the system SDK's session manager interface.
package com.alvotro.VSDK;

public interface I_SessionManager {
  I_Session openSession(String sid, String user, String password) throws SDKException;

  I_Session fromSID(SDKType.SIDHolder sid) throws SDKException;

  boolean is_SID_valid(SDKType.SIDHolder sid) throws SDKException;
}
