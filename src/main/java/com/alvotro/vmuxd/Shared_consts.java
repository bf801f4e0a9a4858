/*
 * Holds the logger ID and the protocol keywords compared against the ACK and TOPIC attributes and
 * node names of controller replies, plus a shared text colour for cell headers.
 */
package com.alvotro.vmuxd;

import java.awt.Color;

interface Shared_consts {

    static final String LOGGER_ID = "NEXTCAM.VMX.DAEMON";
    static final String DS_LOGIN = "LOGIN";
    static final String DS_QUERY = "QUERY";
    static final String DS_DISPLAY = "DISPLAY";
    static final String DS_SPLIT = "SPLIT";
    static final String DS_CTRL = "CTRL";
    static final String DS_ASSIGN = "ASSIGN";
    static final String DS_NOTIFY = "NOTIFY";
    static final String DS_TOPIC = "TOPIC";
    static final String DS_ACK = "ACK";
    
    public static final Color CELL_HEADER_TEXT_COLOR = new Color(Integer.parseInt("555555", 16));
}
