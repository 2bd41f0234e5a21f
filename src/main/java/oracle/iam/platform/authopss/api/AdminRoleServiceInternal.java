package oracle.iam.platform.authopss.api;

import java.util.List;
import java.util.Map;

import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.Capability;

/**
 * The admin-role calls that the module makes on itself; each checks access as the public one does.
 */
public interface AdminRoleServiceInternal {
    Capability getCapabilityForID(String capabilityId);

    AdminRoleMembership addAdminRoleMembership(AdminRoleMembership membership);

    List<AdminRoleMembership> listUsersMembership(List<String> lstUserId, String roleName, String scopeId,
                                                  boolean includeHierarchy, Map<String, Object> paramsMap);

    List<AdminRoleMembership> listMembershipsInScope(String scopeId, String roleName, boolean includeHierarchy,
                                                     Map<String, Object> paramsMap);
}
