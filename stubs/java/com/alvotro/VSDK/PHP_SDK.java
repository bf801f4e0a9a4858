// Replacement for the system SDK's singleton, shared with I_SDK_impl.get_instance().
package com.alvotro.VSDK;

public class PHP_SDK extends I_SDK_impl {
  private static final PHP_SDK instance = new PHP_SDK();

  public static PHP_SDK get_instance() {
    return instance;
  }
}
