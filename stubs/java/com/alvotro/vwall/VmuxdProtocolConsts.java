// Replacement for the wall model's protocol constants interface; the daemon uses none of its
// constants, so it is empty here.
package com.alvotro.vwall;

public interface VmuxdProtocolConsts {
}
