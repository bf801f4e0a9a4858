// Replacement for the system SDK's parameter data: a sequence of named params, each with
// attributes, a text value and child params, read from and written to XML.
package com.alvotro.VSDK;

public interface I_ParamData {
  int getParamCount();

  I_Param getParam(int index);

  /** The first top-level param of that name, or null. */
  I_Param getParam(String name);

  void addParam(I_Param p);

  void fromXML(String xml) throws SDKException;

  String toXML();

  interface I_Param {
    String get_name();

    String getValue();

    /** null when the attribute is absent. */
    String getAttrValue(String name);

    boolean hasAttrName(String name);

    void addAttr(String name, String value);

    int getChildrenCount();

    I_Param getChildParam(int index);

    void addParam(I_Param p);
  }
}
