/*
 * Callbacks for connecting, for receiving each parsed reply as an Acknowledge, and for
 * disconnecting.
 */
package com.alvotro.ds;

public interface AcknowledgeSink {

    public void onConnect();
    public void onReceive(Acknowledge ack);
    public void onDisconnect();
}
