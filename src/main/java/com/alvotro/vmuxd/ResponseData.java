/*
 * Builds the XML reply for a command. A WCMD element names the command and holds a STATUS element
 * with OK or FAILED, the escaped message and an optional escaped warnings parameter. The
 * parameters serialized by the parent class follow; toString returns the same XML.
 */
package com.alvotro.vmuxd;

import com.alvotro.VSDK.I_ParamDataImpl;
import com.alvotro.VSDK.I_ParamImpl;
import com.alvotro.vwall.VmuxdProtocolConsts;

public class ResponseData extends I_ParamDataImpl implements VmuxdProtocolConsts {

  public String m_msg;
  public String mcmd;
  public Boolean isError;
  

  /**
   * Success reply: for "SPLIT" the message is "SPLIT executed successfully" and isError is false.
   */
  public ResponseData(String cmd) {
    this(cmd, cmd + " executed successfully", false);
  }

  public ResponseData(String cmd, String msg, Boolean error) {
    m_msg = msg;
    mcmd = cmd;
    isError = error;
  }

  @Override
  public String toXML() {
    String result = "<?xml version='1.0'?><WCMD response=\"" + mcmd + "\">";
    result += "<STATUS value=" + (isError ? "\"FAILED\"" : "\"OK\"") 
            + " message=\"" + I_ParamImpl.escape4XML(m_msg) + "\"" 
            + (getParam("warnings") != null ? 
            " warnings=\"" + I_ParamImpl.escape4XML(getParam("warnings").getValue()) + "\"" : "") 
            + "/>";
    result += super.toXML();
    return result + "</WCMD>";
  }

  @Override
  public String toString() {
    return toXML();
  }
}
