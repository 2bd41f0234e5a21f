/*
 * Logs each admin-role membership change as one info line on the
 * "oracle.iam.platform.authopss.audit" logger. The list overload passes every element to the
 * single-membership overload, so each membership gets its own line.
 */
package oracle.iam.platform.authopss.util;

import java.util.List;
import java.util.logging.Logger;

import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy;

import org.springframework.transaction.TransactionStatus;

/**
 * Records each change of an admin-role membership as a line of the audit log.
 */
public class AuditHandler {
    public enum Action { CREATE, UPDATE, DELETE }

    private static final Logger AUDIT = Logger.getLogger("oracle.iam.platform.authopss.audit");

    public static void audit(TransactionStatus txStatus, AdminRoleMembership membership, Action action) {
        // The line reads, for example, "CREATE admin role membership 12: role X, user 5, scope 3".
        // The role name prints as "null" when the membership has no role.
        AUDIT.info(action + " admin role membership " + membership.getRoleMembershipId() + ": role "
                   + membership.getAdminRoleName() + ", user " + membership.getUserId() + ", scope "
                   + membership.getScopeId());
    }

    public static void audit(TransactionStatus txStatus, List<AdminRoleMembershipWithoutHierarchy> memberships,
                             Action action) {
        // Lines follow the list's order, and an empty list logs nothing.
        for (AdminRoleMembership membership : memberships) {
            audit(txStatus, membership, action);
        }
    }
}
