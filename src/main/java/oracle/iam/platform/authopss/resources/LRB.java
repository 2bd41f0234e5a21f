package oracle.iam.platform.authopss.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of the authorization module, by key (LRB.properties beside this class).
 */
public class LRB {
    public static final LRB DEFAULT = new LRB();

    private final ResourceBundle bundle = ResourceBundle.getBundle("oracle.iam.platform.authopss.resources.LRB");

    public String getString(String key) {
        return bundle.getString(key);
    }

    /** The text of the key with {0}, {1}, ... replaced by the arguments. */
    public String getString(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
