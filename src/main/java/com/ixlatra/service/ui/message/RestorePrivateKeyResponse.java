package com.ixlatra.service.ui.message;

import com.ixlatra.service.backup.SecurityKeyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a RestorePrivateKeyRequest: the key information of each source asked for.
 */
public class RestorePrivateKeyResponse extends ServiceResponseMessage {

    private static final long serialVersionUID = 6580132397452801295L;

    private final List<SecurityKeyInfo> securityKeyInfoList = new ArrayList<SecurityKeyInfo>();

    public void addSecurityKeyInfo(SecurityKeyInfo info) {
        securityKeyInfoList.add(info);
    }

    public List<SecurityKeyInfo> getSecurityKeyInfoList() {
        return securityKeyInfoList;
    }
}
