// Replacement for the system SDK's database access: hands on to JDBC with the PostgreSQL driver.
// The connection comes from the system properties vsdk.db.url, vsdk.db.user and vsdk.db.password,
// by default the skm_master database on this machine.
package com.alvotro.VSDK;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class I_DB {
  private Connection conn;

  private synchronized Connection connection() throws SQLException {
    if (conn == null || conn.isClosed()) {
      conn = DriverManager.getConnection(
          System.getProperty("vsdk.db.url", "jdbc:postgresql://localhost:5432/skm_master"),
          System.getProperty("vsdk.db.user", "vmuxd"),
          System.getProperty("vsdk.db.password", "vmuxd"));
    }
    return conn;
  }

  public synchronized I_ParamData query(String sql) throws SDKException {
    try (Statement st = connection().createStatement()) {
      return toParams(st.executeQuery(sql));
    } catch (SQLException ex) {
      throw new SDKException("query failed: " + ex.getMessage(), ex);
    }
  }

  /** Returns the update count. */
  public synchronized int execute(String sql) throws SDKException {
    try (Statement st = connection().createStatement()) {
      return st.executeUpdate(sql);
    } catch (SQLException ex) {
      throw new SDKException("statement failed: " + ex.getMessage(), ex);
    }
  }

  public synchronized PreparedStatement prepareStatement(String sql) throws SDKException {
    try {
      return connection().prepareStatement(sql);
    } catch (SQLException ex) {
      throw new SDKException("prepare failed: " + ex.getMessage(), ex);
    }
  }

  public synchronized I_ParamData executeQuery(PreparedStatement ps) throws SDKException {
    try {
      return toParams(ps.executeQuery());
    } catch (SQLException ex) {
      throw new SDKException("query failed: " + ex.getMessage(), ex);
    }
  }

  /** One param a row, whose attributes are the column names; SQL NULL leaves the attribute out. */
  private static I_ParamData toParams(ResultSet rs) throws SQLException {
    I_ParamData pd = new I_ParamDataImpl();
    ResultSetMetaData md = rs.getMetaData();
    while (rs.next()) {
      I_ParamImpl row = new I_ParamImpl("row");
      for (int i = 1; i <= md.getColumnCount(); i++) {
        String val = rs.getString(i);
        if (val != null) {
          row.addAttr(md.getColumnLabel(i), val);
        }
      }
      pd.addParam(row);
    }
    rs.close();
    return pd;
  }
}
