/*
 * Checks statement setters and collection parameters against the "setters" database of
 * OracleServerStandIn, whose statements turn each :name into ? and bind every place of a name.
 * DefaultPreparedStatementSetter is given named values, either as one name and value or as a map
 * that DaoHelper.inClause fills while it builds IN-clause text. A value of an unsupported type is
 * expected to fail with the parameter's name. TableOfStringSqlTypeValue and
 * TableOfLongSqlTypeValue bind an array or a collection to a positional ? cast to TABLE_OF_VARCHAR
 * or TABLE_OF_NUMBER, which the database serves as array types.
 */
package cern.accsoft.commons.dbaccess.setter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oraclestandin.OracleServerStandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cern.accsoft.commons.dbaccess.DaoHelper;

/**
 * Tests of the statement setters and collection parameters through the Oracle stand-in.
 */
class StatementSettersTest {

    private static final JdbcTemplate JDBC = new JdbcTemplate(OracleServerStandIn.getDataSource("setters"));

    @BeforeAll
    static void createTables() {
        JDBC.execute("CREATE TABLE ITEMS (ID NUMBER, NAME VARCHAR2(20))");
        // Three rows, IDs 1 to 3 with names a to c, shared by the tests that read ITEMS.
        JDBC.execute("INSERT INTO ITEMS VALUES (1, 'a'), (2, 'b'), (3, 'c')");
    }

    @Test
    void defaultSetterBindsEveryValueType() {
        // VALS is made inside this test, as only this test uses the table.
        JDBC.execute("CREATE TABLE VALS (S VARCHAR2(20), L NUMBER(19), I NUMBER(10), SH NUMBER(5), B NUMBER(3),"
                        + " D DOUBLE PRECISION, F REAL, DT TIMESTAMP, LDT TIMESTAMP, INS TIMESTAMP)");
        LocalDateTime localDateTime = LocalDateTime.of(2020, 1, 2, 3, 4, 5);
        Instant instant = Instant.parse("2021-06-07T08:09:10Z");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("s", "text");
        // 1L << 40 is 1099511627776, out of int range, so the long must keep all its bits; 300 is
        // out of byte range for the short, and -5 checks a negative byte.
        params.put("l", 1L << 40);
        params.put("i", 7);
        params.put("sh", (short) 300);
        params.put("b", (byte) -5);
        params.put("d", 1.25);
        params.put("f", 2.5f);
        // 86_400_000 ms is one day after the epoch, 1970-01-02T00:00 UTC.
        params.put("dt", new Date(86_400_000L));
        params.put("ldt", localDateTime);
        params.put("ins", instant);
        JDBC.update("INSERT INTO VALS VALUES (:s, :l, :i, :sh, :b, :d, :f, :dt, :ldt, :ins)",
                        new DefaultPreparedStatementSetter(params));

        JDBC.queryForObject("SELECT * FROM VALS", (rs, n) -> {
            assertEquals(Arrays.asList("text", 1L << 40, 7, (short) 300, (byte) -5, 1.25, 2.5f),
                            Arrays.asList(rs.getString("S"), rs.getLong("L"), rs.getInt("I"), rs.getShort("SH"),
                                            rs.getByte("B"), rs.getDouble("D"), rs.getFloat("F")));
            // The same millisecond count is expected back through DaoHelper.getUtcTimestamp, so
            // the date must be written and read in UTC with no zone shift.
            assertEquals(86_400_000L, DaoHelper.getUtcTimestamp(rs, "DT").getTime());
            // LocalDateTime and Instant are checked the same way, each through its own conversion
            // of the timestamp read back.
            assertEquals(localDateTime, DaoHelper.getUtcTimestamp(rs, "LDT").toLocalDateTime());
            assertEquals(instant, DaoHelper.getUtcTimestamp(rs, "INS").toInstant());
            return null;
        });
    }

    @Test
    void defaultSetterBindsArraysInInClauses() {
        Map<String, Object> params = new HashMap<>();
        // The pieces are joined with no spaces, so the SQL parses only if each inClause fragment
        // brings its own spacing. Both calls put their values into params, which the setter then
        // binds. Names a and c match IDs 1 and 3, and IDs 1 to 3 keep both rows, giving [1, 3].
        String sql = "SELECT ID FROM ITEMS WHERE NAME" + DaoHelper.inClause("names", new String[] {"a", "c"}, params)
                        + "AND ID" + DaoHelper.inClause("ids", new long[] {1, 2, 3}, params) + "ORDER BY ID";
        assertEquals(Arrays.asList(1L, 3L), JDBC.query(sql, new DefaultPreparedStatementSetter(params),
                        (rs, n) -> rs.getLong(1)));

        DefaultPreparedStatementSetter setter = new DefaultPreparedStatementSetter("ids", new Long[] {2L, 3L});
        // The map passed to inClause here is discarded, so the zeros are never bound: only the
        // clause text is used, and the setter's :ids values 2 and 3 select b and c.
        assertEquals(Arrays.asList("b", "c"), JDBC.query("SELECT NAME FROM ITEMS WHERE ID"
                        + DaoHelper.inClause("ids", new long[] {0, 0}, new HashMap<>()) + "ORDER BY ID", setter,
                        (rs, n) -> rs.getString(1)));
    }

    @Test
    void defaultSetterRejectsAnUnsupportedValue() {
        // A Boolean has no binding in the default setter. The IllegalArgumentException passes
        // through JdbcTemplate, which translates only SQLException, and its message must name the
        // parameter.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> JDBC.query(
                        "SELECT ID FROM ITEMS WHERE NAME = :flag", new DefaultPreparedStatementSetter("flag", true),
                        (rs, n) -> null));
        assertTrue(e.getMessage().contains("flag"));
    }

    @Test
    void stringSetterBindsByName() {
        assertEquals(Arrays.asList(2L), JDBC.query("SELECT ID FROM ITEMS WHERE NAME = :name",
                        new PreparedStatementSetters.StringPrepareStatementSetter("name", "b"), (rs, n) -> rs.getLong(1)));
    }

    @Test
    void tableOfSqlTypeValuesBindCollections() {
        // TABLE(...) is rewritten to UNNEST(...), and the cast names one of the array types the
        // database defines, so the single ? takes a whole array.
        String byNames = "SELECT ID FROM ITEMS WHERE NAME IN (SELECT * FROM TABLE(CAST(? AS TABLE_OF_VARCHAR))) ORDER BY ID";
        String byIds = "SELECT ID FROM ITEMS WHERE ID IN (SELECT * FROM TABLE(CAST(? AS TABLE_OF_NUMBER))) ORDER BY ID";
        // Each type is given once an array and once a List, covering both constructors: a and b
        // give IDs 1 and 2, and c gives 3.
        assertEquals(Arrays.asList(1L, 2L), JDBC.queryForList(byNames, Long.class,
                        new TableOfStringSqlTypeValue(new String[] {"a", "b"})));
        assertEquals(Arrays.asList(3L), JDBC.queryForList(byNames, Long.class,
                        new TableOfStringSqlTypeValue(Arrays.asList("c"))));
        assertEquals(Arrays.asList(1L, 3L), JDBC.queryForList(byIds, Long.class,
                        new TableOfLongSqlTypeValue(new long[] {1, 3})));
        assertEquals(Arrays.asList(2L), JDBC.queryForList(byIds, Long.class,
                        new TableOfLongSqlTypeValue(Arrays.asList(2L))));
    }
}
