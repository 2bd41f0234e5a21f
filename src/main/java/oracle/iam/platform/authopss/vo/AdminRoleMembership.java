/*
 * Links one user to one admin role in one organization, with the ids kept as Long values. The
 * String accessors convert to and from those Long values. The root scope tells in which
 * organization a membership read with hierarchy takes effect.
 */
package oracle.iam.platform.authopss.vo;

import java.io.Serializable;

/**
 * A user's membership of an admin role in the organization it was given in (its scope). Read with
 * hierarchy, a hierarchical membership stands once for each organization at and below its scope,
 * which is then the row's root scope; a stored membership's root scope is its scope.
 */
public class AdminRoleMembership implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long roleMembershipId;
    private AdminRole adminRole;
    private String userId;
    /**
     * Long.valueOf in setScopeId throws NumberFormatException on non-numeric text; null clears the
     * value.
     */
    private Long scopeIdAsLong;
    private Long rootScopeIdAsLong;
    private boolean hierarchicalScope;

    public Long getRoleMembershipId() {
        return roleMembershipId;
    }

    public void setRoleMembershipId(Long roleMembershipId) {
        this.roleMembershipId = roleMembershipId;
    }

    public AdminRole getAdminRole() {
        return adminRole;
    }

    public void setAdminRole(AdminRole adminRole) {
        this.adminRole = adminRole;
    }

    /**
     * Both role getters return null when no role is set instead of failing.
     */
    public Long getAdminRoleId() {
        return (adminRole == null) ? null : adminRole.getRoleId();
    }

    public String getAdminRoleName() {
        return (adminRole == null) ? null : adminRole.getRoleName();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getScopeId() {
        return (scopeIdAsLong == null) ? null : scopeIdAsLong.toString();
    }

    public void setScopeId(String scopeId) {
        this.scopeIdAsLong = (scopeId == null) ? null : Long.valueOf(scopeId);
    }

    public Long getScopeIdAsLong() {
        return scopeIdAsLong;
    }

    public void setScopeIdAsLong(Long scopeIdAsLong) {
        this.scopeIdAsLong = scopeIdAsLong;
    }

    public String getRootScopeId() {
        return (rootScopeIdAsLong == null) ? null : rootScopeIdAsLong.toString();
    }

    public void setRootScopeId(String rootScopeId) {
        this.rootScopeIdAsLong = (rootScopeId == null) ? null : Long.valueOf(rootScopeId);
    }

    public boolean isHierarchicalScope() {
        return hierarchicalScope;
    }

    public void setHierarchicalScope(boolean hierarchicalScope) {
        this.hierarchicalScope = hierarchicalScope;
    }

    public String toString() {
        // Example output: "AdminRoleMembership[3, role X, user 5, scope 10 with hierarchy, in
        // effect in 12]". The root scope part is dropped when it is null or equals the scope. The
        // subclass's toString removes the last character and adds its own suffix, so "]" must stay
        // last.
        return getClass().getSimpleName() + "[" + roleMembershipId + ", role " + getAdminRoleName() + ", user " + userId
            + ", scope " + scopeIdAsLong + (hierarchicalScope ? " with hierarchy" : "")
            + (rootScopeIdAsLong == null || rootScopeIdAsLong.equals(scopeIdAsLong) ? "" : ", in effect in " + rootScopeIdAsLong)
            + "]";
    }
}
