package oracle.iam.platform.authopss.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * An action on a resource that admin roles grant. The catalogue of capabilities is seeded; a
 * capability given to a role may carry attributes that the role is denied.
 */
public class Capability implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        ADMIN, SELF_SERVICE, ALL;

        public String getId() {
            return name();
        }
    }

    private String capabilityId;
    private String resourceName;
    private String actionName;
    private boolean visible;
    private String type;
    private transient List<String> deniedAttributes;

    public String getCapabilityId() {
        return capabilityId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getActionName() {
        return actionName;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getType() {
        return type;
    }

    public List<String> getDeniedAttributes() {
        return deniedAttributes;
    }

    public void setDeniedAttributes(List<String> deniedAttributes) {
        this.deniedAttributes = deniedAttributes;
    }

    /** Capabilities are equal when they name the same action on the same resource. */
    public boolean equals(Object o) {
        if (!(o instanceof Capability)) {
            return false;
        }
        Capability other = (Capability)o;
        return Objects.equals(resourceName, other.resourceName) && Objects.equals(actionName, other.actionName);
    }

    public int hashCode() {
        return Objects.hash(resourceName, actionName);
    }

    public String toString() {
        return resourceName + "." + actionName;
    }
}
