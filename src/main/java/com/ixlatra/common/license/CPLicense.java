/*
 * Extends an expiring license with a list of child licenses, a reference id and a day count.
 * Permission checks first use the inherited license logic, and only for the admin.backup.hosted
 * permission do they fall back to the children, in the order they were added. Lookups for the
 * hosted license, the free-trial license and a license by reference id build on this; the last two
 * search this license, then its base license, then the children. createFree builds a license with
 * the backup and restore permissions.
 */
package com.ixlatra.common.license;

import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class CPLicense extends ExpireLicense {
    private static final long serialVersionUID = -7804442204127214901L;

    /**
     * Insertion order decides which child wins when several match; the list is changed only
     * through addLicense and handed out only as copies by getChildren.
     */
    private final List<ILicense> childLicenses = new ArrayList<ILicense>();
    private String referenceId;
    /**
     * Stored and printed only; nothing here derives it from the expire date.
     */
    private Integer numberOfDays;

    public CPLicense(String... permissions) {
        super(permissions);
    }

    /**
     * Passes null for the two further ExpireLicense arguments.
     */
    public CPLicense(Set<String> permissions) {
        super(permissions, null, null);
    }

    /**
     * Example: a license holding only admin.backup.any, with a child that grants
     * admin.backup.hosted, passes isAuthorized("admin.backup.hosted") through the child. That
     * child is never consulted for any other permission. If the inherited check returns false for
     * a null permission, the equals call then throws NullPointerException.
     */
    @Override
    public boolean isAuthorized(String requiredPerm) {

        final boolean authorized = super.isAuthorized(requiredPerm);
        if (authorized) {
            return true;
        }

        // check hosted 42 licenses if the requiredPerm is 'admin.backup.hosted'
        if (requiredPerm.equals("admin.backup.hosted")) {
            for (ILicense lic : childLicenses) {
                if (lic.isAuthorized(requiredPerm)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same hosted-only fallback as isAuthorized, but asks each child according to its
     * type. ExpireLicense children get checkExpired, plain License children are asked without it,
     * and children of any other ILicense type are skipped.
     */
    @Override
    public License getLicenseWithPermission(String perm, boolean checkExpired) {

        License lic = super.getLicenseWithPermission(perm, checkExpired);
        if (lic != null) {
            return lic;
        }

        // check hosted 42 licenses if the requiredPerm is 'admin.backup.hosted'
        if (perm.equals("admin.backup.hosted")) {
            for (ILicense l : childLicenses) {
                if (l instanceof ExpireLicense) {
                    lic = ((ExpireLicense) l).getLicenseWithPermission(perm, checkExpired);
                    if (lic != null) {
                        return lic;
                    }
                } else if (l instanceof License) {
                    lic = ((License) l).getLicenseWithPermission(perm);
                    if (lic != null) {
                        return lic;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Does no null or duplicate check. A null child is skipped by getLicenseWithPermission and
     * toString, but it makes isAuthorized on the hosted permission, and both reference-id lookups
     * that reach it, throw NullPointerException.
     */
    public void addLicense(ILicense license) {
        childLicenses.add(license);
    }

    public Integer getNumberOfDays() {
        return numberOfDays;
    }

    public void setNumberOfDays(Integer numberOfDays) {
        this.numberOfDays = numberOfDays;
    }

    @Override
    public String getReferenceId() {
        return referenceId;
    }

    @Override
    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * Returns whichever license grants admin.backup.hosted, either this one or a child. With
     * assertions enabled, a non-ExpireLicense result fails the assert; without them, the cast
     * throws ClassCastException.
     */
    public ExpireLicense getCPCHostedLicense(boolean checkExpired) {
        final License l = getLicenseWithPermission("admin.backup.hosted", checkExpired);
        if (l != null) {
            assert (l instanceof ExpireLicense) : "CPC license must be an ExpireLicense.";
            return (ExpireLicense) l;
        }
        return null;
    }

    /**
     * Returns the first match in the order this license, base license, children, and null when
     * none matches.
     */
    public ExpireLicense getCPCHostedFreeTrialLicense() {

        // first check the CPC license
        if ((getReferenceId() != null) && ("B42_TRIAL".equals(getReferenceId()))) {
            // if yes, return the CPC license
            return this;
        }

        // check base license
        if (getBaseLicense() != null) {
            final ILicense l = getBaseLicense();
            if ((l.getReferenceId() != null) && ("B42_TRIAL".equals(l.getReferenceId()))) {
                assert (l instanceof ExpireLicense) : "Free trial license must be an ExpireLicense.";
                return (ExpireLicense) l;
            }
        }

        // check child licenses
        for (ILicense l : childLicenses) {
            if ((l.getReferenceId() != null) && ("B42_TRIAL".equals(l.getReferenceId()))) {
                assert (l instanceof ExpireLicense) : "Free trial license must be an ExpireLicense.";
                return (ExpireLicense) l;
            }
        }
        return null;
    }

    /**
     * Uses the free-trial lookup's search order, with refId in place of the fixed id; a null refId
     * never matches, because equals is called on the stored id.
     */
    public ILicense getLicenseByReferenceId(String refId) {
        // first check the CPC license
        if ((getReferenceId() != null) && (getReferenceId().equals(refId)) ) {
            // if yes, return the CPC license
            return this;
        }
        // check base license
        if (getBaseLicense() != null) {
            final ILicense l = getBaseLicense();
            if ((l.getReferenceId() != null) && (l.getReferenceId().equals(refId)) ) {
                return l;
            }
        }
        // check child licenses
        for (ILicense l : childLicenses) {
            if ((l.getReferenceId() != null) && (l.getReferenceId().equals(refId)) ) {
                return l;
            }
        }
        return null;
    }

    /**
     * Names the license after appBaseName, so "Backup" gives "Backup Free", and gives it the fixed
     * reference id B42_FREE; this method sets no day count and adds no children.
     */
    public static CPLicense createFree(final String appBaseName) {
        final CPLicense lic = new CPLicense("admin.backup.any", "admin.backup.restore");
        lic.setName(appBaseName + " Free");
        lic.setReferenceId("B42_FREE");
        lic.setKey("0000000000000000");
        return lic;
    }

    /**
     * The key is printed only when it has a value and differs from the key createFree sets. The
     * base license shows only its class name, and only when an expire date is present. Each
     * non-null child follows, after a semicolon, through its own toString.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode())
        .append("[ ");
        buffer.append(getReferenceId());
        if (LangUtils.hasValue(getKey()) && !"0000000000000000".equals(getKey())) {
            buffer.append(", key=" + getKey());
        }
        if (numberOfDays != null) {
            buffer.append(", numberOfDays=" + numberOfDays);
        }
        if (getExpireDate() != null) {
            buffer.append(", expireDate=" + Time.getTimeString(new Date(getExpireDate())));
            if (getBaseLicense() != null) {
                buffer.append(", baseLicense=" + LangUtils.getClassShortName(getBaseLicense().getClass()) + "=");
            }
        }
        buffer.append(", permissions=" + LangUtils.toString(getPermissions()));
        for (ILicense lic : childLicenses) {
            if (lic != null) {
                buffer.append("; " + lic.toString());
            }
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * returns a copy of the List of children
     */
    public List<ILicense> getChildren() {
        return new ArrayList<ILicense>(childLicenses);
    }

}
