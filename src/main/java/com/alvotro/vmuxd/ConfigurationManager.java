/*
 * Runs a background loop for the daemon that rescans monitor objects on every pass and, on slower
 * schedules, reloads the SInfo cache and checks system settings. Interrupting the thread ends the
 * loop. Other exceptions are logged with their stack, and the loop continues. Any other Throwable
 * stops the whole process.
 */
package com.alvotro.vmuxd;

import com.alvotro.VSDK.SDKLog;

public class ConfigurationManager extends Thread implements Shared_consts
{
    private Daemon daemon;

    private int SleepInterval = 5000;
    private int ReloadCameraCacheInterval = 30000;
    private int CheckSystemSettingsInterval = 10000;

    public volatile boolean SaveNowFlag = false;
    public volatile boolean SuspendSaveFlag = false;


    ConfigurationManager( Daemon daemon )
    {
        super("ConfigurationManager");
        this.daemon = daemon;
    }

    public void run()
    {
        SDKLog.get(LOGGER_ID).info("starting ConfigurationManager thread...");
        // Both timers start at launch, so with 5000 ms sleeps the settings check first runs on
        // about the second pass and the cache reload on about the sixth.
        long timeForCameraCacheReload = System.currentTimeMillis();
        long timeForSysSettingsCheck = timeForCameraCacheReload;


        while (true) {
            // interrupted() clears the flag; an interrupt that arrives during sleep is caught
            // below instead.
            if (interrupted())
                break;
            try {
                sleep(SleepInterval);

                daemon.scanMonitorObjects();

                // Elapsed time is measured after the sleep and the scan, so a slow scan can delay
                // a reload by up to one more pass.
                if((System.currentTimeMillis() - timeForCameraCacheReload) >= ReloadCameraCacheInterval)
                {
                    timeForCameraCacheReload = System.currentTimeMillis();
                    daemon.reloadSInfoCache();
                }

                if((System.currentTimeMillis() - timeForSysSettingsCheck) >= CheckSystemSettingsInterval)
                {
                    timeForSysSettingsCheck = System.currentTimeMillis();
                    daemon.checkSystemSettings();
                }

            } catch (InterruptedException ex) {
                SDKLog.get(LOGGER_ID).info("ConfigurationManager thread interrupted : " + ex.getMessage());
                break;
            }
            catch (Exception ex)
            {
                SDKLog.get(LOGGER_ID).error("Unexpected exception in main loop -> " + ex.getClass().getName() + ": " + ex.getMessage());
                StackTraceElement[] se = ex.getStackTrace();
                for(StackTraceElement el : se)
                   SDKLog.get(LOGGER_ID).error("ConfigurationManager exception stack: " + el.toString());
            }
            catch (Throwable th)
            {
                // Exits with status 1 without logging, so errors such as running out of memory end
                // the daemon process.
                System.exit(1);
            }
        }
        SDKLog.get(LOGGER_ID).info("ConfigurationManager finished");
    }


}
