// Stand-in for the policy decision point's store of application-role policies, kept in memory.
package oracle.iam.platform.authopss.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.iam.platform.authopss.vo.Capability;

public class PDPServiceUtil {
    private static final Map<String, List<Capability>> POLICIES = new HashMap<String, List<Capability>>();

    public static synchronized Boolean createOESPolicy(Capability capability, String roleName) {
        POLICIES.computeIfAbsent(roleName, k -> new ArrayList<Capability>()).add(capability);
        return true;
    }

    /** Removes all of the role's policies; true also when it had none. */
    public static synchronized Boolean deleteOESPolicy(String roleName) {
        POLICIES.remove(roleName);
        return true;
    }

    /** Removes one policy of the role; true when it was there. */
    public static synchronized Boolean deleteOESPolicy(Capability capability, String roleName) {
        List<Capability> capabilities = POLICIES.get(roleName);
        if (capabilities == null || !capabilities.remove(capability)) {
            return false;
        }
        if (capabilities.isEmpty()) {
            POLICIES.remove(roleName);
        }
        return true;
    }

    /** A copy of the role's capabilities, or null when it has none. */
    public static synchronized List<Capability> getCapabilitiesForApplicationRole(String roleName) {
        List<Capability> capabilities = POLICIES.get(roleName);
        return capabilities == null ? null : new ArrayList<Capability>(capabilities);
    }

    /** Removes every policy. */
    public static synchronized void clear() {
        POLICIES.clear();
    }
}
