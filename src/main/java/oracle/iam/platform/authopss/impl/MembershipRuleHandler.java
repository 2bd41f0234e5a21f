/*
 * Post-process handler for the SET_MEMBERSHIP_RULE operation that passes the orchestration's
 * AdminRole to AdminRoleService.evaluateMemRule.
 */
package oracle.iam.platform.authopss.impl;

import oracle.iam.platform.Platform;
import oracle.iam.platform.authopss.api.AdminRoleService;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.kernel.spi.PostProcessHandler;
import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;

/**
 * Evaluates the membership rule of the admin role that a SET_MEMBERSHIP_RULE orchestration carries.
 */
public class MembershipRuleHandler implements PostProcessHandler {
    public String getOperation() {
        return "SET_MEMBERSHIP_RULE";
    }

    public void execute(AbstractGenericOrchestration orchestration) {
        // The parameter key is "ADMIN_ROLES", the enum name rather than the internal id
        // "AdminRole", and the value must be an AdminRole or the cast fails.
        AdminRole role = (AdminRole)orchestration.getParameters().get(Resources.ADMIN_ROLES.getId());
        Platform.getService(AdminRoleService.class).evaluateMemRule(role);
    }
}
