/*
 * Checks BigBrotherInterceptor wrapped around the persister bean of an XML Spring context. Each
 * persister method reads the five session variables the interceptor sets, so its return value
 * shows what was recorded during the call. DefaultDevicePersisterImpl.read, called directly from
 * the test, shows what is left after the call. The context is static and shared by all tests, so
 * the tests that change the interceptor or the client generator put them back in finally.
 */
package cern.accsoft.commons.dbaccess.bigbrother;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Tests of {@link BigBrotherInterceptor} as the around advice of a data-access bean, on the Oracle stand-in.
 */
class BigBrotherInterceptorTest {

    /**
     * What read returns when none of the five variables is set.
     */
    private static final List<String> NOTHING = Arrays.asList(null, null, null, null, null);

    private static final GenericXmlApplicationContext CONTEXT = new GenericXmlApplicationContext(
                    "classpath:cern/accsoft/commons/dbaccess/bigbrother/big-brother-context.xml");

    private static final TransactionTemplate TX = new TransactionTemplate(
                    CONTEXT.getBean(PlatformTransactionManager.class));

    private static final JdbcTemplate JDBC = new JdbcTemplate(CONTEXT.getBean("dataSource", DataSource.class));

    private final DefaultDevicePersisterImpl persister = CONTEXT.getBean("persister", DefaultDevicePersisterImpl.class);

    private final TestClientInfoGenerator generator = CONTEXT.getBean(TestClientInfoGenerator.class);

    @AfterAll
    static void closeContext() {
        CONTEXT.close();
    }

    @Test
    void recordsTheClientAndMethodInATransactionAndClearsAfterTheCall() {
        TX.executeWithoutResult(status -> {
            // Inside a transaction the call sees the user, application, address, host, and the
            // shortened class name joined to the method name.
            assertEquals(Arrays.asList("jdoe", "devices", "127.0.0.1", "localhost", "DeviceP.recorded"),
                            persister.recorded());
            assertEquals(NOTHING, DefaultDevicePersisterImpl.read(JDBC));

            // The exception message carries what fail saw, so the values are set for a call that
            // throws too; the next line shows they are cleared afterwards.
            IllegalStateException e = assertThrows(IllegalStateException.class, persister::fail);
            assertEquals("[jdoe, devices, 127.0.0.1, localhost, DeviceP.fail]", e.getMessage());
            assertEquals(NOTHING, DefaultDevicePersisterImpl.read(JDBC));
        });
    }

    @Test
    void recordsOutsideATransactionOnlyWhenAskedTo() {
        // Outside a transaction nothing is recorded by default.
        assertEquals(NOTHING, persister.recorded());
        BigBrotherInterceptor interceptor = CONTEXT.getBean(BigBrotherInterceptor.class);
        try {
            // The interceptor is a shared bean, so it is reset in finally; otherwise later tests
            // would record outside transactions.
            interceptor.setRegisterOnlyTransactionalOperations(false);
            assertEquals("DeviceP.recorded", persister.recorded().get(4));
            assertEquals(NOTHING, DefaultDevicePersisterImpl.read(JDBC));
        } finally {
            interceptor.setRegisterOnlyTransactionalOperations(true);
        }
    }

    @Test
    void nestedCallRecordsOnceAndTheOuterCallClears() {
        TX.executeWithoutResult(status -> {
            // The inner call sees the outer method's name and doesn't clear it, so the outer call
            // still sees that name after the inner one returns.
            assertEquals(Arrays.asList("DeviceP.nested", "DeviceP.nested"), persister.nested());
            assertEquals(NOTHING, DefaultDevicePersisterImpl.read(JDBC));
        });
    }

    @Test
    void nullClientInfoRecordsNothing() {
        // With a null client info nothing is set, even inside a transaction.
        generator.clientInfo = null;
        try {
            TX.executeWithoutResult(status -> assertEquals(NOTHING, persister.recorded()));
        } finally {
            generator.clientInfo = TestClientInfoGenerator.CLIENT;
        }
    }

    /**
     * The client of the test.
     */
    public static class TestClientInfoGenerator implements ClientInfoGenerator {

        static final ClientInfo CLIENT = ClientInfo.builder().user("jdoe").application("devices").ip("127.0.0.1")
                        .hostname("localhost").build();

        /**
         * Package-private and mutable so that a test can swap the client the generator returns.
         */
        ClientInfo clientInfo = CLIENT;

        @Override
        public ClientInfo generateClientInfo() {
            return clientInfo;
        }
    }

    /**
     * A data-access bean whose methods read back what the session recorded.
     */
    public static class DefaultDevicePersisterImpl {

        private JdbcTemplate jdbc;

        private DefaultDevicePersisterImpl inner;

        static List<String> read(JdbcTemplate jdbc) {
            // The five variables come back in a fixed order: user, application, IP address, host,
            // current action.
            return jdbc.queryForObject("SELECT @I_USERNAME, @I_APP_NAME, @I_IP_ADDRESS, @I_HOST_NAME, @I_CURR_ACTION",
                            (rs, n) -> Arrays.asList(rs.getString(1), rs.getString(2), rs.getString(3),
                                            rs.getString(4), rs.getString(5)));
        }

        public List<String> recorded() {
            return read(jdbc);
        }

        public void fail() {
            throw new IllegalStateException(String.valueOf(read(jdbc)));
        }

        public List<String> nested() {
            // Goes through the bean set by setInner and takes the action that call recorded before
            // reading this call's own.
            String inside = inner.recorded().get(4);
            return Arrays.asList(inside, read(jdbc).get(4));
        }

        public void setDataSource(DataSource dataSource) {
            this.jdbc = new JdbcTemplate(dataSource);
        }

        public void setInner(DefaultDevicePersisterImpl inner) {
            this.inner = inner;
        }
    }
}
