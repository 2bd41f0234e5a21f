// Stand-in for the host plug-in framework's failure to provide a plug-in.
package oracle.iam.platform.pluginframework;

public class PluginException extends Exception {
    private static final long serialVersionUID = 1L;

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
