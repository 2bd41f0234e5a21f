// Stand-in for the host plug-in framework: plug-ins are classes loaded by name, one instance each.
package oracle.iam.platform.pluginframework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginFramework {
    private static final PluginRegistry REGISTRY = new PluginRegistry();

    public static PluginRegistry getPluginRegistry() {
        return REGISTRY;
    }

    public static class PluginRegistry {
        private final Map<String, Object> instances = new ConcurrentHashMap<String, Object>();

        /** The one instance of the named class, which must implement the plug-in point. */
        public Object getPluginInstance(String pluginPoint, String className) throws PluginException {
            try {
                Class<?> impl = Class.forName(className);
                if (!Class.forName(pluginPoint).isAssignableFrom(impl)) {
                    throw new PluginException(className + " does not implement " + pluginPoint, null);
                }
                Object instance = instances.get(className);
                if (instance == null) {
                    instance = impl.getDeclaredConstructor().newInstance();
                    Object cached = instances.putIfAbsent(className, instance);
                    instance = cached != null ? cached : instance;
                }
                return instance;
            } catch (ReflectiveOperationException e) {
                throw new PluginException("Cannot load plug-in " + className + " for " + pluginPoint, e);
            }
        }
    }
}
