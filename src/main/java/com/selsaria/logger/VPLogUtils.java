/*
 * Starts a background logcat process that writes to a rotating file in the app cache directory,
 * named by the MD5 of the app id. A later call zips that file and its rotated copies. Both methods
 * build the same base path, so the zip picks up exactly the files logcat wrote.
 */
package com.selsaria.logger;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.core.utils.ZipBuilder;

import java.io.File;
import java.io.IOException;

public class VPLogUtils {

    public static void startFileLogging() {
        String logPath = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator
                + VPUtilities.md5(VPApplication.getInstance().getVPConfiguration().getAppId());
        File logfile = new File(logPath);


        // -f names the output file, -v time adds timestamps, -r 512 rotates at 512 KB and -n 2
        // keeps two rotated copies (base.1, base.2); the last two arguments are tag:priority
        // filters.
        String[] logCmd = {"logcat", "-f", logfile.getAbsolutePath(), "-v", "time", "-r", "512", "-n", "2",
                "ActivityManager:W", "*Manager*:D"};

        try {
            // exec starts logcat without waiting, and its exit status and streams are never read.
            Runtime.getRuntime().exec(logCmd);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static final String getLogFilesZipPath() {
        String logPath = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator
                + VPUtilities.md5(VPApplication.getInstance().getVPConfiguration().getAppId());
        // Three entries match -n 2: the live file plus its .1 and .2 rotations.
        String[] logFiles = new String[3];
        logFiles[0] = logPath;
        logFiles[1] = logPath + ".1";
        logFiles[2] = logPath + ".2";
        ZipBuilder zipBuilder = new ZipBuilder(logFiles, logPath + ".vpl");
        zipBuilder.zip();
        // Returns the same .vpl path handed to ZipBuilder.
        return logPath + ".vpl";
    }
}
