/*
 * Resets the host before every test and gives subclasses the service under test, the policy
 * decision point and small SQL and value-object helpers. resetHost first clears the cached
 * subjects of the users still stored, then wipes and reseeds the tables and policies, and sets the
 * current user last. Because this @Before belongs to the superclass, JUnit runs it before any
 * @Before of a subclass, so subclass fixtures are inserted into the fresh state. sql and query
 * each open and close their own connection on the operational data source.
 */
package oracle.iam.platform.authopss;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import oracle.iam.platform.Platform;
import oracle.iam.platform.authopss.api.AdminRoleService;
import oracle.iam.platform.authopss.api.AuthorizationService;
import oracle.iam.platform.authopss.api.PolicyConstants.Actions;
import oracle.iam.platform.authopss.api.PolicyConstants.AdminRoleActions;
import oracle.iam.platform.authopss.api.PolicyConstants.OrganizationActions;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.api.PolicyConstants.UserActions;
import oracle.iam.platform.authopss.impl.AuthorizationServiceImpl;
import oracle.iam.platform.authopss.util.AuthorizationServiceUtil;
import oracle.iam.platform.authopss.util.PDPServiceUtil;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.AdminRoleRuleScope;
import oracle.iam.platform.authopss.vo.AdminRoleVO;
import oracle.iam.platform.authopss.vo.Capability;
import oracle.iam.platform.context.ContextManager;

import org.junit.Before;

/**
 * Does the host's part for each test: a fresh identity store (organizations Top(1) > Sales(2) >
 * East(3), Top > West(4), a disabled Closed(5); users admin(10) in Top, alice(11) in Sales and
 * bob(12) in East of department Support, carol(13) in West of department Sales), no custom roles,
 * memberships or policies, and the current user admin, who may take every action.
 */
public abstract class AdminRoleTestBase {
    protected static final String ADMIN = "10";
    protected final AdminRoleService service = Platform.getService(AdminRoleService.class);
    /**
     * Cast to the implementation because tests call grant and revokeAll, which the service
     * interface type does not show.
     */
    protected final AuthorizationServiceImpl pdp =
        (AuthorizationServiceImpl)Platform.getService(AuthorizationService.class);

    @Before
    public void resetHost() throws SQLException {
        // Runs while the old users still exist. It clears each user's cached subject through a
        // membership that carries only the user id.
        for (String user : query("SELECT USR_KEY FROM USR")) {
            AdminRoleMembership membership = new AdminRoleMembership();
            membership.setUserId(user);
            AuthorizationServiceUtil.clearSubjectCacheForUser(membership);
        }
        // Memberships, rule scopes, publications and capabilities go before the custom roles.
        // Seeded roles (CUSTOM not 1) and organization 1 (Top) are kept, and the other
        // organizations and users are reseeded with the keys listed above.
        sql("DELETE FROM ADMIN_ROLE_MEMBERSHIP", "DELETE FROM ADMIN_ROLE_RULE_SCOPE", "DELETE FROM ENTITY_PUBLICATION",
            "DELETE FROM ADMIN_ROLE_CAPABILITY", "DELETE FROM ADMIN_ROLE WHERE CUSTOM = 1", "DELETE FROM USG",
            "DELETE FROM USR", "DELETE FROM ACT WHERE ACT_KEY <> 1",
            "INSERT INTO ACT VALUES (2, 'Sales', 'Active', 1), (3, 'East', 'Active', 2), (4, 'West', 'Active', 1),"
                + " (5, 'Closed', 'Disabled', 1)",
            "INSERT INTO USR (USR_KEY, USR_LOGIN, ACT_KEY, USR_DEPT) VALUES (10, 'admin', 1, 'IT'),"
                + " (11, 'alice', 2, 'Support'), (12, 'bob', 3, 'Support'), (13, 'carol', 4, 'Sales')");
        // Stored policies and grants are cleared before admin is given every action again, and the
        // current user is set last.
        PDPServiceUtil.clear();
        pdp.revokeAll();
        grantAll(ADMIN, null);
        ContextManager.setCurrentUser(ADMIN, "admin");
    }

    /** Lets the subject take every action, within the given organizations when they are given. */
    protected void grantAll(String subject, List<String> organizations) {
        // A null list of organizations is passed through as is, and per the note above it leaves
        // the grant unlimited.
        for (Actions action : AdminRoleActions.values()) {
            pdp.grant(subject, Resources.ADMIN_ROLES, action, null, organizations);
        }
        for (Actions action : UserActions.values()) {
            pdp.grant(subject, Resources.USER, action, null, organizations);
        }
        for (Actions action : OrganizationActions.values()) {
            pdp.grant(subject, Resources.ORGANIZATION, action, null, organizations);
        }
    }

    /**
     * Runs the statements in order on one statement object. The first one that fails throws, and
     * the later ones are not run.
     */
    protected static void sql(String... statements) throws SQLException {
        try (Connection c = Platform.getOperationalDS().getConnection(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.executeUpdate(statement);
            }
        }
    }

    /** The first column of the rows, as text. */
    protected static List<String> query(String select) throws SQLException {
        // Reads only column 1 as a string, so numeric columns come back as text such as "2".
        List<String> values = new ArrayList<String>();
        try (Connection c = Platform.getOperationalDS().getConnection(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(select)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** A custom role, scoped or global, with the catalogue capabilities of the given ids. */
    protected AdminRoleVO newRole(String name, boolean scoped, String... capabilityIds) {
        // Every role gets the display name "<name> role" and starts with an empty, not null, list
        // of rule scopes.
        AdminRole role = new AdminRole();
        role.setRoleName(name);
        role.setRoleDisplayName(name + " role");
        role.setCustom(true);
        role.setScoped(scoped);
        List<Capability> capabilities = new ArrayList<Capability>();
        // Each id is looked up in the catalogue. An unknown id yields whatever getCapabilityForID
        // gives, which CapabilitiesTest shows is null.
        for (String id : capabilityIds) {
            capabilities.add(service.getCapabilityForID(id));
        }
        role.setCapabilities(capabilities);
        role.setMemRuleScopes(new ArrayList<AdminRoleRuleScope>());
        return new AdminRoleVO(role);
    }

    protected static List<AdminRoleRuleScope> scopes(AdminRoleRuleScope... scopes) {
        // Copied into an ArrayList so callers can add to or remove from the list, which
        // Arrays.asList alone does not allow.
        return new ArrayList<AdminRoleRuleScope>(Arrays.asList(scopes));
    }

    protected static List<String> roleNames(List<AdminRole> roles) {
        List<String> names = new ArrayList<String>();
        for (AdminRole role : roles) {
            names.add(role.getRoleName());
        }
        return names;
    }

    /** Control parameters from alternating keys and values. */
    protected static HashMap<String, Object> params(Object... keysAndValues) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Keys are cast to String, and an odd number of arguments fails on the last key. For
        // example, params("ARMType", STATIC) gives one entry and params() gives an empty map.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String)keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Sets only the role, the user and the scope. The id and the hierarchical flag keep their
     * defaults.
     */
    protected static AdminRoleMembership membership(AdminRole role, String user, long scope) {
        AdminRoleMembership membership = new AdminRoleMembership();
        membership.setAdminRole(role);
        membership.setUserId(user);
        membership.setScopeIdAsLong(scope);
        return membership;
    }
}
