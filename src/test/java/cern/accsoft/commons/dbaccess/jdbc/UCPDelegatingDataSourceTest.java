/*
 * Exercises UCPDelegatingDataSource on pools of one shared in-memory H2 database, each pool named
 * after its test. Interceptors set with setInterceptors apply to every connection. Those added
 * with addRequestInterceptor apply only to the requesting thread's connection. In both cases
 * connections come back as proxies whose statements carry the interceptors' effects. failOnce,
 * registered as an H2 function, lets a test make one call fail with ORA-04061 to check the retry.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import cern.accsoft.commons.dbaccess.jdbc.interceptor.QueryTimeoutInterceptor;
import cern.accsoft.commons.dbaccess.jdbc.interceptor.SlowQueryListener;
import cern.accsoft.commons.dbaccess.jdbc.interceptor.StateInvalidatedListener;
import cern.accsoft.commons.dbaccess.jdbc.interceptor.StatementInvocationListener;
import cern.accsoft.commons.dbaccess.jdbc.interceptor.StatementProxificationInterceptor;

/**
 * Tests of {@link UCPDelegatingDataSource} and the interceptors in front of a pool of an H2 database, set up as
 * {@link DataSourceManager} does.
 */
public class UCPDelegatingDataSourceTest {

    /**
     * Starts true so the first FAIL_ONCE call fails; getAndSet clears it so the next call
     * succeeds.
     */
    private static final AtomicBoolean INVALIDATED = new AtomicBoolean(true);

    /**
     * H2 function FAIL_ONCE: fails with ORA-04061 on its first call after {@link #INVALIDATED} is set.
     */
    public static int failOnce() throws SQLException {
        if (INVALIDATED.getAndSet(false)) {
            throw new SQLException("ORA-04061: existing state of package body has been invalidated");
        }
        return 42;
    }

    private static UCPDelegatingDataSource pool(String name) throws SQLException {
        UCPDelegatingDataSource ds = new UCPDelegatingDataSource();
        ds.setConnectionFactoryClassName(JdbcDataSource.class.getName());
        // DB_CLOSE_DELAY=-1 keeps the database, and the aliases created in it, alive while no
        // connection is open.
        ds.setUrl("jdbc:h2:mem:ucp;DB_CLOSE_DELAY=-1");
        ds.setUser("sa");
        ds.setPassword("");
        ds.setPoolName(name);
        ds.setInitialPoolSize(1);
        ds.setMaxPoolSize(2);
        return ds;
    }

    @Test
    void interceptorsSetTheTimeoutLogSlowQueriesAndRetryInvalidatedState() throws Exception {
        UCPDelegatingDataSource ds = pool("interceptors");
        try (Connection con = ds.getConnection()) {
            // With no interceptors set, connections are returned unwrapped.
            assertFalse(Proxy.isProxyClass(con.getClass()));
            con.createStatement().execute("CREATE ALIAS IF NOT EXISTS SLEEP FOR 'java.lang.Thread.sleep'");
            con.createStatement().execute("CREATE ALIAS IF NOT EXISTS FAIL_ONCE FOR '"
                            + UCPDelegatingDataSourceTest.class.getName() + ".failOnce'");
        }

        QueryTimeoutInterceptor timeout = new QueryTimeoutInterceptor();
        timeout.setTimeout(7);
        SlowQueryListener slowQueries = new SlowQueryListener();
        slowQueries.setThreshold(50);
        StatementProxificationInterceptor statements = new StatementProxificationInterceptor();
        // The slow-query listener logs slow statements and the state listener handles invalidated
        // state; both watch statement calls through the proxy.
        statements.setListeners(Arrays.<StatementInvocationListener>asList(slowQueries, new StateInvalidatedListener()));
        ds.setInterceptors(Arrays.asList(timeout, statements));

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (Connection con = ds.getConnection()) {
            // The slow-query log is read from System.err, so the stream is captured here and
            // restored in finally.
            System.setErr(new PrintStream(log, true));
            try (PreparedStatement slow = con.prepareStatement("CALL SLEEP(100)");
                            PreparedStatement fast = con.prepareStatement("SELECT 1")) {
                // The timeout interceptor has already set its value on the prepared statement.
                assertEquals(7, slow.getQueryTimeout());
                slow.execute();
                fast.execute();
            }
            // Arms failOnce; the query below still returns 42, which shows the first failure was
            // retried.
            INVALIDATED.set(true);
            try (PreparedStatement ps = con.prepareStatement("SELECT FAIL_ONCE()"); ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(42, rs.getInt(1));
            }
        } finally {
            System.setErr(err);
        }
        // SLEEP(100) exceeds the threshold of 50 and is logged, while SELECT 1 stays under it.
        assertTrue(log.toString().contains("sql [CALL SLEEP(100)] executed in"), log.toString());
        assertFalse(log.toString().contains("sql [SELECT 1]"), log.toString());
        // A second setInterceptors call on this pool throws.
        assertThrows(RuntimeException.class, () -> ds.setInterceptors(Collections.singletonList(timeout)));
    }

    @Test
    void requestInterceptorsApplyToTheCallingThreadUntilItsConnectionCloses() throws Exception {
        UCPDelegatingDataSource ds = pool("requests");
        QueryTimeoutInterceptor timeout = new QueryTimeoutInterceptor();
        timeout.setTimeout(3);
        ds.addRequestInterceptor(timeout);
        AtomicBoolean childProxied = new AtomicBoolean();
        // A thread started after addRequestInterceptor also gets a proxied connection.
        Thread child = new Thread(() -> {
            try (Connection con = ds.getConnection()) {
                childProxied.set(Proxy.isProxyClass(con.getClass()));
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        child.start();
        child.join();
        assertTrue(childProxied.get());
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement("SELECT 1")) {
            assertTrue(Proxy.isProxyClass(con.getClass()));
            assertEquals(3, ps.getQueryTimeout());
        }
        // Once the proxied connection is closed, the next one comes back unwrapped.
        try (Connection con = ds.getConnection()) {
            assertFalse(Proxy.isProxyClass(con.getClass()));
        }
        // getConnection with a user and password throws.
        assertThrows(RuntimeException.class, () -> ds.getConnection("sa", ""));
    }

    @Test
    void proxiedConnectionServesAnotherThreadBesideAnotherConnectionAndClosesOnce() throws Exception {
        UCPDelegatingDataSource ds = pool("threads");
        QueryTimeoutInterceptor timeout = new QueryTimeoutInterceptor();
        timeout.setTimeout(5);
        ds.setInterceptors(Collections.singletonList(timeout));
        // Held open while a second connection is taken and closed, so both places in the pool of
        // two are used.
        Connection first = ds.getConnection();
        try (Connection second = ds.getConnection()) {
            assertTrue(second.isValid(1));
        }
        try (PreparedStatement ps = first.prepareStatement("SELECT 1")) {
            assertEquals(5, ps.getQueryTimeout());
        }
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // The proxied connection still applies the timeout to a statement prepared on another
            // thread.
            assertEquals(5, thread.submit(() -> first.prepareStatement("SELECT 1").getQueryTimeout()).get());
        } finally {
            thread.shutdown();
        }
        first.close();
        assertTrue(first.isClosed());
        // Closing the same connection a second time doesn't throw.
        first.close();
    }
}
