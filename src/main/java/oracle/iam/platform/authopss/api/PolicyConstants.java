package oracle.iam.platform.authopss.api;

/**
 * The resources, actions, obligations and seeded admin roles that authorization policies name.
 */
public class PolicyConstants {

    /** An action on a resource; its id is the action name that capabilities and grants use. */
    public interface Actions {
        String getId();
    }

    public enum Resources {
        ADMIN_ROLES("AdminRole", false),
        USER("User", true),
        ORGANIZATION("Organization", true),
        ROLE("Role", true),
        APPLICATION_INSTANCE("ApplicationInstance", true);

        private final String internalId;
        private final boolean fineGrained;

        Resources(String internalId, boolean fineGrained) {
            this.internalId = internalId;
            this.fineGrained = fineGrained;
        }

        public String getId() {
            return name();
        }

        /** The resource name that capabilities are stored under. */
        public String getInternalId() {
            return internalId;
        }

        /** Whether custom admin roles may hold capabilities on this resource. */
        public boolean isFineGrained() {
            return fineGrained;
        }
    }

    public enum AdminRoleActions implements Actions {
        VIEW_SEARCH, CREATE_ADMIN_ROLE, MODIFY_ADMIN_ROLE, DELETE_ADMIN_ROLE,
        ADD_MEMBERSHIP, REMOVE_MEMBERSHIP, MODIFY_MEMBERSHIP;

        public String getId() {
            return name();
        }
    }

    public enum UserActions implements Actions {
        VIEW_ADMIN_USER, ADD_ADMIN_ROLE, REMOVE_ADMIN_ROLE, MODIFY_ADMIN_ROLE;

        public String getId() {
            return name();
        }
    }

    public enum OrganizationActions implements Actions {
        VIEW_SEARCH, VIEW_ADMIN, ADD_ADMIN, DELETE_ADMIN, MODIFY_ADMIN;

        public String getId() {
            return name();
        }
    }

    public enum Obligations {
        ORGANIZATION_SCOPE;

        public String getId() {
            return name();
        }
    }

    /** The seeded admin roles. */
    public enum AdminRole {
        SYSTEM_ADMINISTRATOR("SystemAdministrator"),
        SYSTEM_CONFIGURATOR("SystemConfigurator"),
        CERTIFICATION_ADMINISTRATOR("CertificationAdministrator");

        private final String adminRoleName;

        AdminRole(String adminRoleName) {
            this.adminRoleName = adminRoleName;
        }

        public String getAdminRoleName() {
            return adminRoleName;
        }
    }

    /**
     * The resource whose capabilities are stored under the given resource name, or null when
     * no resource is.
     */
    public static Resources lookupInternalResources(String internalId) {
        for (Resources resource : Resources.values()) {
            if (resource.getInternalId().equals(internalId)) {
                return resource;
            }
        }
        return null;
    }
}
