package oracle.iam.platform.authopss.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.iam.platform.authopss.api.PolicyConstants.Actions;
import oracle.iam.platform.authopss.api.PolicyConstants.AdminRoleActions;
import oracle.iam.platform.authopss.api.PolicyConstants.OrganizationActions;
import oracle.iam.platform.authopss.api.PolicyConstants.UserActions;
import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.AdminRoleVO;
import oracle.iam.platform.authopss.vo.EntityPublication;
import oracle.iam.platform.pluginframework.PluginException;
import oracle.iam.platform.utils.entityresolver.IExternalEntity;
import oracle.iam.platform.utils.entityresolver.IExternalEntityResolver;

/**
 * Helpers of the authorization checks: derived actions and the cache of users' memberships.
 */
public class AuthorizationServiceUtil {
    /** The action on the beneficiary that an action implies: organization to user, user to admin role. */
    private static final Map<Actions, Actions> BENEFICIARY_ACTIONS = new HashMap<Actions, Actions>();

    /** Cached memberships by user, then by role name, scope id and hierarchy flag. */
    private static final Map<String, Map<String, List<AdminRoleMembership>>> CACHE =
        new ConcurrentHashMap<String, Map<String, List<AdminRoleMembership>>>();

    static {
        BENEFICIARY_ACTIONS.put(OrganizationActions.ADD_ADMIN, UserActions.ADD_ADMIN_ROLE);
        BENEFICIARY_ACTIONS.put(OrganizationActions.DELETE_ADMIN, UserActions.REMOVE_ADMIN_ROLE);
        BENEFICIARY_ACTIONS.put(OrganizationActions.MODIFY_ADMIN, UserActions.MODIFY_ADMIN_ROLE);
        BENEFICIARY_ACTIONS.put(UserActions.ADD_ADMIN_ROLE, AdminRoleActions.ADD_MEMBERSHIP);
        BENEFICIARY_ACTIONS.put(UserActions.REMOVE_ADMIN_ROLE, AdminRoleActions.REMOVE_MEMBERSHIP);
        BENEFICIARY_ACTIONS.put(UserActions.MODIFY_ADMIN_ROLE, AdminRoleActions.MODIFY_MEMBERSHIP);
    }

    /** The action that the given one implies, or null when it implies none. */
    public static Actions getBeneficiaryAction(Actions action) {
        return BENEFICIARY_ACTIONS.get(action);
    }

    /** The cached memberships, or null when none are cached. */
    public static Object getFromCache(String userId, String roleName, String scopeId, boolean includeHierarchy) {
        Map<String, List<AdminRoleMembership>> userEntries = CACHE.get(userId);
        return (userEntries == null) ? null : userEntries.get(cacheKey(roleName, scopeId, includeHierarchy));
    }

    public static void putInCache(String userId, String roleName, String scopeId, boolean includeHierarchy,
                                  List<AdminRoleMembership> memberships) {
        CACHE.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, List<AdminRoleMembership>>())
            .put(cacheKey(roleName, scopeId, includeHierarchy), memberships);
    }

    /** Drops every cached entry of the membership's user. */
    public static void clearSubjectCacheForUser(AdminRoleMembership membership) {
        CACHE.remove(membership.getUserId());
    }

    private static String cacheKey(String roleName, String scopeId, boolean includeHierarchy) {
        return roleName + "|" + scopeId + "|" + includeHierarchy;
    }

    /** Sets on each publication of the VO the name of its organization. */
    public static void updateAdminRoleForOwnerAndOrganizationScoping(AdminRoleVO vo) throws PluginException {
        List<EntityPublication> publications = vo.getAdminRolePublication();
        if (publications == null || publications.isEmpty()) {
            return;
        }
        IExternalEntityResolver orgResolver = EntityResolverUtil.getResolver(EntityResolverUtil.ORGANIZATION_RESOLVER);
        List<String> orgIds = new ArrayList<String>();
        for (EntityPublication publication : publications) {
            orgIds.add(publication.getRootScopeId());
        }
        Map<String, IExternalEntity> orgs = orgResolver.getExternalEntities(orgIds);
        for (EntityPublication publication : publications) {
            IExternalEntity org = orgs.get(publication.getRootScopeId());
            if (org != null) {
                publication.setRootScopeName(org.resolve(IExternalEntity.Attribute.ORG_NAME));
            }
        }
    }
}
