/*
 * Holds fixed values that the rest of the program shares: product and product-type code strings,
 * arrays that sort those types into categories, a placeholder password with its matching regular
 * expression, supported UI locales, server ports, a permission key, notification enums and
 * application codes. There are no methods and no changing state. Every value is set when the
 * interface is initialized, and callers compare the strings by value with equals.
 */
package com.ixlatra.common;

import java.util.Locale;

/**
 * CrashPlan-specific common constants.
 */
public interface CPConstant {

    /**
     * Fields declared in an interface are implicitly public, static and final, here and in the
     * nested interfaces, so they need no modifiers.
     */
    String C42_APP_BASE_NAME = "CrashPlan";
    String C42_APP_BASE_NAME_LOWER = C42_APP_BASE_NAME.toLowerCase();
    String COPYRIGHT = "\u00A9 2009 Example Vendor Inc";

    public interface Product {

        /**
         * The value differs from the constant's name, so search for "B42_TRIAL" rather than the
         * name when tracing stored data.
         */
        public static final String CPC_FREE_TRIAL = "B42_TRIAL";

        public static final String FREE = "B42_FREE";
        public static final String BASIC = "B42_BASIC";
        public static final String PRO = "B42_PRO";
        public static final String CPC = "B42_CPC";
        public static final String UPGRADE = "B42_PRO_UPGRADE";
        public static final String MEDIA_KIT = "B42_MEDIA_KIT";
        public static final String PLUS = "B42_PLUS";

        /**
         * Holds three of the codes above and leaves out FREE, CPC, MEDIA_KIT and PLUS; membership
         * is found by a linear equals scan, since the array is neither sorted nor hashed.
         */
        public static final String[] VALID_DESKTOP_LICENSES = new String[] { Product.BASIC, Product.PRO, Product.UPGRADE };

        public static final String B42_MASTER = "B42_MASTER";
        public static final String B42_PRO_1 = "B42_PRO_1";
        public static final String B42_PRO_5 = "B42_PRO_5";
        public static final String B42_PRO_10 = "B42_PRO_10";
        public static final String B42_PRO_25 = "B42_PRO_25";
        public static final String B42_PRO_50 = "B42_PRO_50";
        public static final String B42_PRO_100 = "B42_PRO_100";
        public static final String B42_PRO_150 = "B42_PRO_150";
        public static final String B42_PRO_250 = "B42_PRO_250";
        public static final String B42_PRO_500 = "B42_PRO_500";
        public static final String B42_PRO_1000 = "B42_PRO_1000";
        public static final String B42_PRO_32767 = "B42_PRO_32767";
        public static final String B42_1YR_5 = "B42_1YR_5";
        public static final String B42_1YR_10 = "B42_1YR_10";
        public static final String B42_1YR_25 = "B42_1YR_25";
        public static final String B42_1YR_50 = "B42_1YR_50";
        public static final String B42_1YR_100 = "B42_1YR_100";
        public static final String B42_1YR_150 = "B42_1YR_150";
        public static final String B42_1YR_250 = "B42_1YR_250";
        public static final String B42_1YR_500 = "B42_1YR_500";
        public static final String B42_1YR_1000 = "B42_1YR_1000";

        public static final String CPC_EXTENDED_50GB = "CPC_EXTENDED_50GB";
        public static final String CPC_EXTENDED_100GB = "CPC_EXTENDED_100GB";
        public static final String CPC_EXTENDED_200GB = "CPC_EXTENDED_200GB";
        public static final String CPC_EXTENDED_400GB = "CPC_EXTENDED_400GB";
        public static final String CPC_EXTENDED_750GB = "CPC_EXTENDED_750GB";
        public static final String CPC_EXTENDED_1000GB = "CPC_EXTENDED_1000GB";
        // The Extended products have multiple SKUs to represent their terms of service (subscription length)
        public static final String SUFFIX_EXTENDED_2YR = "_2YR";
        public static final String SUFFIX_EXTENDED_3YR = "_3YR";
        public static final String CPC_EXTENDED_50GB_1YR = "CPC_EXTENDED_50GB_1YR";
        public static final String CPC_EXTENDED_50GB_2YR = "CPC_EXTENDED_50GB_2YR";
        public static final String CPC_EXTENDED_50GB_3YR = "CPC_EXTENDED_50GB_3YR";
        public static final String CPC_EXTENDED_XGB_1YR = "CPC_EXTENDED_XGB_1YR";
        public static final String CPC_EXTENDED_XGB_2YR = "CPC_EXTENDED_XGB_2YR";
        public static final String CPC_EXTENDED_XGB_3YR = "CPC_EXTENDED_XGB_3YR";
        
        public static final String APP_SERVER_4TB = "APP_SERVER_4TB";
        public static final String APP_SERVER_12TB = "APP_SERVER_12TB";
        public static final String APP_SERVER_24TB = "APP_SERVER_24TB";
        
        public static final String SEED_BACKUP_GROUND = "SEED_BACKUP_GROUND";
        public static final String SEED_BACKUP_2_DAY = "SEED_BACKUP_2_DAY";
    }

    public interface ProductTypes {

        // CPC - CrashPlan Central subscription
        public static final String CPC = "CPC";
        // CPC extended - CrashPlan Central subscription with extended term and storage limit
        public static final String CPC_EXTENDED = "CPC_EXTENDED";
        // CPD - CrashPlan Desktop subscription
        public static final String CPD = "CPD";
        // Software that is physically shipped
        public static final String MEDIA = "MEDIA";
        // Physical device that is shipped
        public static final String HARDWARE = "HARDWARE";
        // Software that runs on a server
        public static final String APPLICATION_SERVER = "APPLICATION_SERVER";
        // Shipping of a seed backup of a customer's data
        public static final String SEED_BACKUP = "SEED_BACKUP";
        
        /**
         * B42_PRO_LICENSE and B42_1YR_LICENSE appear in the category arrays below, while
         * B42_MASTER_LICENSE appears in none of them.
         */
        public static final String B42_MASTER_LICENSE = "B42_MASTER_LICENSE";
        public static final String B42_PRO_LICENSE = "B42_PRO_LICENSE";
        public static final String B42_1YR_LICENSE = "B42_1YR_LICENSE";

        /**
         * A type code may belong to several categories: CPD is in both the emailed and
         * checkout-allowed arrays, SEED_BACKUP in both the physical-shipment and continental-US
         * arrays, and APPLICATION_SERVER in both physical-shipment and business types. A new type
         * must be added to each array it should belong to.
         */
        public static final String[] CATEGORY__CPC_SUBSCRIPTION = new String[] { CPC, CPC_EXTENDED };
        public static final String[] CATEGORY__EMAILED_LICENSE = new String[] { CPD, B42_PRO_LICENSE, B42_1YR_LICENSE };
        public static final String[] CATEGORY__PHYSICAL_SHIPMENT = new String[] { MEDIA, HARDWARE, APPLICATION_SERVER, SEED_BACKUP };
        public static final String[] CATEGORY__RESTRICTED_TO_CONTINENTAL_US = new String[] {
            SEED_BACKUP
        };

        public static final String[] BUSINESS_PRODUCT_TYPES = new String[] { B42_PRO_LICENSE, B42_1YR_LICENSE,
                APPLICATION_SERVER };
        public static final String[] CATEGORY__GOOGLE_CHECKOUT_ALLOWED = new String[] { CPD, MEDIA, HARDWARE };
    }

    String DEFERRED_PASSWORD = "${deferred}";
    /**
     * The backslashes escape $, { and } so that, when the string is used as a regular expression
     * (for example with String.matches or replaceAll), it matches the literal text of
     * DEFERRED_PASSWORD and is not read as regex syntax.
     */
    String DEFERRED_PASSWORD_MATCH = "\\$\\{deferred\\}";

    /**
     * Holds eleven locales. Languages without a Locale constant are built from a bare ISO language
     * code. CHINESE carries only a language, while TRADITIONAL_CHINESE also carries the Taiwan
     * region.
     */
    Locale SUPPORTED_LOCALES[] = new Locale[] { Locale.CHINESE, Locale.TRADITIONAL_CHINESE, new Locale("nl"),
            Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.JAPANESE, new Locale("no"), new Locale("pl"),
            new Locale("es"), new Locale("sv") };

    /**
     * Joins a user name and a computer name into a possessive alias, e.g. "user" + "'s " +
     * "laptop" gives "user's laptop"; the trailing space is part of the separator.
     */
    String USER_COMPUTER_ALIAS_SEP = "'s ";

    interface ServerPorts {

        final int PUBLIC_SERVER_PORT = 443;
        final int ALTERNATE_PUBLIC_SERVER_PORT = 4282;
    }

    interface Permission {

        final String AD_FREE = "admin.cpd.adFree";
    }

    enum DeliveryMethod {
        EMAIL,
        TWITTER
    };

    enum NotifyDeliveryTime {
        ANY, MORNING, AFTERNOON, EVENING, NIGHT, NEVER
    };

    enum Notification {
        BACKUP_STATUS,
        BACKUP_ALERT
    }

    enum NotificationParams {
        BACKUP_STATUS,
        COMPUTER_ID,
        GUID,
        COMPUTER_ID_LIST,
        REPORT_START_DATETIME_IN_MILLIS
    }

    interface AppCode {

        /**
         * CPC and CPD hold the same strings as ProductTypes.CPC and ProductTypes.CPD, so a plain
         * string comparison cannot tell an application code from a product type.
         */
        final String CPC = "CPC";
        final String CPD = "CPD";
        final String CPT = "CPT";
        final String CPW = "CPW";
        final String CPP = "CPP";
        final String CPS = "CPS";
        final String CPM = "CPM";
        final String CPP_SLAVE = "CPP_SLAVE";

    }
}
