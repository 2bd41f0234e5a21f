package oracle.iam.platform.authopss.api;

import java.util.List;

/**
 * The ORGANIZATION_SCOPE obligation: its values are the keys of the organizations that the
 * decision is limited to.
 */
public class OrganizationScopeObligation extends ScopeObligation {
    private static final long serialVersionUID = 1L;

    public OrganizationScopeObligation(List<String> organizationKeys) {
        super(PolicyConstants.Obligations.ORGANIZATION_SCOPE.getId(), organizationKeys);
    }
}
