// Replacement for the system SDK's session: a session id with the id of its user.
package com.alvotro.VSDK;

public interface I_Session extends SDKType.SIDHolder {
  int getUser();
}
