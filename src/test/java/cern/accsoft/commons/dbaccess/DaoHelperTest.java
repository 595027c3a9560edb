/*
 * Checks the DaoHelper helpers that need no connection: building SQL text, binding parameters into
 * a map, validating counts and numbers, and formatting timestamps. The two timestamp tests use
 * JVM-wide state, the default zone and a thread pool, and restore the zone or shut the pool down
 * afterwards.
 */
package cern.accsoft.commons.dbaccess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException;

/**
 * Tests of the {@link DaoHelper} jobs that need no database.
 */
class DaoHelperTest {

    @Test
    void inClauseBindsOneValueAsScalarAndSeveralAsCollection() {
        Map<String, Object> params = new HashMap<>();
        // One value is bound as a scalar under the parameter name and compared with =, with a
        // trailing space left for the SQL that follows.
        assertEquals("=:name ", DaoHelper.inClause("name", new String[] {"a"}, params));
        assertEquals("a", params.get("name"));
        assertEquals("=:id ", DaoHelper.inClause("id", new long[] {7}, params));
        assertEquals(7L, params.get("id"));

        String[] names = {"a", "b"};
        // Several strings become a table-collection subquery cast to TABLE_OF_VARCHAR, and the
        // same array instance is put into the map.
        assertEquals(" in (SELECT * FROM TABLE(CAST(:name AS TABLE_OF_VARCHAR))) ",
                        DaoHelper.inClause("name", names, params));
        assertEquals(names, params.get("name"));
        // Several longs are cast to TABLE_OF_NUMBER and stay a primitive long array.
        assertEquals(" in (SELECT * FROM TABLE(CAST(:id AS TABLE_OF_NUMBER))) ",
                        DaoHelper.inClause("id", new long[] {1, 2}, params));
        assertArrayEquals(new long[] {1, 2}, (long[]) params.get("id"));
    }

    @Test
    void inClauseForCollectionsKeepsIterationOrder() {
        Map<String, Object> params = new HashMap<>();
        assertEquals(" in (SELECT * FROM TABLE(CAST(:name AS TABLE_OF_VARCHAR))) ",
                        DaoHelper.inClauseForStrings("name", new LinkedHashSet<>(Arrays.asList("z", "a")), params));
        assertArrayEquals(new String[] {"z", "a"}, (String[]) params.get("name"));
        assertEquals(" in (SELECT * FROM TABLE(CAST(:id AS TABLE_OF_NUMBER))) ",
                        DaoHelper.inClauseForLongs("id", Arrays.asList(9L, 3L), params));
        assertArrayEquals(new long[] {9, 3}, (long[]) params.get("id"));
        // A one-element collection falls back to the scalar form, as the one-element array does.
        assertEquals("=:id ", DaoHelper.inClauseForLongs("id", Arrays.asList(5L), params));
        assertEquals(5L, params.get("id"));
    }

    @Test
    void queryTextHelpers() {
        // Each column takes the prefix as its table alias and as the start of its column alias,
        // joined by an underscore.
        assertEquals("p.a as p_a, p.b as p_b ", DaoHelper.generateColumnNames(new String[] {"a", "b"}, "p"));
        // Each * becomes the SQL wildcard %, and null or empty input becomes a lone % that matches
        // everything.
        assertEquals("ab%1%", DaoHelper.applyWildcardsToSearchString("ab*1*"));
        assertEquals("%", DaoHelper.applyWildcardsToSearchString(null));
        assertEquals("%", DaoHelper.applyWildcardsToSearchString(""));
    }

    @Test
    void assertModifiedRowCountThrowsOnAnyDifference() {
        DaoHelper.assertModifiedRowCount("update", 2, 2);
        // A count that is either lower or higher than expected throws.
        assertThrows(JdbcUpdateAffectedIncorrectNumberOfRowsException.class,
                        () -> DaoHelper.assertModifiedRowCount("update", 2, 1));
        assertThrows(JdbcUpdateAffectedIncorrectNumberOfRowsException.class,
                        () -> DaoHelper.assertModifiedRowCount("update", 2, 3));
    }

    @Test
    void oracleNumberRangeEdges() {
        // Magnitudes from 1e-130 up to 9.99e125 pass, and so does zero; 1e126 is too large and
        // 9e-131 too small.
        assertTrue(DaoHelper.isValueInOracleNumberRange(9.99e125));
        assertTrue(DaoHelper.isValueInOracleNumberRange(-9.99e125));
        assertTrue(DaoHelper.isValueInOracleNumberRange(1e-130));
        assertTrue(DaoHelper.isValueInOracleNumberRange(0.0));
        assertFalse(DaoHelper.isValueInOracleNumberRange(1e126));
        assertFalse(DaoHelper.isValueInOracleNumberRange(9e-131));
    }

    @Test
    void utcTimestampToStringFormatsInUtcWhateverTheZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            Timestamp timestamp = Timestamp.from(Instant.parse("2020-01-02T03:04:05.678Z"));
            assertEquals("2020-01-02 03.04.05.678", DaoHelper.utcTimestampToString(timestamp));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void utcTimestampToStringFromSeveralThreadsAtOnce() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            List<Future<Boolean>> results = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                // t times 400 billion ms puts the four dates years apart, and + t makes the
                // millisecond field differ too, e.g. 1_200_000_000_003 for t = 3.
                Timestamp timestamp = new Timestamp(t * 400_000_000_000L + t);
                // The expected string is computed on this thread first; each worker then checks
                // 20000 results for its own timestamp, so any formatter state shared between
                // threads shows up as a mismatch.
                String expected = DaoHelper.utcTimestampToString(timestamp);
                results.add(threads.submit(() -> IntStream.range(0, 20000)
                                .allMatch(i -> expected.equals(DaoHelper.utcTimestampToString(timestamp)))));
            }
            for (Future<Boolean> result : results) {
                assertTrue(result.get());
            }
        } finally {
            threads.shutdown();
        }
    }
}
