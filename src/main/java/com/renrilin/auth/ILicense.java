package com.renrilin.auth;

import java.io.Serializable;

/**
 * A license grants permissions by name, e.g. "admin.backup.any".
 */
public interface ILicense extends Serializable {

    boolean isAuthorized(String permission);

    String getName();

    String getKey();

    String getReferenceId();
}
