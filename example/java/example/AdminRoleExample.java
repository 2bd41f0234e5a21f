package example;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;

import oracle.iam.platform.Platform;
import oracle.iam.platform.authopss.api.AdminRoleService;
import oracle.iam.platform.authopss.api.AuthorizationService;
import oracle.iam.platform.authopss.api.PolicyConstants.Actions;
import oracle.iam.platform.authopss.api.PolicyConstants.AdminRoleActions;
import oracle.iam.platform.authopss.api.PolicyConstants.OrganizationActions;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.api.PolicyConstants.UserActions;
import oracle.iam.platform.authopss.impl.AuthorizationServiceImpl;
import oracle.iam.platform.authopss.impl.AuthOpssLogger;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy.MEMBERSHIP_TYPE;
import oracle.iam.platform.authopss.vo.AdminRoleRuleScope;
import oracle.iam.platform.authopss.vo.AdminRoleVO;
import oracle.iam.platform.context.ContextManager;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.platform.entitymgr.vo.SearchCriteria.Operator;

/**
 * The start: does the host's part (organizations, users, grants and the current user), then
 * calls the admin-role service as the platform would and prints what comes back.
 */
public class AdminRoleExample {
    public static void main(String[] args) throws Exception {
        // Only warnings and errors of the module are logged, so what the calls return stands out.
        AuthOpssLogger.LOGGER.setLevel(Level.WARNING);
        // Organizations Sales (under Top) and East (under Sales); an administrator and two users.
        try (Connection c = Platform.getOperationalDS().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO ACT VALUES (2, 'Sales', 'Active', 1), (3, 'East', 'Active', 2)");
            s.executeUpdate("INSERT INTO USR (USR_KEY, USR_LOGIN, ACT_KEY, USR_DEPT) VALUES "
                            + "(10, 'admin', 1, 'IT'), (11, 'alice', 2, 'Support'), (12, 'bob', 3, 'Support')");
        }
        // The administrator may take every action, and is the current user.
        AuthorizationServiceImpl pdp = (AuthorizationServiceImpl)Platform.getService(AuthorizationService.class);
        for (Actions[] actions : new Actions[][] { AdminRoleActions.values(), UserActions.values() }) {
            for (Actions action : actions) {
                pdp.grant("10", action instanceof UserActions ? Resources.USER : Resources.ADMIN_ROLES, action, null, null);
            }
        }
        for (OrganizationActions action : OrganizationActions.values()) {
            pdp.grant("10", Resources.ORGANIZATION, action, null, null);
        }
        ContextManager.setCurrentUser("10", "admin");

        AdminRoleService service = Platform.getService(AdminRoleService.class);

        // A custom role in Sales and below, for alice, and for every user of the Support department.
        AdminRole role = new AdminRole();
        role.setRoleName("HelpDesk");
        role.setRoleDisplayName("Help Desk");
        role.setCustom(true);
        role.setScoped(true);
        role.setCapabilities(new ArrayList<>(service.getCapabilitiess(Resources.USER)));
        role.setMemRuleScopes(new ArrayList<>(Arrays.asList(new AdminRoleRuleScope(2L, true))));
        role.setMembershipRule(new SearchCriteria("USR_DEPT", "Support", Operator.EQUAL));
        AdminRoleVO vo = new AdminRoleVO(role);
        vo.setUserAssignedStatic(Arrays.asList("11"));
        AdminRole created = service.createAdminRole(vo).getAdminRole();
        System.out.println("created: " + created + " with capabilities " + created.getCapabilities());

        System.out.println("search help*: " + service.search(new SearchCriteria("role_name", "help*", Operator.EQUAL), null));

        AdminRoleMembership membership = new AdminRoleMembership();
        membership.setAdminRole(created);
        membership.setUserId("12");
        membership.setScopeIdAsLong(3L);
        System.out.println("granted: " + service.addAdminRoleMembership(membership));
        System.out.println("bob's memberships: " + service.listUsersMembership("12", null, null, false, null));
        System.out.println("alice's memberships in effect in East: "
                           + service.listUsersMembership("11", "HelpDesk", "3", true, null));

        HashMap<String, Object> ruleBased = new HashMap<>();
        ruleBased.put("ARMType", MEMBERSHIP_TYPE.DYNAMIC);
        System.out.println("users the rule gives HelpDesk: " + service.getUsersAssigned(created.getRoleId() + "", null, ruleBased));
        System.out.println("admin roles of bob: " + service.getAdminRolesForUser("12", null));

        // alice holds HelpDesk in Sales statically; without that, the rule gives it to her there.
        AdminRoleMembership alices = service.listUsersMembership("11", "HelpDesk", "2", false, null).get(0);
        System.out.println("alice's stored memberships: " + alices);
        System.out.println("removed: " + service.removeAdminRoleMembership(alices) + ", now: "
                           + service.listUsersMembership("11", "HelpDesk", "2", false, null));
    }
}
