// Stand-in for the host platform: the database session, the operational data source, the
// transaction manager and the service registry that the hosted module is given.
package oracle.iam.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import oracle.iam.platform.tx.OIMTransactionManager;

import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.platform.database.H2Platform;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.Project;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.logging.SessionLog;
import org.h2.jdbcx.JdbcDataSource;

public class Platform {
    /** System property with the JDBC URL of the database; by default an in-memory H2 database in Oracle mode. */
    public static final String DB_URL = "authopss.db.url";
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();
    private static JdbcDataSource dataSource;
    private static TxDatabaseSession session;

    /**
     * The session, logged in at first use with the hosted module's EclipseLink project (its
     * java.util.ServiceLoader provider), after the host's schema and then the module's
     * (authopss-schema.sql) are created.
     */
    public static synchronized Session getToplinkSession() {
        if (session == null) {
            runScript("host-schema.sql");
            runScript("authopss-schema.sql");
            Project project = ServiceLoader.load(Project.class).iterator().next();
            DatabaseLogin login = project.getLogin();
            Map sequences = login.getSequences();
            H2Platform platform = new H2Platform();
            // H2 in Oracle mode has no LIMIT clause: pages are cut through JDBC instead.
            platform.setShouldUseRownumFiltering(false);
            login.usePlatform(platform);
            login.setSequences(sequences);
            login.setDriverClassName("org.h2.Driver");
            login.setConnectionString(getUrl());
            login.setUserName("sa");
            login.setPassword("");
            session = new TxDatabaseSession(project);
            session.setLogLevel(SessionLog.WARNING);
            session.login();
        }
        return session;
    }

    /**
     * A data source on the session's database, whose schema exists once this returns. While a
     * transaction of OIMTransactionManager is active, its connection is that transaction's (the
     * session's), committed and rolled back with it and left open by close.
     */
    public static DataSource getOperationalDS() {
        Session session = getToplinkSession();
        if (OIMTransactionManager.getActiveUnitOfWork() == null) {
            return dataSource();
        }
        Connection connection = ((AbstractSession)session).getAccessor().getConnection();
        Connection shared = (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(),
            new Class<?>[] { Connection.class },
            (proxy, method, args) -> method.getName().equals("close") ? null : invoke(method, connection, args));
        return (DataSource)Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] { DataSource.class },
            (proxy, method, args) -> method.getName().equals("getConnection") ? shared : invoke(method, dataSource(), args));
    }

    /** Calls the method on the target, throwing what it throws. */
    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static synchronized DataSource dataSource() {
        if (dataSource == null) {
            dataSource = new JdbcDataSource();
            dataSource.setURL(getUrl());
            dataSource.setUser("sa");
        }
        return dataSource;
    }

    public static OIMTransactionManager getOIMTransactionManager() {
        return new OIMTransactionManager();
    }

    /** One instance per service type: the first java.util.ServiceLoader provider of that type. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            service = ServiceLoader.load(type).iterator().next();
            Object earlier = SERVICES.putIfAbsent(type, service);
            service = (earlier == null) ? service : earlier;
        }
        return (T)service;
    }

    private static String getUrl() {
        return System.getProperty(DB_URL, "jdbc:h2:mem:authopss;MODE=Oracle;DB_CLOSE_DELAY=-1");
    }

    private static void runScript(String resource) {
        try (Connection c = dataSource().getConnection(); Statement s = c.createStatement()) {
            s.execute("RUNSCRIPT FROM 'classpath:/" + resource + "'");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the schema of " + resource, e);
        }
    }
}
