/*
 * Holds two lists that one rule evaluation produces: memberships to create and memberships to
 * delete.
 */
package oracle.iam.platform.authopss.util.rules;

import java.util.ArrayList;
import java.util.List;

import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy;

/**
 * The rule-based memberships that evaluating a membership rule adds and removes.
 */
public class RuleProcessingResult {
    private final List<AdminRoleMembershipWithoutHierarchy> membershipsToAdd =
        new ArrayList<AdminRoleMembershipWithoutHierarchy>();
    private final List<AdminRoleMembershipWithoutHierarchy> membershipsToRemove =
        new ArrayList<AdminRoleMembershipWithoutHierarchy>();

    /**
     * Returns the live list rather than a copy, so the rule engine fills the result by adding to
     * it directly.
     */
    public List<AdminRoleMembershipWithoutHierarchy> getMembershipsToAdd() {
        return membershipsToAdd;
    }

    public List<AdminRoleMembershipWithoutHierarchy> getMembershipsToRemove() {
        return membershipsToRemove;
    }
}
