// Replacement for the system SDK's exception type and its nested kinds.
package com.alvotro.VSDK;

public class SDKException extends Exception {
  public SDKException(String msg) {
    super(msg);
  }

  public SDKException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /** A required value is missing. */
  public static class NoValueException extends SDKException {
    public NoValueException(String name) {
      super("no value: " + name);
    }
  }

  public static class ObjectNotFoundException extends SDKException {
    public ObjectNotFoundException(String msg) {
      super(msg);
    }
  }

  public static class AccessDeniedException extends SDKException {
    public AccessDeniedException(String msg) {
      super(msg);
    }
  }
}
