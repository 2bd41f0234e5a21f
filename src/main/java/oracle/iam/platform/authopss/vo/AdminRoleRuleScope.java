package oracle.iam.platform.authopss.vo;

import java.io.Serializable;
import java.util.Objects;

/**
 * An organization in which an admin role is given, to its static users and to the users its
 * membership rule matches; hierarchical when it covers the organizations below it too.
 */
public class AdminRoleRuleScope implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long arrsKey;
    private Long adminRoleId;
    private Long scopeId;
    private boolean hierarchicalScope;

    public AdminRoleRuleScope() {
    }

    public AdminRoleRuleScope(Long scopeId, boolean hierarchicalScope) {
        this.scopeId = scopeId;
        this.hierarchicalScope = hierarchicalScope;
    }

    public Long getArrsKey() {
        return arrsKey;
    }

    public void setArrsKey(Long arrsKey) {
        this.arrsKey = arrsKey;
    }

    public void setAdminRoleId(Long adminRoleId) {
        this.adminRoleId = adminRoleId;
    }

    public Long getScopeId() {
        return scopeId;
    }

    public boolean isHierarchicalScope() {
        return hierarchicalScope;
    }

    /** Scopes are equal when they cover the same organization in the same way. */
    public boolean equals(Object o) {
        if (!(o instanceof AdminRoleRuleScope)) {
            return false;
        }
        AdminRoleRuleScope other = (AdminRoleRuleScope)o;
        return Objects.equals(scopeId, other.scopeId) && hierarchicalScope == other.hierarchicalScope;
    }

    public int hashCode() {
        return Objects.hash(scopeId, hierarchicalScope);
    }
}
