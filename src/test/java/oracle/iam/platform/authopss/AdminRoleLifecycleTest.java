/*
 * Drives the admin-role service through a role's whole life, checking each step against the stored
 * tables and against the policies read back through PDPServiceUtil. createHelpDesk builds the
 * shared fixture, a scoped role with two capabilities, two rule scopes, two static users and one
 * publication. The stored helper turns a SELECT with "?" placeholders into one comma-joined string
 * for exact comparison. Error paths are checked by code through assertFails, and each failing call
 * is followed by a read that proves nothing was left half written. Every test starts from the host
 * state that AdminRoleTestBase resets before it.
 */
package oracle.iam.platform.authopss;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import oracle.iam.platform.authopss.api.PolicyConstants.AdminRoleActions;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.exception.AccessDeniedException;
import oracle.iam.platform.authopss.util.PDPServiceUtil;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleRuleScope;
import oracle.iam.platform.authopss.vo.AdminRoleVO;
import oracle.iam.platform.authopss.vo.Capability;
import oracle.iam.platform.authopss.vo.EntityPublication;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.platform.entitymgr.vo.SearchCriteria.Operator;
import oracle.iam.platform.utils.SuperRuntimeException;

import org.junit.Test;

/** Creating, viewing, modifying and removing admin roles, and the rules they are checked by. */
public class AdminRoleLifecycleTest extends AdminRoleTestBase {

    /**
     * HelpDesk: User.VIEW_ADMIN_USER and User.ADD_ADMIN_ROLE (denied USR_EMAIL), in Sales (hierarchical)
     * and West, for alice and carol, published in Sales.
     */
    private AdminRoleVO createHelpDesk() {
        // newRole adds the capabilities in the order given, so index 0 is User.VIEW_ADMIN_USER and
        // index 1 is User.ADD_ADMIN_ROLE.
        AdminRoleVO vo = newRole("HelpDesk", true, "User.VIEW_ADMIN_USER", "User.ADD_ADMIN_ROLE");
        // Only this second capability carries denied attributes; the policy checks in the first
        // test rely on that.
        vo.getAdminRoleCapabilities().get(1).setDeniedAttributes(Arrays.asList("USR_EMAIL"));
        // Sales (2) covers its sub-organizations and West (4) does not.
        vo.setAdminRoleRuleScopes(scopes(new AdminRoleRuleScope(2L, true), new AdminRoleRuleScope(4L, false)));
        // Users are passed by key as text: alice (11) and carol (13).
        vo.setUserAssignedStatic(Arrays.asList("11", "13"));
        vo.setAdminRolePublication(new ArrayList<EntityPublication>(Arrays.asList(publication("2"))));
        return service.createAdminRole(vo);
    }

    /**
     * Sets only the root scope id; the service fills in the rest, for example the root scope name
     * "Sales" that the view test reads back for "2".
     */
    private static EntityPublication publication(String org) {
        EntityPublication publication = new EntityPublication();
        publication.setRootScopeId(org);
        return publication;
    }

    /**
     * Replaces every "?" with the role id as plain text, so a query with four placeholders gets
     * the id four times. An empty result gives "". For example, role 7 with "WHERE ROLE_ID = ?"
     * runs "WHERE ROLE_ID = 7".
     */
    private static String stored(String select, Long roleId) throws Exception {
        return String.join(",", query(select.replace("?", roleId.toString())));
    }

    @Test
    public void createStoresTheRoleWithAllItHolds() throws Exception {
        Long id = createHelpDesk().getAdminRole().getRoleId();
        assertNotNull(id);
        assertEquals("HelpDesk", stored("SELECT ROLE_NAME FROM ADMIN_ROLE WHERE ROLE_ID = ?", id));
        // Sorted by id, so ADD comes before VIEW whatever order the role listed them in.
        assertEquals("User.ADD_ADMIN_ROLE,User.VIEW_ADMIN_USER", stored(
            "SELECT CAPABILITY_ID FROM ADMIN_ROLE_CAPABILITY WHERE ROLE_ID = ? ORDER BY 1", id));
        // A hierarchical flag of true is stored as 1, so Sales reads "2:1" and West reads "4:0".
        assertEquals("2:1,4:0", stored(
            "SELECT SCOPE_ID || ':' || HIERARCHICAL_SCOPE FROM ADMIN_ROLE_RULE_SCOPE WHERE ROLE_ID = ? ORDER BY 1",
            id));
        // Each static user gets one row in each rule scope. Two users times two scopes gives four
        // rows, each copying its scope's hierarchical flag, with RULE_BASED 0 because the users
        // were assigned statically.
        assertEquals("11:2:1:0,11:4:0:0,13:2:1:0,13:4:0:0", stored("SELECT USR_KEY || ':' || SCOPE_ID || ':' ||"
            + " HIERARCHICAL_SCOPE || ':' || RULE_BASED FROM ADMIN_ROLE_MEMBERSHIP WHERE ROLE_ID = ? ORDER BY 1", id));
        assertEquals("ADMIN_ROLES:2", stored("SELECT ENTITY_TYPE || ':' || ROOT_SCOPE_ID FROM ENTITY_PUBLICATION"
            + " WHERE ENTITY_ID = ?", id));
        // Only the capability with denied attributes becomes a policy, so there is exactly one and
        // it keeps USR_EMAIL.
        List<Capability> policies = PDPServiceUtil.getCapabilitiesForApplicationRole("HelpDesk");
        assertEquals(1, policies.size());
        assertEquals("ADD_ADMIN_ROLE", policies.get(0).getActionName());
        assertEquals(Arrays.asList("USR_EMAIL"), policies.get(0).getDeniedAttributes());
    }

    @Test
    public void viewShowsCapabilitiesScopesStaticUsersAndPublications() {
        Long id = createHelpDesk().getAdminRole().getRoleId();
        // The id goes in as text even though it is stored as a number.
        AdminRoleVO vo = service.getAdminRoleVO(id.toString());
        assertEquals("HelpDesk", vo.getAdminRole().getRoleName());
        assertEquals(2, vo.getAdminRoleCapabilities().size());
        assertTrue(vo.getAdminRoleCapabilities().containsAll(Arrays.asList(
            service.getCapabilityForID("User.VIEW_ADMIN_USER"), service.getCapabilityForID("User.ADD_ADMIN_ROLE"))));
        assertEquals(new HashSet<AdminRoleRuleScope>(scopes(new AdminRoleRuleScope(2L, true),
            new AdminRoleRuleScope(4L, false))), new HashSet<AdminRoleRuleScope>(vo.getAdminRoleRuleScopes()));
        List<String> users = new ArrayList<String>(vo.getUserAssignedStatic());
        Collections.sort(users);
        assertEquals(Arrays.asList("11", "13"), users);
        assertEquals(1, vo.getAdminRolePublication().size());
        assertEquals("Sales", vo.getAdminRolePublication().get(0).getRootScopeName());
        // An unknown role id gives null rather than an error.
        assertNull(service.getAdminRoleVO("999"));
    }

    @Test
    public void modifyReplacesCapabilitiesScopesMembershipsAndPublications() throws Exception {
        Long id = createHelpDesk().getAdminRole().getRoleId();
        AdminRoleVO vo = service.getAdminRoleVO(id.toString());
        AdminRole role = vo.getAdminRole();
        role.setRoleDescription("Helps");
        role.setCapabilities(new ArrayList<Capability>(Arrays.asList(service.getCapabilityForID("User.VIEW_ADMIN_USER"),
            service.getCapabilityForID("User.REMOVE_ADMIN_ROLE"))));
        // Drops the West scope from the role as read back, so only Sales should remain stored.
        role.getMemRuleScopes().removeIf(s -> s.getScopeId() == 4L);
        // Adds bob (12) to the static users. With one scope left, the memberships become three
        // users times scope 2.
        vo.setUserAssignedStatic(Arrays.asList("11", "13", "12"));
        vo.setAdminRolePublication(new ArrayList<EntityPublication>(Arrays.asList(publication("4"))));
        // Every part is replaced rather than merged: capabilities, rule scopes, memberships and
        // publications.
        service.modifyAdminRole(vo);

        assertEquals("Helps", stored("SELECT ROLE_DESCRIPTION FROM ADMIN_ROLE WHERE ROLE_ID = ?", id));
        assertEquals("User.REMOVE_ADMIN_ROLE,User.VIEW_ADMIN_USER", stored(
            "SELECT CAPABILITY_ID FROM ADMIN_ROLE_CAPABILITY WHERE ROLE_ID = ? ORDER BY 1", id));
        assertEquals("2", stored("SELECT SCOPE_ID FROM ADMIN_ROLE_RULE_SCOPE WHERE ROLE_ID = ?", id));
        assertEquals("11:2,12:2,13:2", stored(
            "SELECT USR_KEY || ':' || SCOPE_ID FROM ADMIN_ROLE_MEMBERSHIP WHERE ROLE_ID = ? ORDER BY 1", id));
        assertEquals("4", stored("SELECT ROOT_SCOPE_ID FROM ENTITY_PUBLICATION WHERE ENTITY_ID = ?", id));
        // The denied capability was dropped, and its policy with it.
        assertNull(PDPServiceUtil.getCapabilitiesForApplicationRole("HelpDesk"));
    }

    @Test
    public void aRefusedModifyLeavesTheRoleAndTheLegacyGrantsAsTheyWere() throws Exception {
        Long id = createHelpDesk().getAdminRole().getRoleId();
        // One sorted column that gathers the description, the capability ids, the scope ids and
        // the user:scope membership keys. Comparing it before and after shows that no part of a
        // refused modify was kept.
        String state = "SELECT * FROM (SELECT ROLE_DESCRIPTION FROM ADMIN_ROLE WHERE ROLE_ID = ? UNION ALL SELECT"
            + " CAPABILITY_ID FROM ADMIN_ROLE_CAPABILITY WHERE ROLE_ID = ? UNION ALL SELECT SCOPE_ID || '' FROM"
            + " ADMIN_ROLE_RULE_SCOPE WHERE ROLE_ID = ? UNION ALL SELECT USR_KEY || ':' || SCOPE_ID FROM"
            + " ADMIN_ROLE_MEMBERSHIP WHERE ROLE_ID = ?) ORDER BY 1";
        String before = stored(state, id);
        // A rule on a column that does not exist makes the modify fail after the description and
        // capability changes have been made on the value object.
        SearchCriteria badRule = new SearchCriteria("no such column", "x", Operator.EQUAL);
        AdminRoleVO vo = service.getAdminRoleVO(id.toString());
        vo.getAdminRole().setRoleDescription("Helps");
        vo.getAdminRole().setCapabilities(new ArrayList<Capability>(Arrays.asList(
            service.getCapabilityForID("User.REMOVE_ADMIN_ROLE"))));
        vo.getAdminRole().setMembershipRule(badRule);
        assertFails("IAM-1011051", () -> service.modifyAdminRole(vo));
        assertEquals(before, stored(state, id));

        // SystemAdministrator is the seeded role with id 1. A static user at Top in that role gets
        // legacy USG grants, as MembershipTest shows, so this failure must leave USG empty.
        AdminRoleVO sysAdmin = service.getAdminRoleVO("1");
        sysAdmin.setUserAssignedStatic(Arrays.asList("12"));
        sysAdmin.setAdminRoleRuleScopes(scopes(new AdminRoleRuleScope(1L, false)));
        sysAdmin.getAdminRole().setMembershipRule(badRule);
        assertFails("IAM-1011051", () -> service.modifyAdminRole(sysAdmin));
        assertEquals(0, query("SELECT USR_KEY FROM USG").size());
    }

    @Test
    public void removeDeletesTheRoleAndAllItHolds() throws Exception {
        Long id = createHelpDesk().getAdminRole().getRoleId();
        // Returns true when the custom role was removed.
        assertTrue(service.removeAdminRole(service.getAdminRoleForID(id.toString())));
        // Each table that refers to the role must have no rows left for it.
        for (String table : new String[] { "ADMIN_ROLE", "ADMIN_ROLE_RULE_SCOPE", "ADMIN_ROLE_MEMBERSHIP" }) {
            assertEquals(table, "", stored("SELECT ROLE_ID FROM " + table + " WHERE ROLE_ID = ?", id));
        }
        assertEquals("", stored("SELECT ENTITY_ID FROM ENTITY_PUBLICATION WHERE ENTITY_ID = ?", id));
        assertNull(PDPServiceUtil.getCapabilitiesForApplicationRole("HelpDesk"));

        // The seeded role is refused with false and not with an exception, and its row stays.
        assertFalse(service.removeAdminRole(service.getAdminRole("SystemAdministrator")));
        assertEquals(1, query("SELECT ROLE_ID FROM ADMIN_ROLE WHERE ROLE_NAME = 'SystemAdministrator'").size());

        // Without publications a role is published to the caller's organization (Top).
        Long a = service.createAdminRole(newRole("Auditors", true, "User.VIEW_ADMIN_USER")).getAdminRole().getRoleId();
        // A global role with no capabilities is also accepted.
        Long b = service.createAdminRole(newRole("Helpers", false)).getAdminRole().getRoleId();
        assertEquals("1", stored("SELECT ROOT_SCOPE_ID FROM ENTITY_PUBLICATION WHERE ENTITY_ID = ?", a));
        // Bulk removal takes role ids as text.
        assertTrue(service.removeAdminRoles(Arrays.asList(a.toString(), b.toString())));
        // Nothing custom is left, so HelpDesk and both new roles are gone.
        assertEquals("", String.join(",", query("SELECT ROLE_NAME FROM ADMIN_ROLE WHERE CUSTOM = 1")));
    }

    /**
     * Only SuperRuntimeException is caught, so any other exception fails the test. The
     * AssertionError from fail is an Error and is not caught either.
     */
    private void assertFails(String code, Runnable call) {
        try {
            call.run();
            fail("no " + code);
        } catch (SuperRuntimeException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void createRejectsBadNamesDuplicatesLoneUsersAndCoarseCapabilities() {
        // The existing HelpDesk makes the later case-only name clash a duplicate.
        createHelpDesk();
        // "Help Desk" and "Admin2" are refused with the same code.
        assertFails("IAM-1011064", () -> service.createAdminRole(newRole("Help Desk", true)));
        assertFails("IAM-1011064", () -> service.createAdminRole(newRole("Admin2", true)));
        // A name differing from HelpDesk only in case counts as a duplicate.
        assertFails("IAM-1011058", () -> service.createAdminRole(newRole("HELPDESK", true)));
        // A scoped role with a static user but no rule scopes is refused.
        AdminRoleVO lone = newRole("Lone", true);
        lone.setUserAssignedStatic(Arrays.asList("11"));
        assertFails("IAM-1011055", () -> service.createAdminRole(lone));
        // AdminRole.VIEW_SEARCH cannot be given to a custom role.
        assertFails("IAM-1011063", () -> service.createAdminRole(newRole("Coarse", true, "AdminRole.VIEW_SEARCH")));
        // Only HelpDesk is custom, so none of the refused creates left a role behind.
        assertEquals(1, service.getAdminRoles().stream().filter(AdminRole::isCustom).count());
    }

    @Test
    public void globalRoleKeepsItsScopesAtTopAndCreationNeedsTheGrant() throws Exception {
        // A global role is created with no rule scopes.
        AdminRoleVO global = service.createAdminRole(newRole("Globals", false));
        // Giving it an organization scope on modify is refused, and no rule-scope row is stored
        // for any role.
        global.setAdminRoleRuleScopes(scopes(new AdminRoleRuleScope(2L, false)));
        assertFails("IAM-1011066", () -> service.modifyAdminRole(global));
        assertEquals("", String.join(",", query("SELECT SCOPE_ID FROM ADMIN_ROLE_RULE_SCOPE")));

        // With every grant revoked, admin gets each admin-role action back except
        // CREATE_ADMIN_ROLE and nothing on users or organizations.
        pdp.revokeAll();
        for (AdminRoleActions action : AdminRoleActions.values()) {
            if (action != AdminRoleActions.CREATE_ADMIN_ROLE) {
                pdp.grant(ADMIN, Resources.ADMIN_ROLES, action, null, null);
            }
        }
        // The denial is an AccessDeniedException with its own error code, and the role is not
        // created.
        try {
            service.createAdminRole(newRole("Denied", true));
            fail();
        } catch (AccessDeniedException e) {
            assertEquals("IAM-1011026", e.getErrorCode());
        }
        assertNull(service.getAdminRole("Denied"));
    }
}
