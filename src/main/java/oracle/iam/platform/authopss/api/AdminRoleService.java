/*
 * Declares the admin-role operations that callers obtain through Platform.getService. They cover
 * role lookup and search, the capability catalogue, creating, changing and removing roles, and
 * granting, revoking and listing memberships. Role ids, user keys and scope ids cross this
 * interface as strings, and the scope ids are organization keys such as "2" or "3".
 * AdminRoleServiceInternal declares four of these same signatures for calls the module makes on
 * itself. MembershipRuleHandler reaches evaluateMemRule for SET_MEMBERSHIP_RULE orchestrations.
 */
package oracle.iam.platform.authopss.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.iam.platform.authopss.api.PolicyConstants.Actions;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy;
import oracle.iam.platform.authopss.vo.AdminRoleVO;
import oracle.iam.platform.authopss.vo.Capability;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;

/**
 * Manages admin roles, their capabilities, memberships and organization publications.
 */
public interface AdminRoleService {
    List<AdminRole> getAdminRoles();

    List<AdminRole> getAdminRoles(String scopeId);

    List<AdminRole> getScopedAdminRoles();

    List<AdminRole> getGlobalAdminRoles();

    AdminRole getAdminRole(String roleName);

    AdminRole getAdminRoleForID(String roleId);

    List<AdminRole> search(SearchCriteria sc, Map<String, Object> controlParams) throws Exception;

    String buildSearchWhereClause(SearchCriteria crit, List<String> pstmtArgs);

    /**
     * The getCapabilitiess overloads select from the catalogue by resource type, by admin-role
     * name, or by resource type and action; AdminRoleExample gives a new custom role every
     * capability of Resources.USER through this one.
     */
    List<Capability> getCapabilitiess(Resources resourceType);

    List<Capability> getCapabilities(Resources resourceType, Capability.Type capType);

    List<Capability> getCapabilitiess(String adminRoleName);

    Capability getCapability(String resourceType, String action);

    Capability getCapabilityForID(String capabilityId);

    List<Capability> getCapabilitiess(Resources resourceType, Actions action);

    List<Capability> getCapabilities(Resources resourceType, List<String> actions);

    /**
     * The AdminRoleVO wraps the role together with its static user assignments, set as user keys
     * through setUserAssignedStatic, and the caller reads the role back from the returned VO's
     * getAdminRole().
     */
    AdminRoleVO createAdminRole(AdminRoleVO compAdminRole);

    AdminRoleVO getAdminRoleVO(String adminRoleId);

    void modifyAdminRole(AdminRoleVO changedAdminRoleVO);

    boolean removeAdminRole(AdminRole adminRole);

    boolean removeAdminRoles(List<String> roleIds);

    void evaluateMemRule(AdminRole role);

    AdminRoleMembership addAdminRoleMembership(AdminRoleMembership membership);

    boolean removeAdminRoleMembership(AdminRoleMembership membership);

    boolean updateRoleMemberships(AdminRoleMembership roleMembership);

    /**
     * The bulk calls take AdminRoleMembershipWithoutHierarchy, the form that AuthOpssProject
     * writes to ADMIN_ROLE_MEMBERSHIP, while the listing methods return AdminRoleMembership, the
     * form read from the view.
     */
    void addAdminRoleMembershipsInBulk(List<AdminRoleMembershipWithoutHierarchy> armList);

    void revokeAdminRoleMembershipsInBulk(List<AdminRoleMembershipWithoutHierarchy> armList);

    /**
     * These overloads differ in taking several user keys or one, and in whether includeHierarchy
     * is given; AdminRoleExample passes true to see memberships in effect in East ("3") and false
     * to see the stored ones in Sales ("2").
     */
    List<AdminRoleMembership> listUsersMembership(List<String> lstUserId, String roleName, String scopeId,
                                                  boolean includeHierarchy, Map<String, Object> paramsMap);

    List<AdminRoleMembership> listUsersMembership(String userId, String roleName, String scopeId,
                                                  boolean includeHierarchy, Map<String, Object> paramsMap);

    List<AdminRoleMembership> listUsersMembership(String userId, String roleName, String scopeId,
                                                  Map<String, Object> paramsMap);

    List<AdminRoleMembership> listUsersMembershipInternal(String userId, String roleName, String scopeId,
                                                          boolean includeHierarchy);

    List<AdminRoleMembership> listMembershipsInScope(String scopeId, String roleName, boolean includeHierarchy,
                                                     Map<String, Object> paramsMap);

    List<AdminRoleMembership> listMembershipsForUserByRoleName(String userId, List<String> roleNames);

    List<AdminRole> getAdminRolesForUser(String userId, Map<String, Object> paramsMap);

    List<AdminRole> getAdminRolesForUser(String userId, Map<String, Object> paramsMap, SearchCriteria criteria);

    /**
     * AdminRoleExample passes the role id by appending it to "", and puts "ARMType" mapped to
     * MEMBERSHIP_TYPE.DYNAMIC in configParams.
     */
    List<String> getUsersAssigned(String adminRoleId, Set<String> retAttrs, HashMap<String, Object> configParams);

    List<String> getUsersAssignedWithScope(String adminRoleId, Set<String> retAttrs,
                                           HashMap<String, Object> configParams, String scopeId);
}
