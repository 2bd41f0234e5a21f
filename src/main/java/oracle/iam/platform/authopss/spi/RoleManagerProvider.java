package oracle.iam.platform.authopss.spi;

/**
 * Plug-in point of the role store that holds the legacy roles granted beside some admin roles.
 */
public interface RoleManagerProvider {
    String resolveRoleNameToKey(String roleName);

    boolean isRoleGrantedToUser(String userId, String roleKey);

    void grantRole(String userId, String roleKey);

    void revokeRole(String userId, String roleKey);
}
