package oracle.iam.platform.authopss.api;

import java.util.List;

import oracle.iam.platform.authopss.api.PolicyConstants.Actions;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;

/**
 * Decides whether a subject may take an action on a resource, or on instances of it.
 */
public interface AuthorizationService {
    AuthorizationResult hasAccess(String subjectId, Resources resource, Actions action);

    AuthorizationResult hasAccess(String subjectId, Resources resource, String resourceId, Actions action);

    /** Allowed only when the action is allowed on every one of the ids. */
    AuthorizationResult bulkHasAccess(String subjectId, Resources resource, List<String> resourceIds, Actions action);
}
