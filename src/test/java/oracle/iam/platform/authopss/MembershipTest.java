/*
 * Grants, revokes, updates and lists admin-role memberships through the service, checking the
 * stored membership rows (ROWS) and the legacy USG grants (LEGACY). roles inserts two custom roles
 * straight into ADMIN_ROLE after the base class reset and loads them, together with the seeded
 * SystemAdministrator, into the fields that the helpers use. grant goes through the service and
 * stored only builds a value object. scopesOf shows for each listed row the organization it was
 * given in and the one it stands for. error returns the expected SuperRuntimeException so that its
 * code, data and cause can be checked.
 */
package oracle.iam.platform.authopss;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.iam.platform.authopss.api.PolicyConstants.AdminRoleActions;
import oracle.iam.platform.authopss.api.PolicyConstants.OrganizationActions;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.api.PolicyConstants.UserActions;
import oracle.iam.platform.authopss.util.AuthOpssUtils.SortOrder;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy;
import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy.MEMBERSHIP_TYPE;
import oracle.iam.platform.context.ContextManager;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.platform.entitymgr.vo.SearchCriteria.Operator;
import oracle.iam.platform.utils.SuperRuntimeException;

import org.junit.Before;
import org.junit.Test;

/** Granting, revoking, updating and listing admin-role memberships. */
public class MembershipTest extends AdminRoleTestBase {
    /**
     * Each row reads user:scope:hierarchical:rule-based, with flags as 1 or 0.
     */
    private static final String ROWS = "SELECT USR_KEY || ':' || SCOPE_ID || ':' || HIERARCHICAL_SCOPE || ':' || RULE_BASED"
        + " FROM ADMIN_ROLE_MEMBERSHIP ORDER BY 1";
    /**
     * Each legacy grant reads user:group.
     */
    private static final String LEGACY = "SELECT USR_KEY || ':' || UGP_KEY FROM USG ORDER BY 1";
    /**
     * Reloaded for each test by roles.
     */
    private AdminRole helpdesk, auditor, sysAdmin;

    /** Helpdesk (50, scoped) and Auditor (51, global), custom; the seeded SystemAdministrator (1). */
    @Before
    public void roles() throws Exception {
        // Runs after the base reset has deleted custom roles, so ids 50 and 51 are free in every
        // test.
        sql("INSERT INTO ADMIN_ROLE (ROLE_ID, ROLE_NAME, ROLE_DISPLAY_NAME, CUSTOM, SCOPED) VALUES"
            + " (50, 'Helpdesk', 'Help desk', 1, 1), (51, 'Auditor', 'Auditor', 1, 0)");
        helpdesk = service.getAdminRoleForID("50");
        auditor = service.getAdminRoleForID("51");
        sysAdmin = service.getAdminRoleForID("1");
    }

    /**
     * Returns what the service stored, which the first test shows carries the new membership id.
     */
    private AdminRoleMembership grant(AdminRole role, String user, long scope, boolean hierarchical) {
        AdminRoleMembership membership = membership(role, user, scope);
        membership.setHierarchicalScope(hierarchical);
        return service.addAdminRoleMembership(membership);
    }

    /**
     * Builds only the value object, with no hierarchical flag. The bulk calls store such rows as
     * not hierarchical.
     */
    private static AdminRoleMembershipWithoutHierarchy stored(AdminRole role, String user, long scope) {
        AdminRoleMembershipWithoutHierarchy membership = new AdminRoleMembershipWithoutHierarchy();
        membership.setAdminRole(role);
        membership.setUserId(user);
        membership.setScopeIdAsLong(scope);
        return membership;
    }

    /**
     * For example, a membership given in Sales and listed for East reads "Helpdesk@2>3", and one
     * listed where it was given reads "Helpdesk@2".
     */
    private static List<String> scopesOf(List<? extends AdminRoleMembership> memberships) {
        List<String> scopes = new ArrayList<String>();
        for (AdminRoleMembership membership : memberships) {
            // Where a row stands for another organization than the one given in, ">" names it.
            String root = membership.getRootScopeId();
            scopes.add(membership.getAdminRoleName() + "@" + membership.getScopeId()
                       + (membership.getScopeId().equals(root) ? "" : ">" + root));
        }
        return scopes;
    }

    /**
     * Exceptions of other types propagate, and a call that succeeds ends in an AssertionError.
     */
    private static SuperRuntimeException error(Runnable call) {
        try {
            call.run();
        } catch (SuperRuntimeException e) {
            return e;
        }
        throw new AssertionError("no error");
    }

    @Test
    public void grantStoresAStaticMembership() throws Exception {
        AdminRoleMembership granted = grant(helpdesk, "11", 2, true);
        assertEquals(Arrays.asList("11:2:1:0"), query(ROWS));
        assertEquals(Arrays.asList(granted.getRoleMembershipId().toString()),
                     query("SELECT ROLE_MEMBERSHIP_ID FROM ADMIN_ROLE_MEMBERSHIP"));
    }

    @Test
    public void revokeDeletesTheMembershipOnce() throws Exception {
        AdminRoleMembership granted = grant(helpdesk, "11", 2, false);
        assertTrue(service.removeAdminRoleMembership(granted));
        assertEquals(0, query(ROWS).size());
        // A second revoke of the same membership gives false rather than an error.
        assertFalse(service.removeAdminRoleMembership(granted));
    }

    @Test
    public void systemAdministratorAtTopGrantsAndRevokesTheLegacyRoles() throws Exception {
        grant(helpdesk, "11", 2, false);
        // Granting SystemAdministrator at Top writes two legacy rows for bob, while alice's
        // Helpdesk grant writes none.
        AdminRoleMembership granted = grant(sysAdmin, "12", 1, false);
        assertEquals(Arrays.asList("12:1", "12:2"), query(LEGACY));
        assertTrue(service.removeAdminRoleMembership(granted));
        assertEquals(0, query(LEGACY).size());
    }

    @Test
    public void updateChangesTheStoredMembershipAndMakesItStatic() throws Exception {
        // Columns are id, role, user, scope, hierarchical, rule based. This row is a rule-based
        // membership of bob in Sales.
        sql("INSERT INTO ADMIN_ROLE_MEMBERSHIP VALUES (900, 50, '12', 2, 0, 1)");
        AdminRoleMembership changed = membership(helpdesk, "12", 3);
        changed.setRoleMembershipId(900L);
        changed.setHierarchicalScope(true);
        assertTrue(service.updateRoleMemberships(changed));
        // The update moves the row to East with hierarchy and clears the rule-based flag.
        assertEquals(Arrays.asList("12:3:1:0"), query(ROWS));

        changed.setRoleMembershipId(999L);
        // An unknown id is wrapped: the outer code, with a cause that carries its own code and
        // message.
        SuperRuntimeException e = error(() -> service.updateRoleMemberships(changed));
        assertEquals("IAM-1011051", e.getErrorCode());
        assertEquals("IAM-1011050", ((SuperRuntimeException)e.getCause()).getErrorCode());
        assertEquals("The admin role membership to update was not found.", e.getCause().getMessage());
        // Null gives false rather than an error.
        assertFalse(service.updateRoleMemberships(null));
    }

    @Test
    public void bulkAddAndRevokeWithLegacyRoles() throws Exception {
        // Only the SystemAdministrator membership at Top adds legacy rows.
        service.addAdminRoleMembershipsInBulk(Arrays.asList(stored(helpdesk, "11", 2), stored(sysAdmin, "12", 1)));
        assertEquals(Arrays.asList("11:2:0:0", "12:1:0:0"), query(ROWS));
        assertEquals(Arrays.asList("12:1", "12:2"), query(LEGACY));

        // Raw List because the listed memberships are passed straight to the bulk revoke, which
        // removes the legacy rows as well.
        List stored = service.listUsersMembership(Arrays.asList("11", "12"), null, null, false, null);
        service.revokeAdminRoleMembershipsInBulk(stored);
        assertEquals(0, query(ROWS).size());
        assertEquals(0, query(LEGACY).size());
    }

    @Test
    public void listFollowsTheHierarchyPagesAndSorts() throws Exception {
        grant(helpdesk, "11", 2, true);
        grant(helpdesk, "11", 4, false);
        grant(auditor, "11", 1, false);
        grant(helpdesk, "12", 4, false);
        // Given in Sales with hierarchy, the membership is in effect in East, but only with hierarchy.
        assertEquals(Arrays.asList("Helpdesk@2>3"), scopesOf(service.listUsersMembership("11", "Helpdesk", "3", true, null)));
        // Without the hierarchy flag, East shows nothing.
        assertEquals(0, service.listUsersMembership("11", "Helpdesk", "3", false, null).size());
        // The internal list finds the same single membership.
        assertEquals(1, service.listUsersMembershipInternal("11", "Helpdesk", "3", true).size());
        // Expanded: the membership given in Sales, once for each organization it covers.
        assertEquals(Arrays.asList("Helpdesk@2", "Helpdesk@2>3"),
                     scopesOf(service.listUsersMembership("11", "Helpdesk", "2", params("SORTEDBY", "rootScopeIdAsLong"))));
        // This overload lists nothing for alice's Helpdesk in East.
        assertEquals(0, service.listUsersMembership("11", "Helpdesk", "3", null).size());
        // alice's own rows sorted by scope descending are 4, 2 and 1. Rows 2 to 3 of that order
        // give Helpdesk in Sales and Auditor at Top.
        assertEquals(Arrays.asList("Helpdesk@2", "Auditor@1"), scopesOf(service.listUsersMembership("11", null, null, false,
            params("SORTEDBY", "scopeIdAsLong", "SORTORDER", SortOrder.DESCENDING, "STARTROW", 2, "ENDROW", 3))));
        // Both users hold Helpdesk in West, so two rows come back.
        assertEquals(2, service.listUsersMembership(Arrays.asList("11", "12"), "Helpdesk", "4", false, null).size());

        assertEquals(Arrays.asList("Helpdesk@2>3"), scopesOf(service.listMembershipsInScope("3", null, true, null)));
        // The Sales membership covers organizations below it but not Top, so only Auditor is
        // listed there.
        assertEquals(Arrays.asList("Auditor@1"), scopesOf(service.listMembershipsInScope("1", null, true, null)));
        assertEquals(Arrays.asList("Auditor@1"),
                     scopesOf(service.listMembershipsForUserByRoleName("11", Arrays.asList("Auditor"))));
    }

    @Test
    public void internalListAnswersFromItsCacheUntilTheUsersMembershipsChange() throws Exception {
        // This first call caches alice's empty result.
        assertEquals(0, service.listUsersMembershipInternal("11", null, null, false).size());
        // A direct insert and a grant to another user leave alice's cached answer unchanged.
        sql("INSERT INTO ADMIN_ROLE_MEMBERSHIP VALUES (900, 50, '11', 4, 0, 0)");
        grant(helpdesk, "12", 2, false);
        assertEquals(0, service.listUsersMembershipInternal("11", null, null, false).size());
        // A grant to alice herself refreshes it, and the directly inserted row shows up too.
        grant(helpdesk, "11", 2, false);
        assertEquals(2, service.listUsersMembershipInternal("11", null, null, false).size());
    }

    @Test
    public void usersAssignedByMembershipType() throws Exception {
        // The role's one rule scope is Sales. alice is static and bob rule based in Sales, and
        // carol is static in West.
        sql("INSERT INTO ADMIN_ROLE_RULE_SCOPE VALUES (900, 50, 2, 1)", "INSERT INTO ADMIN_ROLE_MEMBERSHIP VALUES"
            + " (900, 50, '11', 2, 1, 0), (901, 50, '12', 2, 1, 1), (902, 50, '13', 4, 0, 0)");
        List<String> all = service.getUsersAssigned("50", null, params());
        all.sort(null);
        assertEquals(Arrays.asList("11", "12", "13"), all);
        // Static users are counted only where the rule scopes are, so carol in West is not listed.
        assertEquals(Arrays.asList("11"), service.getUsersAssigned("50", null, params("ARMType", MEMBERSHIP_TYPE.STATIC)));
        assertEquals(Arrays.asList("12"), service.getUsersAssigned("50", null, params("ARMType", MEMBERSHIP_TYPE.DYNAMIC)));
        // Asked for West, only carol is listed.
        assertEquals(Arrays.asList("13"), service.getUsersAssignedWithScope("50", null, params(), "4"));
        // An unknown role gives null.
        assertNull(service.getUsersAssigned("999", null, params()));
    }

    @Test
    public void staticUsersAreThoseOfEveryRuleScope() throws Exception {
        // With rule scopes Sales and West, only alice holds a static row in both.
        sql("INSERT INTO ADMIN_ROLE_RULE_SCOPE VALUES (900, 50, 2, 0), (901, 50, 4, 0)", "INSERT INTO ADMIN_ROLE_MEMBERSHIP"
            + " VALUES (900, 50, '11', 2, 0, 0), (901, 50, '11', 4, 0, 0), (902, 50, '12', 2, 0, 0), (903, 50, '13', 4, 0, 0)");
        assertEquals(Arrays.asList("11"), service.getAdminRoleVO("50").getUserAssignedStatic());
        assertEquals(Arrays.asList("11"), service.getUsersAssigned("50", null, params("ARMType", MEMBERSHIP_TYPE.STATIC)));
    }

    @Test
    public void adminRolesForUserArePagedSortedAndFiltered() throws Exception {
        // alice holds Helpdesk twice, Auditor and the seeded role 2. The membership in role 1
        // belongs to bob.
        sql("INSERT INTO ADMIN_ROLE_MEMBERSHIP VALUES (900, 50, '11', 2, 1, 0), (901, 50, '11', 4, 0, 0),"
            + " (902, 51, '11', 1, 0, 0), (903, 2, '11', 1, 0, 0), (904, 1, '12', 1, 0, 0)");
        // Two Helpdesk rows give one entry.
        assertEquals(Arrays.asList("SystemConfigurator", "Helpdesk", "Auditor"), roleNames(service.getAdminRolesForUser("11", null)));
        // Descending by name the roles are SystemConfigurator, Helpdesk and Auditor, and rows 2 to
        // 3 give the last two.
        assertEquals(Arrays.asList("Helpdesk", "Auditor"), roleNames(service.getAdminRolesForUser("11",
            params("SORTEDBY", "role_name", "SORTORDER", SortOrder.DESCENDING, "STARTROW", 2, "ENDROW", 3))));

        // The bound value of the EQUAL follows the user and the page limits.
        SearchCriteria auditorOrDesk = new SearchCriteria(new SearchCriteria("role_name", "auditor", Operator.EQUAL),
            new SearchCriteria("role_name", "desk", Operator.CONTAINS), Operator.OR);
        // EQUAL on "auditor" matches Auditor despite the case.
        assertEquals(Arrays.asList("Auditor", "Helpdesk"),
                     roleNames(service.getAdminRolesForUser("11", params("SORTEDBY", "role_name"), auditorOrDesk)));
        assertEquals(Arrays.asList("SystemConfigurator"),
                     roleNames(service.getAdminRolesForUser("11", null, new SearchCriteria("role_name", "config", Operator.CONTAINS))));
    }

    @Test
    public void invalidMembershipsAreRejected() throws Exception {
        // Null, a global role given an organization scope, the disabled Closed (5) and an unknown
        // organization are each refused, and nothing is stored.
        assertEquals("IAM-1011040", error(() -> service.addAdminRoleMembership(null)).getErrorCode());
        assertEquals("IAM-1011041", error(() -> grant(auditor, "11", 2, false)).getErrorCode());
        assertEquals("IAM-1011029", error(() -> grant(helpdesk, "11", 5, false)).getErrorCode());
        assertEquals("IAM-1011029", error(() -> grant(helpdesk, "11", 99, false)).getErrorCode());
        assertEquals(0, query(ROWS).size());
    }

    @Test
    public void aCallerWithoutTheActionsIsDenied() throws Exception {
        // carol may view roles and add admin roles to users, but may add admins only in West.
        pdp.grant("13", Resources.ADMIN_ROLES, AdminRoleActions.VIEW_SEARCH, null, null);
        pdp.grant("13", Resources.USER, UserActions.ADD_ADMIN_ROLE, null, null);
        pdp.grant("13", Resources.ORGANIZATION, OrganizationActions.ADD_ADMIN, null, Arrays.asList("4"));
        // Made as admin, before the switch to carol, for the revoke check below.
        AdminRoleMembership granted = grant(helpdesk, "11", 2, false);
        ContextManager.setCurrentUser("13", "carol");

        // In Sales the organization check fails. The third item of the error data names the
        // resource.
        SuperRuntimeException e = error(() -> grant(helpdesk, "11", 2, false));
        assertEquals("IAM-1011026", e.getErrorCode());
        assertEquals("ORGANIZATION", e.getErrorData()[2]);
        // In West she passes the organization check but lacks ADD_MEMBERSHIP on admin roles.
        e = error(() -> grant(helpdesk, "11", 4, false));
        assertEquals("ADMIN_ROLES", e.getErrorData()[2]);
        pdp.grant("13", Resources.ADMIN_ROLES, AdminRoleActions.ADD_MEMBERSHIP, null, null);
        grant(helpdesk, "11", 4, false);

        // Revoking needs a USER action she was not given.
        e = error(() -> service.removeAdminRoleMembership(granted));
        assertEquals("IAM-1011026", e.getErrorCode());
        assertEquals("USER", e.getErrorData()[2]);
        assertEquals("IAM-1011043", error(() -> service.addAdminRoleMembershipsInBulk(
            Arrays.asList(stored(helpdesk, "12", 2)))).getErrorCode());
        // Listing memberships is refused with its own code, and listing a user's roles with the
        // general denial code.
        assertEquals("IAM-1011042", error(() -> service.listUsersMembership("11", null, null, null)).getErrorCode());
        assertEquals("IAM-1011042", error(() -> service.listMembershipsInScope("2", null, false, null)).getErrorCode());
        assertEquals("IAM-1011026", error(() -> service.getAdminRolesForUser("11", null)).getErrorCode());
        // Only admin's Sales row and carol's West row were stored.
        assertEquals(Arrays.asList("11:2:0:0", "11:4:0:0"), query(ROWS));
    }
}
