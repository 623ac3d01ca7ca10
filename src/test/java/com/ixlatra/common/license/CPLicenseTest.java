/*
 * Checks how a free licence grants permissions, how a hosted child added to it extends them until
 * the child's expiry time passes, and how an expired top licence refuses its own permission. The
 * hosted lookup takes a flag: with true it skips an expired child, and with false it still returns
 * one.
 */
package com.ixlatra.common.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.auth.ExpireLicense;
import org.junit.jupiter.api.Test;

class CPLicenseTest {

    /**
     * Builds an ExpireLicense from the two names, then sets its reference id and its expiry time
     * in milliseconds since the epoch.
     */
    private static ExpireLicense hosted(String refId, long expireDate) {
        ExpireLicense lic = new ExpireLicense("admin.backup.any", "admin.backup.hosted");
        lic.setReferenceId(refId);
        lic.setExpireDate(expireDate);
        return lic;
    }

    @Test
    void freeChildAndExpiredLicenses() {
        CPLicense free = CPLicense.createFree("CP");
        assertTrue(free.isAuthorized("admin.backup.any"));
        assertTrue(free.isAuthorized("admin.backup.restore"));
        assertFalse(free.isAuthorized("admin.backup.hosted"));
        assertNull(free.getCPCHostedLicense(false));

        // a child grants only hosted, and is found as the hosted licence
        ExpireLicense trial = hosted("B42_TRIAL", System.currentTimeMillis() + 60000);
        // After this, hosted is granted through the child, while a name that neither licence
        // grants, such as realtime, is still refused.
        free.addLicense(trial);
        assertTrue(free.isAuthorized("admin.backup.hosted"));
        assertFalse(free.isAuthorized("admin.backup.realtime"));
        assertSame(trial, free.getCPCHostedLicense(true));
        // The same child instance is also what the free-trial lookup returns.
        assertSame(trial, free.getCPCHostedFreeTrialLicense());

        // once past its date the child refuses, though it is still found unchecked
        trial.setExpireDate(System.currentTimeMillis() - 1000);
        assertTrue(trial.isExpired());
        assertFalse(free.isAuthorized("admin.backup.hosted"));
        assertNull(free.getCPCHostedLicense(true));
        assertSame(trial, free.getCPCHostedLicense(false));

        // an expired top licence refuses its own permissions
        CPLicense top = new CPLicense("admin.backup.any");
        // An expiry one second in the past is enough for the top licence to refuse
        // admin.backup.any, the very permission it was built with.
        top.setExpireDate(System.currentTimeMillis() - 1000);
        assertFalse(top.isAuthorized("admin.backup.any"));
    }
}
