/*
 * Builds pooled data sources through DataSourceManager from a tnsnames.ora on the test classpath
 * and inspects the resulting pool settings. Nothing answers at the alias, so a real connection
 * attempt is expected to fail. The password checks therefore repoint the pool at an in-memory H2
 * database that accepts only the expected password. The last test covers the properties the
 * manager rejects.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.replay.OracleDataSourceImpl;
import oracle.ucp.jdbc.PoolDataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;

import cern.accsoft.commons.dbaccess.jdbc.DataSourceManager.DataSourceIdentifier;

/**
 * Tests of {@link DataSourceManager} with a tnsnames.ora whose alias points at a port of this machine where nothing
 * listens.
 */
class DataSourceManagerTest {

    private static final ClassPathResource TNSNAMES = new ClassPathResource("tnsnames.ora", DataSourceManagerTest.class);

    /**
     * Constructing the manager sets the TNS_ADMIN property to the folder that holds the tnsnames
     * file, as the first test asserts.
     */
    private final DataSourceManager manager = new DataSourceManager(TNSNAMES);

    private static DefaultDataSourceProperties properties(String username, String password) {
        DefaultDataSourceProperties props = new DefaultDataSourceProperties();
        props.setUsername(username);
        props.setPassword(password);
        return props;
    }

    @Test
    void buildsAPoolForANamedDatabaseThatConnectsThroughTheDriver() throws Exception {
        assertEquals(TNSNAMES.getFile().getParent(), System.getProperty(DataSourceManager.TNS_ADMIN_PROPERTY));
        DefaultDataSourceProperties props = properties("scott", "tiger!");
        // The first five values of the expected string are set here; the other five are what the
        // manager sets on its own.
        props.setMinPoolSize(0);
        props.setInitialPoolSize(0);
        props.setMaxPoolSize(3);
        props.setConnectionWaitTimeout(2);
        props.setMaxStatements(5);
        props.setTimeToLiveConnectionTimeout(100);
        DataSource ds = manager.getDataSourceFor(DataSourceIdentifier.ACCDB, props);

        PoolDataSource pool = ds.unwrap(PoolDataSource.class);
        assertTrue(ds instanceof UCPDelegatingDataSource);
        assertEquals("jdbc:oracle:thin:@accdb", pool.getURL());
        assertEquals("scott", pool.getUser());
        // The pool name is the user, @, the identifier and a numeric suffix.
        assertTrue(pool.getConnectionPoolName().matches("scott@ACCDB_\\d+"), pool.getConnectionPoolName());
        assertEquals(OracleDataSource.class.getName(), pool.getConnectionFactoryClassName());
        assertEquals("0 3 2 5 100 60 30 300 100 120", String.join(" ", String.valueOf(pool.getMinPoolSize()),
                        String.valueOf(pool.getMaxPoolSize()), String.valueOf(pool.getConnectionWaitTimeout()),
                        String.valueOf(pool.getMaxStatements()), String.valueOf(pool.getTimeToLiveConnectionTimeout()),
                        String.valueOf(pool.getInactiveConnectionTimeout()), String.valueOf(pool.getTimeoutCheckInterval()),
                        String.valueOf(pool.getMaxConnectionReuseTime()), String.valueOf(pool.getMaxConnectionReuseCount()),
                        pool.getConnectionProperties().getProperty("defaultRowPrefetch")));
        // ACCDB doesn't enable fast connection failover, unlike ACC_SETTINGS_DB below.
        assertEquals(false, pool.getFastConnectionFailoverEnabled());

        SQLException e = assertThrows(SQLException.class, ds::getConnection);
        StringBuilder messages = new StringBuilder();
        // The expected text may sit in any cause, so the messages of the whole cause chain are
        // collected.
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        assertTrue(messages.toString().contains("could not establish the connection"), messages.toString());
    }

    @Test
    void identifiersChooseFailoverAndReplay() throws Exception {
        PoolDataSource settings = manager.getDataSourceFor(DataSourceIdentifier.ACC_SETTINGS_DB,
                        properties("scott", "tiger")).unwrap(PoolDataSource.class);
        assertEquals(true, settings.getFastConnectionFailoverEnabled());
        assertEquals(DataSourceIdentifier.ACC_SETTINGS_DB.getOnsService(), settings.getONSConfiguration());

        // A spec with an empty ONS service and replay enabled gets the replay factory class
        // instead of OracleDataSource.
        DataSourceIdentifierSpec replay = new DataSourceIdentifierSpec() {
            @Override
            public String name() {
                return "ACCDB";
            }

            @Override
            public String getOnsService() {
                return "";
            }

            @Override
            public boolean supportReplay() {
                return true;
            }
        };
        assertEquals(OracleDataSourceImpl.class.getName(), manager.getDataSourceFor(replay, properties("scott", "tiger"))
                        .unwrap(PoolDataSource.class).getConnectionFactoryClassName());
    }

    @Test
    void passwordComesFromThePropertiesOrElseFromTheFile() throws Exception {
        assertConnectsWith(manager.getDataSourceFor(DataSourceIdentifier.ACCDB, properties("scott", "tiger!")),
                        "tiger!");
        // An empty password in the properties makes the manager read the password from the given
        // file.
        DefaultDataSourceProperties props = properties("scott", "");
        props.setPathToPasswordFile(new ClassPathResource("password.txt", DataSourceManagerTest.class));
        assertConnectsWith(manager.getDataSourceFor(DataSourceIdentifier.ACCDB, props), "secret");
    }

    /**
     * Points the pool at an H2 database of this user and password, since no Oracle server checks them here.
     */
    private static void assertConnectsWith(DataSource ds, String password) throws Exception {
        // Each password gets its own database, kept alive by DB_CLOSE_DELAY=-1; the first
        // connection creates it with this user and password.
        String url = "jdbc:h2:mem:" + password.hashCode() + ";DB_CLOSE_DELAY=-1";
        DriverManager.getConnection(url, "scott", password).close();
        PoolDataSource pool = ds.unwrap(PoolDataSource.class);
        // Once the pool points at H2, getConnection succeeds only if the pool holds the password
        // the database was created with.
        pool.setConnectionFactoryClassName(JdbcDataSource.class.getName());
        pool.setURL(url);
        ds.getConnection().close();
    }

    @Test
    void rejectsIncompleteProperties() {
        // Null properties, a blank user name, and a null password with no password file each
        // throw.
        assertThrows(IllegalArgumentException.class, () -> manager.getDataSourceFor(DataSourceIdentifier.ACCDB, null));
        assertThrows(IllegalArgumentException.class,
                        () -> manager.getDataSourceFor(DataSourceIdentifier.ACCDB, properties(" ", "tiger")));
        assertThrows(IllegalArgumentException.class,
                        () -> manager.getDataSourceFor(DataSourceIdentifier.ACCDB, properties("scott", null)));
    }
}
