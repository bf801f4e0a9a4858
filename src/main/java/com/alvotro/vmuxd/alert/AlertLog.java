package com.alvotro.vmuxd.alert;

import com.alvotro.VSDK.PHPROSessionManager;
import com.alvotro.VSDK.PHPROSesssion;
import com.alvotro.VSDK.PHP_SDK;
import com.alvotro.VSDK.SDKException;
import com.alvotro.VSDK.SDKLog;
import com.alvotro.VSDK.SDKType;
import com.alvotro.vmuxd.Monitor;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class AlertLog {

    public static final String ALERTLOG_DUMMY_URL    = "http://alertlog";
    public static final String ALERTLOG_HOST         = "alertlog";
    public static final int    ALERTLOG_DEFAULT_REFRESH = 0;  // refresh value passed to the alert log page
    
    // File holding the IP address of the master server
    private static final String MASTER_IP_FILE = "/opt/sarch/var/conf/master/s_master";
    
    public static final String ALERTLOG_MASTER_PATH = "/TibcoGI/JSXAPPS/mx/js/AlertLog/AlertLog.php";
    
    /**
     * Build the alert log URL on the master server for the user of the given session.
     * @param monitor
     * @param sidHolder session whose user id is put into the URL
     */
    public static String getAbsoluteURL(Monitor monitor, SDKType.SIDHolder sidHolder) {
        // Look up the IP of the master server
        String alertHost = "s_master";
        // If the file is missing or holds no matching line, the host stays the name s_master.
        DataInputStream dataIn = null;
        try {
            dataIn = new DataInputStream(new FileInputStream(MASTER_IP_FILE));
            String readIp = dataIn.readLine();
            // Loop until we read in a valid IP address
            while(readIp != null) {
                // This checks only the shape of four 1-3 digit groups, not their ranges; the first
                // matching line wins and other lines are skipped.
                if(readIp.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                    alertHost = readIp;
                    break;
                }
                readIp = dataIn.readLine();
            }
        }
        catch (Exception e) {
            // Log the error but still try to use the default master server name
            SDKLog.get("NEXTCAM.VMX.DAEMON").warn("Error reading from " + MASTER_IP_FILE);
        }
        finally {
            // Closing runs in finally so the stream is released even when reading failed partway.
            if (dataIn != null) {
                try {
                    dataIn.close();
                }
                catch (IOException e) {
                    // Log the error but still try to use the default master server name
                    SDKLog.get("NEXTCAM.VMX.DAEMON").warn("Error closing " + MASTER_IP_FILE);
                }
            }
        }
        
        // Determine if we can match a userid from this sessionid
        int userid = 0;
        // If the session lookup throws SDKException, userid stays 0 and the URL is still built.
        try {
            PHPROSessionManager sessionMgr = (PHPROSessionManager)PHP_SDK.get_instance().get_Session_Mgr();
            PHPROSesssion desession = (PHPROSesssion) sessionMgr.fromSID(sidHolder);
            userid = desession.getUser();
        } catch (SDKException e) {
            SDKLog.get("NEXTCAM.VMX.DAEMON").warn("Failed to get UserId from SID=" + sidHolder.getSID());
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(alertHost).append(ALERTLOG_MASTER_PATH);
        sb.append("?userid=").append(userid);
        sb.append("&refresh=").append(ALERTLOG_DEFAULT_REFRESH);
        return sb.toString();
    }
}
