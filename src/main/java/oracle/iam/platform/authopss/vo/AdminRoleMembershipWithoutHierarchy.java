package oracle.iam.platform.authopss.vo;

import java.util.Objects;

/**
 * A membership as it is stored: once, in the organization it was given in. It is static, or
 * rule based when the role's membership rule gave it.
 */
public class AdminRoleMembershipWithoutHierarchy extends AdminRoleMembership {
    private static final long serialVersionUID = 1L;

    /** Which memberships a listing keeps: static ones, rule-based ones or all. */
    public enum MEMBERSHIP_TYPE { STATIC, DYNAMIC, ALL }

    private boolean ruleBased;

    public boolean isRuleBased() {
        return ruleBased;
    }

    public void setRuleBased(boolean ruleBased) {
        this.ruleBased = ruleBased;
    }

    /** Equal memberships give the same user the same role in the same scope, in the same way. */
    public boolean equals(Object o) {
        if (!(o instanceof AdminRoleMembershipWithoutHierarchy)) {
            return false;
        }
        AdminRoleMembershipWithoutHierarchy other = (AdminRoleMembershipWithoutHierarchy)o;
        return Objects.equals(getUserId(), other.getUserId()) && Objects.equals(getScopeIdAsLong(), other.getScopeIdAsLong())
            && Objects.equals(getAdminRoleId(), other.getAdminRoleId())
            && isHierarchicalScope() == other.isHierarchicalScope() && ruleBased == other.ruleBased;
    }

    public int hashCode() {
        return Objects.hash(getUserId(), getScopeIdAsLong(), getAdminRoleId());
    }

    public String toString() {
        String text = super.toString();
        return text.substring(0, text.length() - 1) + (ruleBased ? ", rule based]" : ", static]");
    }
}
