/*
 * Holds a role's name, category name and category id next to what an entity publication already
 * carries, as plain get and set pairs with no checks, so each value is kept exactly as given, null
 * included.
 */
package oracle.iam.platform.authopss.vo;

/**
 * The publication of a role, with the role's details from the role store.
 */
public class RolePublication extends EntityPublication {
    private static final long serialVersionUID = 1L;
    private String roleName;
    private String roleCategoryName;
    /**
     * Boxed, so an unset category reads as null rather than as zero.
     */
    private Long roleCategoryId;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleCategoryName() {
        return roleCategoryName;
    }

    public void setRoleCategoryName(String roleCategoryName) {
        this.roleCategoryName = roleCategoryName;
    }

    public Long getRoleCategoryId() {
        return roleCategoryId;
    }

    public void setRoleCategoryId(Long roleCategoryId) {
        this.roleCategoryId = roleCategoryId;
    }
}
