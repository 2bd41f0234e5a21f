package oracle.iam.platform.authopss.impl;

import java.util.logging.Logger;

/**
 * The logger of the authorization module.
 */
public class AuthOpssLogger {
    public static Logger LOGGER = Logger.getLogger("oracle.iam.platform.authopss");
}
