package oracle.iam.platform.authopss.util.rules;

import java.util.ArrayList;
import java.util.List;

import oracle.iam.platform.Platform;
import oracle.iam.platform.authopss.api.AdminRoleService;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy;
import oracle.iam.platform.authopss.vo.AdminRoleRuleScope;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.DirectReadQuery;
import org.eclipse.persistence.queries.SQLCall;
import org.eclipse.persistence.sessions.Session;

/**
 * Evaluates admin roles' membership rules: the users a rule matches get the role, rule based, in
 * each of the role's rule scopes.
 */
public class RuleProcessorEngine {
    /**
     * The rule-based memberships the role lacks (to add) and those it no longer should have (to
     * remove). None is added where the user keeps a membership of the role in that organization,
     * static or rule based; only rule-based ones are removed.
     */
    public static RuleProcessingResult evaluateAdminRoleMemberships(AdminRole role) {
        List<AdminRoleMembershipWithoutHierarchy> shouldHave = new ArrayList<AdminRoleMembershipWithoutHierarchy>();
        if (role.getMemRuleScopes() != null) {
            for (String userId : findUsers(role, null)) {
                for (AdminRoleRuleScope scope : role.getMemRuleScopes()) {
                    shouldHave.add(ruleBasedMembership(role, userId, scope));
                }
            }
        }
        ExpressionBuilder builder = new ExpressionBuilder();
        List<AdminRoleMembershipWithoutHierarchy> has =
            Platform.getToplinkSession().readAllObjects(AdminRoleMembershipWithoutHierarchy.class,
                builder.get("adminRole").get("roleId").equal(role.getRoleId()));
        RuleProcessingResult result = new RuleProcessingResult();
        List<AdminRoleMembershipWithoutHierarchy> kept = new ArrayList<AdminRoleMembershipWithoutHierarchy>();
        for (AdminRoleMembershipWithoutHierarchy membership : has) {
            if (membership.isRuleBased() && !shouldHave.contains(membership)) {
                result.getMembershipsToRemove().add(membership);
            } else {
                kept.add(membership);
            }
        }
        for (AdminRoleMembershipWithoutHierarchy membership : shouldHave) {
            if (!holds(kept, membership)) {
                result.getMembershipsToAdd().add(membership);
            }
        }
        return result;
    }

    /** Whether one of the memberships is of the given one's user in its organization. */
    private static boolean holds(List<AdminRoleMembershipWithoutHierarchy> memberships,
                                 AdminRoleMembershipWithoutHierarchy membership) {
        for (AdminRoleMembershipWithoutHierarchy held : memberships) {
            if (held.getUserId().equals(membership.getUserId())
                && held.getScopeIdAsLong().equals(membership.getScopeIdAsLong())) {
                return true;
            }
        }
        return false;
    }

    /** The rule-based membership of the user in the scope, to add when the role's rule gives it there. */
    public static RuleProcessingResult generateDynamicMembershipIfApplicable(AdminRole role, String userId, Long scopeId) {
        RuleProcessingResult result = new RuleProcessingResult();
        if (role.getMemRuleScopes() != null) {
            for (AdminRoleRuleScope scope : role.getMemRuleScopes()) {
                if (scope.getScopeId().equals(scopeId) && !findUsers(role, userId).isEmpty()) {
                    result.getMembershipsToAdd().add(ruleBasedMembership(role, userId, scope));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The keys of the users (USR) that the role's membership rule matches, only the given user's
     * when one is given. A role without a rule, or with a rule that sets no condition, matches no one.
     */
    private static List<String> findUsers(AdminRole role, String userId) {
        List<String> users = new ArrayList<String>();
        List<String> args = new ArrayList<String>();
        String clause = (role.getMembershipRule() == null) ? null
            : Platform.getService(AdminRoleService.class)
                .buildSearchWhereClause(role.getMembershipRule(), args);
        if (clause == null || clause.isEmpty()) {
            return users;
        }
        String sql = "SELECT ar.USR_KEY FROM USR ar WHERE (" + clause + ")";
        if (userId != null) {
            args.add(userId);
            sql += " AND ar.USR_KEY = #param" + (args.size() - 1);
        }
        DirectReadQuery query = new DirectReadQuery(new SQLCall(sql));
        for (int i = 0; i < args.size(); i++) {
            query.addArgument("param" + i);
        }
        Session session = Platform.getToplinkSession();
        for (Object key : (List<?>)session.executeQuery(query, args)) {
            users.add(String.valueOf(((Number)key).longValue()));
        }
        return users;
    }

    private static AdminRoleMembershipWithoutHierarchy ruleBasedMembership(AdminRole role, String userId,
                                                                         AdminRoleRuleScope scope) {
        AdminRoleMembershipWithoutHierarchy membership = new AdminRoleMembershipWithoutHierarchy();
        membership.setAdminRole(role);
        membership.setUserId(userId);
        membership.setScopeIdAsLong(scope.getScopeId());
        membership.setHierarchicalScope(scope.isHierarchicalScope());
        membership.setRuleBased(true);
        return membership;
    }
}
