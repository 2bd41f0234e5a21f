/*
 * Checks how a role's membership rule turns matching users into rule-based memberships, one in
 * each rule scope, on create, on modify, on re-evaluation and after a membership is removed.
 * createSupport builds the role through the service, and the MEMBERSHIPS query reads back every
 * stored row as user:scope:hierarchical:rule-based. Membership ids are compared to tell rows that
 * were kept apart from rows that were deleted and added again.
 */
package oracle.iam.platform.authopss;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy.MEMBERSHIP_TYPE;
import oracle.iam.platform.authopss.vo.AdminRoleRuleScope;
import oracle.iam.platform.authopss.vo.AdminRoleVO;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.platform.entitymgr.vo.SearchCriteria.Operator;

import org.junit.Test;

/** Membership rules: the users a role's rule matches hold it, rule based, in each of its rule scopes. */
public class MembershipRuleTest extends AdminRoleTestBase {
    /**
     * Flags read 1 or 0. For example, "12:4:0:1" is bob in West, not hierarchical, rule based.
     */
    private static final String MEMBERSHIPS = "SELECT USR_KEY || ':' || SCOPE_ID || ':' || HIERARCHICAL_SCOPE || ':'"
        + " || RULE_BASED FROM ADMIN_ROLE_MEMBERSHIP ORDER BY 1";

    /** Support (alice and bob, not carol) in Sales (hierarchical) and West, with the given static users. */
    private AdminRole createSupport(String... staticUsers) {
        AdminRoleVO vo = newRole("Support", true, "User.VIEW_ADMIN_USER");
        // Matches alice (11) and bob (12) by department, wherever their organization is.
        vo.getAdminRole().setMembershipRule(new SearchCriteria("USR_DEPT", "Support", Operator.EQUAL));
        vo.setAdminRoleRuleScopes(scopes(new AdminRoleRuleScope(2L, true), new AdminRoleRuleScope(4L, false)));
        vo.setUserAssignedStatic(Arrays.asList(staticUsers));
        return service.createAdminRole(vo).getAdminRole();
    }

    @Test
    public void createEvaluatesTheRuleAndEvaluatingAgainChangesNothing() throws Exception {
        AdminRole role = createSupport();
        // Two matched users times two scopes give four rows. bob sits in East yet also gets West,
        // so a user's own organization does not limit the rule scopes.
        assertEquals(Arrays.asList("11:2:1:1", "11:4:0:1", "12:2:1:1", "12:4:0:1"), query(MEMBERSHIPS));
        // Unchanged ids show that re-evaluation leaves matching rows in place instead of deleting
        // and re-adding them.
        List<String> ids = query("SELECT ROLE_MEMBERSHIP_ID FROM ADMIN_ROLE_MEMBERSHIP ORDER BY 1");
        service.evaluateMemRule(service.getAdminRoleForID(role.getRoleId().toString()));
        assertEquals(ids, query("SELECT ROLE_MEMBERSHIP_ID FROM ADMIN_ROLE_MEMBERSHIP ORDER BY 1"));
    }

    @Test
    public void aChangedRuleOrAMatchingUserGivesTheMembershipsBack() throws Exception {
        AdminRole role = createSupport();
        AdminRoleVO vo = service.getAdminRoleVO(role.getRoleId().toString());
        // Switching the rule to Sales swaps alice and bob for carol (13) in both scopes.
        vo.getAdminRole().setMembershipRule(new SearchCriteria("USR_DEPT", "Sales", Operator.EQUAL));
        service.modifyAdminRole(vo);
        assertEquals(Arrays.asList("13:2:1:1", "13:4:0:1"), query(MEMBERSHIPS));

        // Removing a rule-based membership of a user the rule still matches adds it back.
        String id = query("SELECT ROLE_MEMBERSHIP_ID FROM ADMIN_ROLE_MEMBERSHIP WHERE SCOPE_ID = 2").get(0);
        AdminRoleMembership membership = membership(service.getAdminRoleForID(role.getRoleId().toString()), "13", 2L);
        membership.setRoleMembershipId(Long.valueOf(id));
        assertTrue(service.removeAdminRoleMembership(membership));
        assertEquals(Arrays.asList("13:2:1:1", "13:4:0:1"), query(MEMBERSHIPS));
        assertNotEquals(id, query("SELECT ROLE_MEMBERSHIP_ID FROM ADMIN_ROLE_MEMBERSHIP WHERE SCOPE_ID = 2").get(0));
    }

    @Test
    public void aStaticMembershipStandsAloneAndOnlyRuleBasedOnesAreRemoved() throws Exception {
        AdminRole role = createSupport("11");
        // alice's static rows (rule flag 0) take the place of rule-based ones, so she does not
        // appear twice in a scope.
        assertEquals(Arrays.asList("11:2:1:0", "11:4:0:0", "12:2:1:1", "12:4:0:1"), query(MEMBERSHIPS));
        String roleId = role.getRoleId().toString();
        // The DYNAMIC filter lists only users holding the role through the rule.
        assertEquals(Arrays.asList("12"), service.getUsersAssigned(roleId, null, params("ARMType", MEMBERSHIP_TYPE.DYNAMIC)));

        // Without her static membership in Sales, the rule gives alice one there.
        String id = query("SELECT ROLE_MEMBERSHIP_ID FROM ADMIN_ROLE_MEMBERSHIP WHERE USR_KEY = '11' AND SCOPE_ID = 2").get(0);
        AdminRoleMembership membership = membership(service.getAdminRoleForID(roleId), "11", 2L);
        membership.setRoleMembershipId(Long.valueOf(id));
        assertTrue(service.removeAdminRoleMembership(membership));
        // Only the Sales row changes, from static to rule based, and her static West row stays.
        assertEquals(Arrays.asList("11:2:1:1", "11:4:0:0", "12:2:1:1", "12:4:0:1"), query(MEMBERSHIPS));

        // Once neither user matches, evaluation removes every rule-based row, and only alice's
        // static West row is left.
        sql("UPDATE USR SET USR_DEPT = 'Sales' WHERE USR_KEY IN (11, 12)");
        service.evaluateMemRule(service.getAdminRoleForID(roleId));
        assertEquals(Arrays.asList("11:4:0:0"), query(MEMBERSHIPS));
    }
}
