package com.renrilin.os;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperty;
import com.renrilin.utils.SystemProperties;

import java.io.File;

/**
 * The folders an application shares between the users of a computer, per operating system.
 */
public class CommonFolders {

    private CommonFolders() {
    }

    /**
     * @return the SystemProperty.COMMON_DATA_FOLDER system property when set; otherwise the application's
     *         folder under the all-users data folder of the OS: ALLUSERSPROFILE on Windows,
     *         /Library/Application Support on a Mac, /var/lib elsewhere
     */
    public static String getCommonData(String appBaseName) {
        final String folder = SystemProperties.getOptional(SystemProperty.COMMON_DATA_FOLDER);
        if (LangUtils.hasValue(folder)) {
            return folder;
        }
        final Os os = SystemProperties.getOs();
        if (os == Os.Windows) {
            final String allUsers = System.getenv("ALLUSERSPROFILE");
            return new File(allUsers != null ? allUsers : "C:\\ProgramData", appBaseName).getPath();
        } else if (os == Os.Macintosh) {
            return "/Library/Application Support/" + appBaseName;
        }
        return "/var/lib/" + appBaseName.toLowerCase();
    }

    /**
     * @return the folder the OS keeps application logs in (/Library/Logs/&lt;app&gt; on a Mac, the
     *         common data folder's "log" on Windows); elsewhere defaultFolder
     */
    public static String getLogFolder(String appBaseName, String defaultFolder) {
        final Os os = SystemProperties.getOs();
        if (os == Os.Macintosh) {
            return "/Library/Logs/" + appBaseName;
        } else if (os == Os.Windows) {
            return new File(getCommonData(appBaseName), "log").getPath();
        }
        return defaultFolder;
    }
}
