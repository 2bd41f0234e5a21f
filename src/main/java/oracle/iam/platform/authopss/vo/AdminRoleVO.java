/*
 * Wraps an AdminRole together with its static user list and publications. The capability and
 * rule-scope accessors delegate to the wrapped role, so they fail with a NullPointerException when
 * the role is null.
 */
package oracle.iam.platform.authopss.vo;

import java.io.Serializable;
import java.util.List;

/**
 * An admin role with its statically assigned users and its publications. Its capabilities and
 * rule scopes are those of its admin role.
 */
public class AdminRoleVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private AdminRole adminRole;
    private List<String> userAssignedStatic;
    /**
     * AuthorizationServiceUtil sets each publication's organization name, and it skips a null or
     * empty list.
     */
    private List<EntityPublication> adminRolePublication;

    public AdminRoleVO(AdminRole adminRole) {
        this.adminRole = adminRole;
    }

    public AdminRole getAdminRole() {
        return adminRole;
    }

    public void setAdminRole(AdminRole adminRole) {
        this.adminRole = adminRole;
    }

    public List<Capability> getAdminRoleCapabilities() {
        return adminRole.getCapabilities();
    }

    public List<AdminRoleRuleScope> getAdminRoleRuleScopes() {
        return adminRole.getMemRuleScopes();
    }

    /**
     * This setter writes into the wrapped AdminRole, so every holder of that role object sees the
     * new scopes.
     */
    public void setAdminRoleRuleScopes(List<AdminRoleRuleScope> adminRoleRuleScopes) {
        adminRole.setMemRuleScopes(adminRoleRuleScopes);
    }

    public List<String> getUserAssignedStatic() {
        return userAssignedStatic;
    }

    public void setUserAssignedStatic(List<String> userAssignedStatic) {
        this.userAssignedStatic = userAssignedStatic;
    }

    public List<EntityPublication> getAdminRolePublication() {
        return adminRolePublication;
    }

    public void setAdminRolePublication(List<EntityPublication> adminRolePublication) {
        this.adminRolePublication = adminRolePublication;
    }
}
