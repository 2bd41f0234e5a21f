// Stand-in for the host platform's environment settings.
package oracle.iam.platform.utils;

public class OIMEnv {
    /** System property that says the identity data comes from an LDAP provider (default false). */
    public static final String LDAP_DATA_PROVIDER = "oim.ldap.dataprovider";

    public static boolean isLDAPDataProvider() {
        return Boolean.getBoolean(LDAP_DATA_PROVIDER);
    }
}
