// Replacement for the system SDK's session id types.
package com.alvotro.VSDK;

public class SDKType {
  public interface SIDHolder {
    boolean isset();

    String getSID();
  }

  public static class SID_Str implements SIDHolder {
    private final String sid;

    public SID_Str(String sid) {
      this.sid = sid;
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
}
