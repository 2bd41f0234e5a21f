/*
 * Fetches entity resolver instances from the plug-in registry, keyed by the resolver's interface
 * name and an implementation class name. getResolver passes the checked PluginException on to its
 * caller. The three shortcut getters wrap that exception in a SuperRuntimeException.
 */
package oracle.iam.platform.authopss.util;

import oracle.iam.platform.pluginframework.PluginException;
import oracle.iam.platform.pluginframework.PluginFramework;
import oracle.iam.platform.utils.SuperRuntimeException;
import oracle.iam.platform.utils.entityresolver.IExternalEntityResolver;

/**
 * Gives the host's resolvers of organizations, users and roles.
 */
public class EntityResolverUtil {
    /**
     * These class names are the plug-in keys passed to getResolver, not classes loaded here.
     */
    public static final String ORGANIZATION_RESOLVER = "oracle.iam.platform.utils.entityresolver.impl.OrganizationResolver";
    public static final String USER_RESOLVER = "oracle.iam.platform.utils.entityresolver.impl.UserResolver";
    public static final String ROLE_RESOLVER = "oracle.iam.platform.utils.entityresolver.impl.RoleResolver";

    public static IExternalEntityResolver getResolver(String className) throws PluginException {
        // The registry returns an Object, so a plug-in of another type fails here with a
        // ClassCastException.
        return (IExternalEntityResolver)PluginFramework.getPluginRegistry()
            .getPluginInstance(IExternalEntityResolver.class.getName(), className);
    }

    public static IExternalEntityResolver getOrgResolver() {
        return getResolverOrFail(ORGANIZATION_RESOLVER);
    }

    public static IExternalEntityResolver getUserResolver() {
        return getResolverOrFail(USER_RESOLVER);
    }

    public static IExternalEntityResolver getRoleResolver() {
        return getResolverOrFail(ROLE_RESOLVER);
    }

    private static IExternalEntityResolver getResolverOrFail(String className) {
        try {
            return getResolver(className);
        } catch (PluginException e) {
            // The wrapper keeps the plug-in error's message and cause, so callers need no
            // checked-exception handling.
            throw new SuperRuntimeException(e.getMessage(), e);
        }
    }
}
