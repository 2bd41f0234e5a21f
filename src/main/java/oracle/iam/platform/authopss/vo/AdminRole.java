/*
 * Holds one admin role's definition, built and read by the rule engine and the authorization
 * helpers. The rule engine matches users by membershipRule and gives each matched user one
 * rule-based membership per entry of memRuleScopes.
 */
package oracle.iam.platform.authopss.vo;

import java.io.Serializable;
import java.util.List;

import oracle.iam.platform.entitymgr.vo.SearchCriteria;

/**
 * An admin role: seeded or custom, global or scoped to organizations, with its capabilities,
 * the organizations its membership rule applies in, and that rule.
 */
public class AdminRole implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long roleId;
    private String roleName;
    private String roleDisplayName;
    private String roleDescription;
    private boolean custom;
    private boolean scoped;
    private List<Capability> capabilities;
    /**
     * When this is null, evaluating the rule gives no rule-based memberships and removes every
     * existing rule-based one.
     */
    private List<AdminRoleRuleScope> memRuleScopes;
    /** The users the role is given to: a criterion over user (USR) columns. */
    private SearchCriteria membershipRule;
    /**
     * This flag is exposed through isDelayedEvaluationSet.
     */
    private boolean evaluateMembershipRuleLater;

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleDisplayName() {
        return roleDisplayName;
    }

    public void setRoleDisplayName(String roleDisplayName) {
        this.roleDisplayName = roleDisplayName;
    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public void setRoleDescription(String roleDescription) {
        this.roleDescription = roleDescription;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean isScoped() {
        return scoped;
    }

    public void setScoped(boolean scoped) {
        this.scoped = scoped;
    }

    public List<Capability> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(List<Capability> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Returns the stored list itself, and AdminRoleVO reads and replaces it through this getter
     * and setter.
     */
    public List<AdminRoleRuleScope> getMemRuleScopes() {
        return memRuleScopes;
    }

    public void setMemRuleScopes(List<AdminRoleRuleScope> memRuleScopes) {
        this.memRuleScopes = memRuleScopes;
    }

    /**
     * The rule engine turns this criterion into a WHERE clause over USR, and a null rule matches
     * no user.
     */
    public SearchCriteria getMembershipRule() {
        return membershipRule;
    }

    public void setMembershipRule(SearchCriteria membershipRule) {
        this.membershipRule = membershipRule;
    }

    public boolean isDelayedEvaluationSet() {
        return evaluateMembershipRuleLater;
    }

    public void setEvaluateMembershipRuleLater(boolean evaluateMembershipRuleLater) {
        this.evaluateMembershipRuleLater = evaluateMembershipRuleLater;
    }

    public String toString() {
        // Flags are printed only when set, for example "AdminRole[7, X, scoped, custom]" for a
        // scoped custom role.
        return "AdminRole[" + roleId + ", " + roleName + (scoped ? ", scoped" : "") + (custom ? ", custom" : "") + "]";
    }
}
