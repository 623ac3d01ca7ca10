/*
 * Permission names checked through a license's isAuthorized; each extends the "admin.backup"
 * prefix, so BACKUP is "admin.backup.any".
 */
package com.renrilin.backup;

public interface IBackupPermission {
    public static final String ALL = "admin.backup";
    public static final String BACKUP = ALL + ".any";
    public static final String RESTORE = ALL + ".restore";
    public static final String HOSTED = ALL + ".hosted";
    public static final String REALTIME = ALL + ".realtime";
}
