// Replacement for the system SDK's param: an XML element with attributes, text and children.
package com.alvotro.VSDK;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class I_ParamImpl implements I_ParamData.I_Param {
  private final String name;
  private String value;
  private final Map<String, String> attrs = new LinkedHashMap<String, String>();
  private final ArrayList<I_ParamData.I_Param> children = new ArrayList<I_ParamData.I_Param>();

  public I_ParamImpl(String name) {
    this(name, "");
  }

  public I_ParamImpl(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String get_name() {
    return name;
  }

  public String getValue() {
    return value;
  }

  void setValue(String value) {
    this.value = value;
  }

  public String getAttrValue(String name) {
    return attrs.get(name);
  }

  public boolean hasAttrName(String name) {
    return attrs.containsKey(name);
  }

  public void addAttr(String name, String value) {
    attrs.put(name, value);
  }

  public int getChildrenCount() {
    return children.size();
  }

  public I_ParamData.I_Param getChildParam(int index) {
    return children.get(index);
  }

  public void addParam(I_ParamData.I_Param p) {
    children.add(p);
  }

  public static String escape4XML(String s) {
    if (s == null) {
      return "";
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("<").append(name);
    for (Map.Entry<String, String> a : attrs.entrySet()) {
      sb.append(' ').append(a.getKey()).append("=\"").append(escape4XML(a.getValue())).append('"');
    }
    sb.append('>').append(escape4XML(value));
    for (I_ParamData.I_Param c : children) {
      sb.append(c);
    }
    return sb.append("</").append(name).append('>').toString();
  }
}
