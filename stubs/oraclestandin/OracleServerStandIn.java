/*
 * Stand-in for the Oracle database server, which cannot run here. It is not the server: it hands the SQL work on to
 * an in-memory H2 database, and its connections, statements and result sets implement the ojdbc interfaces that
 * the library calls, so that the library's Oracle-bound jobs run in the tests and the README's example.
 */
package oraclestandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;

import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * <p>
 * Stand-in for the Oracle database server: one in-memory H2 database per name, holding the collection types
 * TABLE_OF_VARCHAR and TABLE_OF_NUMBER (as H2 array domains) and the procedures COM_BIG_BROTHER.SET_CLIENT_APP_INFO
 * and CLEAR_CLIENT_APP_INFO, which record the client in the session variables named after their parameters
 * (SELECT @I_USERNAME, @I_APP_NAME, @I_IP_ADDRESS, @I_HOST_NAME, @I_CURR_ACTION reads them back in that session).
 * </p>
 * <p>
 * SQL is passed on with its :name bind variables turned into ? and Oracle's TABLE(...) collection expression into
 * H2's UNNEST(...). The setXxxAtName calls bind every place of the name, setExecuteBatch/sendBatch follow Oracle's
 * update batching, and createOracleArray gives an H2 array. Everything else passes on to H2.
 * </p>
 */
public final class OracleServerStandIn {

    private static final Logger LOGGER = LoggerFactory.getLogger(OracleServerStandIn.class);

    /** The variables recorded by COM_BIG_BROTHER, in the order of SET_CLIENT_APP_INFO's parameters. */
    private static final String[] CLIENT_APP_INFO = {"I_USERNAME", "I_APP_NAME", "I_IP_ADDRESS", "I_HOST_NAME",
                    "I_CURR_ACTION"};

    /** The largest action that the session records, as in DBMS_APPLICATION_INFO. */
    private static final int ACTION_MAX_SIZE = 32;

    /** A string literal (kept), a :name bind variable or the start of a TABLE(...) collection expression. */
    private static final Pattern ORACLE_SQL = Pattern.compile("'(?:[^']|'')*'|(?<![:\\w]):(\\w+)|\\bTABLE\\s*\\(",
                    Pattern.CASE_INSENSITIVE);

    private static final Map<String, DataSource> DATABASES = new ConcurrentHashMap<>();

    private OracleServerStandIn() {
        super();
    }

    /**
     * Gives the data source of the named database, created with the library's types and package on first use.
     *
     * @param name the database name
     * @return a data source whose connections implement {@link OracleConnection}
     */
    public static DataSource getDataSource(String name) {
        return DATABASES.computeIfAbsent(name, OracleServerStandIn::createDatabase);
    }

    private static DataSource createDatabase(String name) {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;MODE=Oracle");
        String procedures = OracleServerStandIn.class.getName();
        try (Connection con = h2.getConnection(); Statement st = con.createStatement()) {
            st.execute("CREATE DOMAIN TABLE_OF_VARCHAR AS VARCHAR(4000) ARRAY");
            st.execute("CREATE DOMAIN TABLE_OF_NUMBER AS NUMBER ARRAY");
            st.execute("CREATE SCHEMA COM_BIG_BROTHER");
            st.execute("CREATE ALIAS COM_BIG_BROTHER.SET_CLIENT_APP_INFO FOR '" + procedures + ".setClientAppInfo'");
            st.execute("CREATE ALIAS COM_BIG_BROTHER.CLEAR_CLIENT_APP_INFO FOR '" + procedures
                            + ".clearClientAppInfo'");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the database " + name, e);
        }
        LOGGER.info("Oracle stand-in database {} created", name);
        return new DelegatingDataSource(h2) {
            @Override
            public Connection getConnection() throws SQLException {
                return proxy(OracleConnection.class, new ConnectionHandler(super.getConnection()));
            }
        };
    }

    /**
     * COM_BIG_BROTHER.SET_CLIENT_APP_INFO: records the client and its action for the calling session.
     */
    public static void setClientAppInfo(Connection con, String username, String appName, String ipAddress,
                    String hostName, String currAction) throws SQLException {
        String action = currAction != null && currAction.length() > ACTION_MAX_SIZE
                        ? currAction.substring(0, ACTION_MAX_SIZE)
                        : currAction;
        record(con, username, appName, ipAddress, hostName, action);
    }

    /**
     * COM_BIG_BROTHER.CLEAR_CLIENT_APP_INFO: resets what the calling session recorded.
     */
    public static void clearClientAppInfo(Connection con) throws SQLException {
        record(con, new String[CLIENT_APP_INFO.length]);
    }

    private static void record(Connection con, String... values) throws SQLException {
        for (int i = 0; i < CLIENT_APP_INFO.length; i++) {
            try (PreparedStatement ps = con.prepareStatement("SET @" + CLIENT_APP_INFO[i] + " = ?")) {
                ps.setString(1, values[i]);
                ps.execute();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(OracleServerStandIn.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * Passes the call on to the H2 object; the Oracle-only methods that are not served throw.
     */
    private static Object delegate(Object proxy, Object target, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "Oracle stand-in over " + target;
            }
        }
        if (!method.getDeclaringClass().isInstance(target)) {
            throw new SQLFeatureNotSupportedException("The Oracle stand-in does not serve " + method);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * An {@link OracleConnection} over an H2 connection.
     */
    private static final class ConnectionHandler implements InvocationHandler {

        private final Connection target;

        ConnectionHandler(Connection target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "createStatement":
                    return proxy(OracleStatement.class, new StatementHandler(
                                    (Statement) delegate(proxy, target, method, args), (Connection) proxy, null));
                case "prepareStatement":
                case "prepareCall":
                    List<String> names = new ArrayList<>();
                    Object[] h2Args = args.clone();
                    h2Args[0] = toH2Sql((String) args[0], names);
                    Statement statement = (Statement) delegate(proxy, target, method, h2Args);
                    Class<?> type = "prepareCall".equals(method.getName()) ? OracleCallableStatement.class
                                    : OraclePreparedStatement.class;
                    return proxy(type,
                                    new StatementHandler(statement, (Connection) proxy, names));
                case "createOracleArray":
                    Object elements = args[1];
                    Object[] values = elements instanceof Object[] ? (Object[]) elements
                                    : IntStream.range(0, java.lang.reflect.Array.getLength(elements))
                                                    .mapToObj(i -> java.lang.reflect.Array.get(elements, i)).toArray();
                    return target.createArrayOf((String) args[0], values);
                case "unwrap":
                    if (((Class<?>) args[0]).isInstance(proxy)) {
                        return proxy;
                    }
                    return delegate(proxy, target, method, args);
                default:
                    return delegate(proxy, target, method, args);
            }
        }

        private static String toH2Sql(String sql, List<String> names) {
            return ORACLE_SQL.matcher(sql).replaceAll(m -> {
                if (m.group(1) != null) {
                    names.add(m.group(1));
                    return "?";
                }
                return Matcher.quoteReplacement(m.group().startsWith("'") ? m.group() : "UNNEST(");
            });
        }
    }

    /**
     * An {@link OracleStatement}, {@link OraclePreparedStatement} or {@link OracleCallableStatement} over an H2
     * statement.
     */
    private static final class StatementHandler implements InvocationHandler {

        private final Statement target;

        private final Connection connection;

        /** The bind variable names, one per ? of the H2 SQL; null for a plain statement. */
        private final List<String> names;

        private int executeBatch = 1;

        private int queued;

        StatementHandler(Statement target, Connection connection, List<String> names) {
            this.target = target;
            this.connection = connection;
            this.names = names;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.endsWith("AtName")) {
                bindAtName(method, args);
                return null;
            }
            switch (name) {
                case "getConnection":
                    return connection;
                case "setExecuteBatch":
                    executeBatch = (Integer) args[0];
                    return null;
                case "sendBatch":
                    return sendBatch();
                case "executeUpdate":
                    if (executeBatch > 1 && args == null) {
                        ((PreparedStatement) target).addBatch();
                        return ++queued == executeBatch ? sendBatch() : 0;
                    }
                    return delegate(proxy, target, method, args);
                case "executeQuery":
                case "getResultSet":
                    ResultSet rs = (ResultSet) delegate(proxy, target, method, args);
                    return rs == null ? null : proxy(OracleResultSet.class,
                                    (rsProxy, rsMethod, rsArgs) -> "getStatement".equals(rsMethod.getName()) ? proxy
                                                    : delegate(rsProxy, rs, rsMethod, rsArgs));
                default:
                    return delegate(proxy, target, method, args);
            }
        }

        private int sendBatch() throws SQLException {
            if (queued == 0) {
                return 0;
            }
            queued = 0;
            return IntStream.of(target.executeBatch()).sum();
        }

        /**
         * setXxxAtName(name, value...) calls setXxx(index, value...) for every index of the name.
         */
        private void bindAtName(Method method, Object[] args) throws Throwable {
            Class<?>[] types = method.getParameterTypes().clone();
            types[0] = int.class;
            Method setter;
            try {
                setter = PreparedStatement.class.getMethod(method.getName().replace("AtName", ""), types);
            } catch (NoSuchMethodException e) {
                throw new SQLFeatureNotSupportedException("The Oracle stand-in does not serve " + method);
            }
            boolean bound = false;
            for (int i = 0; names != null && i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase((String) args[0])) {
                    Object[] indexArgs = args.clone();
                    indexArgs[0] = i + 1;
                    delegate(null, target, setter, indexArgs);
                    bound = true;
                }
            }
            if (!bound) {
                throw new SQLException("No bind variable :" + args[0] + " in the statement");
            }
        }
    }
}
