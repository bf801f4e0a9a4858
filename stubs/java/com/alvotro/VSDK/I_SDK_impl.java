// Replacement for the system SDK's entry point: one instance that hands out the database, the
// session manager, the credentials and the per-object configuration store.
package com.alvotro.VSDK;

public class I_SDK_impl {
  private final I_DB db = new I_DB();
  private final I_SessionManager smgr = new PHPROSessionManager(db);
  private final CredManager cmgr = new CredManager(db, smgr);
  private final ConfigManager confmgr = new ConfigManager(db);

  public static I_SDK_impl get_instance() {
    return PHP_SDK.get_instance();
  }

  public I_DB get_DB() {
    return db;
  }

  public I_SessionManager get_Session_Mgr() {
    return smgr;
  }

  public CredManager get_Cred_Mgr() {
    return cmgr;
  }

  public ConfigManager get_Config_Mgr() {
    return confmgr;
  }
}
