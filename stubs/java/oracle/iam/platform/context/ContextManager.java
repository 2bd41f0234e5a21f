// Stand-in for the host platform's request context: the current user of this thread.
package oracle.iam.platform.context;

public class ContextManager {
    public enum USERDETAILS {
        KEY;

        public String getKey() {
            return name();
        }
    }

    private static final ThreadLocal<String[]> CURRENT_USER = new ThreadLocal<String[]>();

    /** Sets this thread's current user (key and login); null key clears it. */
    public static void setCurrentUser(String userKey, String login) {
        if (userKey == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(new String[] {userKey, login});
        }
    }

    /** The current user's key for USERDETAILS.KEY.getKey(), else null. */
    public static Object getUserPreference(String key) {
        String[] user = CURRENT_USER.get();
        return user != null && USERDETAILS.KEY.getKey().equals(key) ? user[0] : null;
    }

    /** The current user's login, or null when none is set. */
    public static String getOIMUser() {
        String[] user = CURRENT_USER.get();
        return user != null ? user[1] : null;
    }
}
