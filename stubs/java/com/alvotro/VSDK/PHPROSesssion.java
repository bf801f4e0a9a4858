// Replacement for the system SDK's session of the web front end's sign-in: a session id with the
// id of its user.
package com.alvotro.VSDK;

public class PHPROSesssion extends SDKType.SID_Str implements I_Session {
  private final int user;

  public PHPROSesssion(String sid, int user) {
    super(sid);
    this.user = user;
  }

  public int getUser() {
    return user;
  }
}
