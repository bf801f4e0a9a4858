// Replacement for the system SDK's session of the web front end's sign-in.
package com.alvotro.VSDK;

public class PHPROSesssion implements I_Session {
  private final String sid;
  private final int user;

  public PHPROSesssion(String sid, int user) {
    this.sid = sid;
    this.user = user;
  }

  public int getUser() {
    return user;
  }

  public boolean isset() {
    return sid != null && sid.length() > 0;
  }

  public String getSID() {
    return sid;
  }

  @Override
  public String toString() {
    return sid;
  }
}
