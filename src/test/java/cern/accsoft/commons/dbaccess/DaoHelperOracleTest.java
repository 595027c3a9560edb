/*
 * Runs DaoHelper's Oracle-specific helpers against the data source of OracleServerStandIn named
 * "daohelper", through one shared JdbcTemplate. The tables are created once before all tests, and
 * each test uses its own table so no test sees another's rows. Named parameters such as :id are
 * bound through the OraclePreparedStatement that convertToOraclePreparedStatement returns. Two
 * batch-update callback classes are checked to send and count rows the same way.
 */
package cern.accsoft.commons.dbaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import oracle.jdbc.OraclePreparedStatement;
import oraclestandin.OracleServerStandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;

import cern.accsoft.commons.dbaccess.setter.PreparedStatementSetters;

/**
 * Tests of the {@link DaoHelper} jobs that go through the Oracle stand-in.
 */
class DaoHelperOracleTest {

    private static final JdbcTemplate JDBC = new JdbcTemplate(OracleServerStandIn.getDataSource("daohelper"));

    @BeforeAll
    static void createTables() {
        JDBC.execute("CREATE TABLE FLAGS (ID NUMBER, FLAG VARCHAR2(5))");
        JDBC.execute("CREATE TABLE TIMES (TS TIMESTAMP)");
        JDBC.execute("CREATE TABLE NUMS (ID NUMBER, D DOUBLE PRECISION, F REAL, I NUMBER(10))");
        // Row 1 holds a value in each numeric column and row 2 holds NULL in each, so
        // nullAwareReads can compare the plain and NaN-returning getters on both.
        JDBC.execute("INSERT INTO NUMS VALUES (1, 1.5, 2.5, 3), (2, NULL, NULL, NULL)");
        JDBC.execute("CREATE TABLE BATCH (ID NUMBER)");
    }

    @Test
    void setBooleanThenGetBoolean() {
        // These are fixed strings as they may appear in the column; the asserts below expect
        // 'yes', '1' and 'TRUE' to read as true, and 'no' and NULL to read as false.
        JDBC.update("INSERT INTO FLAGS VALUES (1, 'yes'), (2, '1'), (3, 'TRUE'), (4, 'no'), (5, NULL)");
        for (boolean flag : new boolean[] {true, false}) {
            JDBC.update("INSERT INTO FLAGS VALUES (:id, :flag)", ps -> {
                OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
                // Ids 6 and 7 follow the five fixed rows, so the query for ID > 5 sees only what
                // setBoolean wrote, in the order true, false.
                ops.setIntAtName("id", flag ? 6 : 7);
                DaoHelper.setBoolean(ops, "flag", flag);
            });
        }
        // setBoolean stores true as 'Y' and false as 'N', which getBoolean reads back as the last
        // two values, true and false.
        assertEquals(Arrays.asList("Y", "N"), JDBC.queryForList("SELECT FLAG FROM FLAGS WHERE ID > 5 ORDER BY ID",
                        String.class));
        assertEquals(Arrays.asList(true, true, true, false, false, true, false),
                        JDBC.query("SELECT FLAG FROM FLAGS ORDER BY ID", (rs, n) -> DaoHelper.getBoolean(rs, "FLAG")));
        // Reading by column index 1 must give the same seven values as reading by name.
        assertEquals(Arrays.asList(true, true, true, false, false, true, false),
                        JDBC.query("SELECT FLAG FROM FLAGS ORDER BY ID", (rs, n) -> DaoHelper.getBoolean(rs, 1)));
    }

    @Test
    void utcTimestampKeepsTheUtcWallClockWhateverTheZone() {
        // The default zone is JVM-wide, so it is saved here and put back in finally; otherwise
        // later tests would run in New York time.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            Instant instant = Instant.parse("2020-01-02T03:04:05Z");
            JDBC.update("INSERT INTO TIMES VALUES (:ts)", ps -> DaoHelper
                            .setUtcTimestamp(DaoHelper.convertToOraclePreparedStatement(ps), "ts", Timestamp.from(instant)));
            // The stored wall clock is the UTC one, 03:04:05, not the New York one five hours
            // earlier, so the setter doesn't apply the default zone.
            assertEquals("2020-01-02 03:04:05", JDBC.queryForObject("SELECT CAST(TS AS VARCHAR) FROM TIMES", String.class));
            JDBC.query("SELECT TS FROM TIMES", (rs, n) -> {
                assertEquals(instant, DaoHelper.getUtcTimestamp(rs, "TS").toInstant());
                assertEquals(instant, DaoHelper.getUtcTimestamp(rs, 1).toInstant());
                return null;
            });
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void nullAwareReads() {
        // Columns 1 and 2 are D and F, so the index reads check the same values as the name reads.
        List<Object[]> rows = JDBC.query("SELECT D, F, I FROM NUMS ORDER BY ID", (rs, n) -> new Object[] {
            DaoHelper.getDouble(rs, "D"), DaoHelper.getDoubleOrNaN(rs, "D"), DaoHelper.getDoubleOrNaN(rs, 1),
            DaoHelper.getFloatOrNaN(rs, "F"), DaoHelper.getFloatOrNaN(rs, 2), DaoHelper.getInteger(rs, "I")});
        assertEquals(Arrays.asList(1.5, 1.5, 1.5, 2.5f, 2.5f, 3), Arrays.asList(rows.get(0)));
        // On NULL the boxed getters give null, while the OrNaN getters give NaN of their type.
        assertEquals(Arrays.asList(null, Double.NaN, Double.NaN, Float.NaN, Float.NaN, null),
                        Arrays.asList(rows.get(1)));
    }

    @Test
    void convertAcceptsOracleObjectsOnlyAndThrowsOnPlainJdbc() throws Exception {
        try (Connection con = JDBC.getDataSource().getConnection();
                        PreparedStatement ps = con.prepareStatement("SELECT 1 FROM DUAL");
                        ResultSet rs = ps.executeQuery()) {
            // Objects from this data source are already Oracle types and come back as the same
            // instances.
            assertSame(con, DaoHelper.convertToOracleConnection(con));
            assertSame(ps, DaoHelper.convertToOraclePreparedStatement(ps));
            assertSame(rs, DaoHelper.convertToOracleResultSet(rs));
        }
        // Objects from a plain H2 connection aren't Oracle types, so every conversion must throw,
        // and so must converting null.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:plain");
                        PreparedStatement ps = con.prepareStatement("SELECT 1");
                        ResultSet rs = ps.executeQuery()) {
            assertThrows(RuntimeException.class, () -> DaoHelper.convertToOracleConnection(con));
            assertThrows(RuntimeException.class, () -> DaoHelper.convertToOraclePreparedStatement(ps));
            assertThrows(RuntimeException.class, () -> DaoHelper.convertToOracleResultSet(rs));
            assertThrows(RuntimeException.class, () -> DaoHelper.convertToOracleResultSet(null));
        }
    }

    @Test
    void batchUpdateCallbacksWriteAndCountAllEntries() {
        List<Integer> sends = new ArrayList<>();
        // Each callback class gets the same run, with the table and the list of sends reset first.
        for (PreparedStatementCallback<?> callback : batchCallbacks(70, sends)) {
            JDBC.update("DELETE FROM BATCH");
            sends.clear();
            // With 70 entries the loop sees two sends of 30; the remaining 10 go out afterwards,
            // yet the callback returns all 70 and the table holds 70 rows.
            assertEquals(70, JDBC.execute("INSERT INTO BATCH VALUES (:id)", callback));
            assertEquals(Arrays.asList(30, 30), sends);
            assertEquals(70, JDBC.queryForObject("SELECT COUNT(*) FROM BATCH", Integer.class));
        }
    }

    @Test
    void batchUpdateCallbacksWithoutEntriesLeaveTheStatementAlone() throws Exception {
        for (PreparedStatementCallback<?> callback : batchCallbacks(0, null)) {
            // Any use of a null statement would fail, so getting 0 back shows that a run with no
            // entries never touches the statement.
            assertEquals(0, callback.doInPreparedStatement(null));
        }
    }

    private static List<PreparedStatementCallback<?>> batchCallbacks(int entries, List<Integer> sends) {
        return Arrays.asList(new DaoHelper.BatchUpdateCallback() {
            @Override
            protected int computeDataEntriesCount() {
                return entries;
            }

            @Override
            protected int doInPreparedStatementImpl(OraclePreparedStatement ps) throws java.sql.SQLException {
                return insert(ps, entries, sends);
            }
        }, new PreparedStatementSetters.BatchUpdateCallback() {
            @Override
            protected int computeDataEntriesCount() {
                return entries;
            }

            @Override
            protected int doInPreparedStatementImpl(OraclePreparedStatement ps) throws java.sql.SQLException {
                return insert(ps, entries, sends);
            }
        });
    }

    /**
     * The test expects executeUpdate to return 0 while a row is only queued, and the number of
     * rows sent when a batch goes out; only those nonzero counts are recorded, and their sum is
     * returned.
     */
    private static int insert(OraclePreparedStatement ps, int entries, List<Integer> sends)
                    throws java.sql.SQLException {
        int rows = 0;
        for (int i = 0; i < entries; i++) {
            ps.setIntAtName("id", i);
            int sent = ps.executeUpdate();
            if (sent != 0) {
                sends.add(sent);
            }
            rows += sent;
        }
        return rows;
    }
}
