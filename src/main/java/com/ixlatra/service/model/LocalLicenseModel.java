/*
 * Builds a serializable bundle of account data for one named license scenario: a license tree, a
 * key pair, a login key, a fixed email and password string, and a security key type. The bundle is
 * Blowfish-encrypted into a ".license" file and can be loaded back. The constructor picks a base
 * license and appends a trial or subscription child whose expire date is offset from creationDate.
 * load() then shifts every expire date so it keeps that same offset from the current time. main
 * writes either every scenario or only the one named by the "license" property, into the directory
 * given by "dir".
 */
package com.ixlatra.service.model;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.CPService;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LocalLicenseModel supplies all attributes that would otherwise be supplied by the CPS.
 */
public class LocalLicenseModel implements Serializable {
    private static final long serialVersionUID = 1013565608429587345L;

    private static final Logger log = Logger.getLogger(LocalLicenseModel.class.getName());

    /**
     * The same key bytes are used by save and load, so a file can only be read back by code
     * holding identical bytes.
     */
    private static final byte[] CRYPTO_KEY = "LOCAL_LICENSE_CRYPTO_KEY_PLACEHOLDER".getBytes();

    /**
     * Serialized with the model and read back on load, so it anchors both the expire dates set by
     * the append methods and their later shift in adjustExpireDates.
     */
    private final Date creationDate = Time.getNow();
    private String licenseName;
    private final String email = "null@vendor.example";
    private final String password = "oi3NpdfdmlNi3iF7pubPD4LClJE=:VvobBE/XcDM=";
    private CPLicense license;
    private PrivateKey privateKey = new PrivateKey();
    /**
     * Field initializers run in declaration order, so privateKey must stay declared above this
     * line or the public key would be derived from null.
     */
    private PublicKey publicKey = PublicKey.create(privateKey, "testtest");
    private PrivateKey loginKey = new PrivateKey();
    private SecurityKeyType securityKeyType = SecurityKeyType.AccountPassword;

    public LocalLicenseModel() {
    }

    /**
     * A null or empty name leaves license null, so isValid returns false. An unrecognised name
     * prints to stderr and also leaves license null. "super" is the only branch that builds its
     * license directly and appends no child.
     */
    public LocalLicenseModel(String licenseName) {
        this();
        this.licenseName = licenseName;
        if (LangUtils.hasValue(licenseName)) {
            if (licenseName.equals("basic")) {
                license = appendTrialLicense(createBasicLicense());
            } else if (licenseName.equals("free")) {
                license = appendTrialLicense(createFreeLicense());
            } else if (licenseName.equals("freeTrialExpired")) {
                license = appendTrialExpired(createFreeLicense());
            } else if (licenseName.equals("freeCpc")) {
                license = appendCpcLicense(createFreeLicense());
            } else if (licenseName.equals("freeCpcExpired")) {
                license = appendCpcExpired(createFreeLicense());
            } else if (licenseName.equals("pro")) {
                license = appendTrialLicense(createProLicense());
            } else if (licenseName.equals("proNoBackup")) {
                license = appendTrialLicense(createProLicenseNoBackupPermission());
            } else if (licenseName.equals("proTrialExpired")) {
                license = appendTrialExpired(createProLicense());
            } else if (licenseName.equals("proCpc")) {
                license = appendCpcLicense(createProLicense());
            } else if (licenseName.equals("proCpcExpired")) {
                license = appendCpcExpired(createProLicense());
            } else if (licenseName.equals("super")) {
                license = new CPLicense("SUPERUSER");
                license.setKey("1111111111111111");
                license.setName("CP Free");
                license.setReferenceId("B42_FREE");
            } else {
                System.err.println("Unknown license=" + licenseName);
            }
        }
    }

    public static void main(String[] args) {
        Properties props = AppUtil.getCommandLineProperties(args);
        if (!props.containsKey("license")) {
            // This list must match the names handled in the constructor; a name missing from the
            // constructor yields a model with a null license that is still saved.
            String[] licenseNames = { "basic", "free", "freeTrialExpired", "freeCpc", "freeCpcExpired", "pro",
                    "proNoBackup", "proTrialExpired", "proCpc", "proCpcExpired", "super" };
            for (String name : licenseNames) {
                LocalLicenseModel model = new LocalLicenseModel(name);
                // If no "dir" property is given, string concatenation in save turns the null into
                // the literal text "null" in the path.
                model.save(props.getProperty("dir"));
            }
        } else {
            LocalLicenseModel model = new LocalLicenseModel(props.getProperty("license"));
            model.save(props.getProperty("dir"));
        }
    }

    private void save(String dir) {
        // Each scenario writes to its own file named after licenseName, so running main again
        // overwrites the earlier output.
        String filename = dir + "/" + licenseName + ".license";
        try {
            FileUtility.writeBytes(filename, Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, this));
            System.out.println("License generated, file=" + filename);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to persist DevOnlyLicenseModel, " + e.getMessage(), e,
                    filename);
        }
    }

    /**
     * Load and initializes a LocalLicenseModel.
     *
     * Note: the expiration date is adjusted relative to the model creation date.
     */
    public static LocalLicenseModel load(String filename) {
        try {
            byte[] bytes = FileUtility.readBytes(filename);
            LocalLicenseModel ll = (LocalLicenseModel) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
            // Worked example: a file created 10 days ago holds a trial expiring 30 days after
            // creation. The duration is 30 days, so the expiry becomes now plus 30 days and the
            // trial stays active. An expired-trial file likewise stays 30 days in the past.
            adjustExpireDates(ll.creationDate.getTime(), ll.getLicense());
            return ll;
        } catch (Throwable e) {
            log.log(Level.WARNING, "" + e.getMessage(), e);
            // Any failure, including a missing file or a class mismatch during decryption, is
            // logged and turned into a null return, so callers must check for null.
            return null;
        }
    }

    /**
     * Adjust all license expiration dates relative to a creation date. This allows one to bring in a
     * old license file and play with all licensing states.
     */
    private static void adjustExpireDates(long creationTime, ILicense lic) {
        if (lic == null || !(lic instanceof ExpireLicense)) {
            return;
        }
        ExpireLicense expLic = (ExpireLicense) lic;
        if (expLic.getExpireDate() != null) {
            // The offset is measured from the stored creation time, not from the current expire
            // date, so each license keeps the same position relative to "now" at every load.
            final long duration = expLic.getExpireDate() - creationTime;
            expLic.setExpireDate(Time.getNowInMillis() + duration);
        }
        if (lic instanceof CPLicense) {
            CPLicense cpLic = (CPLicense) lic;
            // Children are visited only when the root passed the ExpireLicense check above, and
            // each child is shifted against the same creationTime.
            for (ILicense child : cpLic.getChildren()) {
                adjustExpireDates(creationTime, child);
            }
        }
    }

    public ILicense getLicense() {
        return license;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PrivateKey getLoginKey() {
        return loginKey;
    }

    /**
     * The email and key fields are set by initializers, so in practice this reports whether the
     * constructor recognised the license name.
     */
    public boolean isValid() {
        return LangUtils.hasValue(email) && license != null && privateKey != null && loginKey != null;
    }

    private CPLicense createFreeLicense() {
        CPLicense lic = CPLicense.createFree(CPService.getAppBaseName());
        return lic;
    }

    private CPLicense createBasicLicense() {
        CPLicense lic = new CPLicense("admin.cpd.adFree", "admin.backup.any",
                "admin.backup.restore");
        lic.setKey("1111111111111111");
        lic.setName("CP");
        lic.setReferenceId("B42_BASIC");
        return lic;
    }

    private CPLicense createProLicense() {
        CPLicense lic = new CPLicense("admin.cpd.adFree", "admin.backup.any",
                "admin.backup.restore", "admin.backup.realtime");
        lic.setKey("1111111111111111");
        lic.setName("CP+");
        lic.setReferenceId("B42_PRO");
        return lic;
    }

    /**
     * Leaves out "admin.backup.any" and "admin.backup.restore" but keeps the realtime permission,
     * so this scenario has the same name and reference id as pro without those backup rights.
     */
    private CPLicense createProLicenseNoBackupPermission() {
        CPLicense lic = new CPLicense("admin.cpd.adFree", "admin.backup.realtime");
        lic.setKey("1111111111111111");
        lic.setName("CP+");
        lic.setReferenceId("B42_PRO");
        return lic;
    }

    private CPLicense appendTrialLicense(CPLicense lic) {
        ExpireLicense cpcLic = new ExpireLicense("admin.backup.any", "admin.backup.restore",
                "admin.backup.hosted");
        cpcLic.setName("30 day free trial of CP Central");
        cpcLic.setReferenceId("B42_TRIAL");
        // 1000L * 60 * 60 * 24 * 30 is 2,592,000,000 ms. The L suffix keeps the product in long
        // arithmetic, because this value exceeds the int maximum of about 2,147,483,647.
        cpcLic.setExpireDate(creationDate.getTime() + 1000L * 60 * 60 * 24 * 30);
        lic.addLicense(cpcLic);
        return lic;
    }

    private CPLicense appendTrialExpired(CPLicense lic) {
        ExpireLicense cpcLic = new ExpireLicense("admin.backup.any", "admin.backup.restore",
                "admin.backup.hosted");
        cpcLic.setName("30 day free trial of CP Central");
        cpcLic.setReferenceId("B42_TRIAL");
        // Subtracting the 30 days places expiry before creation, so the trial is already expired
        // when the file is generated and after every load shift.
        cpcLic.setExpireDate(creationDate.getTime() - 1000L * 60 * 60 * 24 * 30);
        lic.addLicense(cpcLic);
        return lic;
    }

    private CPLicense appendCpcLicense(CPLicense lic) {
        ExpireLicense cpcLic = new ExpireLicense("admin.backup.any", "admin.backup.restore",
                "admin.backup.hosted");
        cpcLic.setName("Central Monthly Subscription");
        cpcLic.setReferenceId("B42_CPC");
        // 365 days is 31,536,000,000 ms, again computed as a long, giving a subscription valid for
        // one year from creation.
        cpcLic.setExpireDate(creationDate.getTime() + 1000L * 60 * 60 * 24 * 365);
        lic.addLicense(cpcLic);
        return lic;
    }

    private CPLicense appendCpcExpired(CPLicense lic) {
        ExpireLicense cpcLic = new ExpireLicense("admin.backup.any", "admin.backup.restore",
                "admin.backup.hosted");
        cpcLic.setName("Central Monthly Subscription");
        cpcLic.setReferenceId("B42_CPC");
        // Expired one year before creation; load keeps this offset, so the subscription always
        // appears lapsed.
        cpcLic.setExpireDate(creationDate.getTime() - 1000L * 60 * 60 * 24 * 365);
        lic.addLicense(cpcLic);
        return lic;
    }
}
