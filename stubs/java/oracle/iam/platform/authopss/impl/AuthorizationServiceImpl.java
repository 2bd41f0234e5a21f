// Stand-in for the policy decision point: decides from the grants that the host adds.
package oracle.iam.platform.authopss.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.iam.platform.authopss.api.AuthorizationResult;
import oracle.iam.platform.authopss.api.AuthorizationService;
import oracle.iam.platform.authopss.api.OrganizationScopeObligation;
import oracle.iam.platform.authopss.api.PolicyConstants.Actions;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;

public class AuthorizationServiceImpl implements AuthorizationService {
    private record Grant(String subjectId, Resources resource, String actionId, List<String> instanceIds,
                         List<String> orgKeys) {
    }

    private final List<Grant> grants = new CopyOnWriteArrayList<Grant>();

    /**
     * Lets the subject take the action on the resource: on the given instances (null: all), and
     * within the given organizations (null: no limit), which allowed decisions carry as an
     * ORGANIZATION_SCOPE obligation.
     */
    public void grant(String subjectId, Resources resource, Actions action, List<String> instanceIds,
                      List<String> organizationKeys) {
        grants.add(new Grant(subjectId, resource, action.getId(), instanceIds, organizationKeys));
    }

    /** Removes every grant. */
    public void revokeAll() {
        grants.clear();
    }

    public AuthorizationResult hasAccess(String subjectId, Resources resource, Actions action) {
        return hasAccess(subjectId, resource, null, action);
    }

    /** Decided by the first grant that matches. */
    public AuthorizationResult hasAccess(String subjectId, Resources resource, String resourceId, Actions action) {
        for (Grant grant : grants) {
            List<String> instanceIds = grant.instanceIds();
            List<String> orgKeys = grant.orgKeys();
            if (grant.subjectId().equals(subjectId) && grant.resource() == resource
                && grant.actionId().equals(action.getId())
                && (resourceId == null || (instanceIds == null || instanceIds.contains(resourceId))
                    && (orgKeys == null || resource != Resources.ORGANIZATION || orgKeys.contains(resourceId)))) {
                AuthorizationResult result = new AuthorizationResult(true);
                if (orgKeys != null) {
                    result.addObligation(new OrganizationScopeObligation(orgKeys));
                }
                return result;
            }
        }
        return new AuthorizationResult(false);
    }

    public AuthorizationResult bulkHasAccess(String subjectId, Resources resource, List<String> resourceIds,
                                             Actions action) {
        AuthorizationResult result = new AuthorizationResult(true);
        for (String resourceId : resourceIds) {
            result = hasAccess(subjectId, resource, resourceId, action);
            if (!result.isAllowed()) {
                break;
            }
        }
        return result;
    }
}
