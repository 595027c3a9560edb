/*
 * Checks row mappers that turn a two-column result into a map, against a named in-memory database
 * from OracleServerStandIn. Key2ValueRowMapper is expected to return the key of each row as the
 * query result, while its results map keeps the value of the first row seen for each key.
 * AbstractKey2CollectionRowMapper gathers the values of a key into a collection that the subclass
 * makes. Column indexes are 1-based and can be moved with the setters before the query runs.
 */
package cern.accsoft.commons.dbaccess.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oraclestandin.OracleServerStandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.IncorrectResultSetColumnCountException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tests of the row mappers into maps through the Oracle stand-in.
 */
class RowMappersTest {

    /**
     * getDataSource keeps one database per name, with DB_CLOSE_DELAY=-1, so the table made once in
     * createTable is seen by every test here.
     */
    private static final JdbcTemplate JDBC = new JdbcTemplate(OracleServerStandIn.getDataSource("mappers"));

    @BeforeAll
    static void createTable() {
        JDBC.execute("CREATE TABLE PROPS (ID NUMBER, K VARCHAR2(5), V VARCHAR2(5), FLAG VARCHAR2(5))");
        // Key a appears twice to test duplicate keys, and row 3 has a NULL value to test how a key
        // with no value is kept.
        JDBC.execute("INSERT INTO PROPS VALUES (1, 'a', 'x', 'Y'), (2, 'a', 'y', 'N'), (3, 'b', NULL, 'yes'),"
                        + " (4, 'c', 'z', 'no')");
    }

    @Test
    void key2ValueKeepsTheFirstValueOfAKey() {
        Key2ValueRowMapper<String, String> mapper = new Key2ValueRowMapper<>(String.class, String.class);
        // The query result lists the key of each of the four rows, duplicates included, while the
        // map holds x for a, from row 1, not y from row 2.
        assertEquals(Arrays.asList("a", "a", "b", "c"), JDBC.query("SELECT K, V FROM PROPS ORDER BY ID", mapper));
        assertEquals(Set.of("a", "b", "c"), mapper.getResultsMap().keySet());
        assertEquals("x", mapper.getResultsMap().get("a"));
        assertEquals("z", mapper.getResultsMap().get("c"));

        Key2ValueRowMapper<String, Boolean> flags = new Key2ValueRowMapper<>(String.class, Boolean.class);
        flags.setValueColumnIndex(3);
        JDBC.query("SELECT K, V, FLAG FROM PROPS ORDER BY ID", flags);
        // FLAG is read through column 3: a gets true from its first row 'Y', b reads 'yes' as true
        // and c reads 'no' as false.
        assertEquals(Map.of("a", true, "b", true, "c", false), flags.getResultsMap());
    }

    @Test
    void fewerThanTwoColumnsThrow() {
        assertThrows(IncorrectResultSetColumnCountException.class,
                        () -> JDBC.query("SELECT K FROM PROPS", new Key2ValueRowMapper<String, String>()));
    }

    @Test
    void key2CollectionGathersRowsUnderTheirKey() {
        ListRowMapper mapper = new ListRowMapper();
        JDBC.query("SELECT K, V FROM PROPS ORDER BY ID", mapper);
        // Row 3's NULL gives b an empty list rather than a list holding null, and a's values stay
        // in row order.
        assertEquals(Map.of("a", List.of("x", "y"), "b", List.of(), "c", List.of("z")), mapper.getResultsMap());

        Map<String, List<String>> immutable = mapper.getImmutableResultsMap();
        // Both the map and its lists are read-only in the immutable view.
        assertThrows(UnsupportedOperationException.class, () -> immutable.get("a").add("w"));
        assertThrows(UnsupportedOperationException.class, () -> immutable.put("d", new ArrayList<>()));
    }

    @Test
    void key2CollectionHonoursTheColumnIndexes() {
        ListRowMapper mapper = new ListRowMapper();
        // With the key at column 2 and the value at column 3, ID in column 1 is ignored.
        mapper.setKeyColumnIndex(2);
        mapper.setValueColumnIndex(3);
        JDBC.query("SELECT ID, K, FLAG FROM PROPS ORDER BY ID", mapper);
        assertEquals(Map.of("a", List.of("Y", "N"), "b", List.of("yes"), "c", List.of("no")), mapper.getResultsMap());
    }

    private static class ListRowMapper extends AbstractKey2CollectionRowMapper<String, String, List<String>> {

        ListRowMapper() {
            super(String.class, String.class);
        }

        @Override
        protected List<String> createCollection(String key, String value) {
            return new ArrayList<>();
        }
    }
}
