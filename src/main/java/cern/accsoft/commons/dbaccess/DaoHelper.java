package cern.accsoft.commons.dbaccess;

import cern.accsoft.commons.util.ArrayUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException;
import org.springframework.jdbc.core.PreparedStatementCallback;

/**
 * <p>
 * Helper class that can be used by daos in their implementation.
 * </p>
 *
 *
 */
public class DaoHelper {

    /** The logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(DaoHelper.class);

    /** The default time zone */
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");
    /** Date formatter, one per thread since SimpleDateFormat is not thread-safe **/
    private static final ThreadLocal<DateFormat> DATE_FORMAT = ThreadLocal
                    .withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS") {
        // Anonymous subclass so the zone can be set in an instance initializer within the one
        // expression that makes each thread's formatter.
        private static final long serialVersionUID = 5956372484296476326L;
        {
            // Formats in UTC whatever the JVM default zone is, so strings line up with timestamps
            // read and written through the UTC calendar below.
            this.setTimeZone(TIME_ZONE);
        }
    });

    /** The zone id for the output date times */
    public static final ZoneId ZONE_ID = ZoneOffset.UTC;

    /** Max allowed size for SQL parameter collections **/
    public static final int SQL_IN_CLAUSE_MAX_COUNT = 1000;

    /** The set of values that would be considered as true in the database. */
    private static final Set<String> BOOLEAN_TRUE_VALUES = new HashSet<String>(Arrays.asList("Y", "YES", "1", "TRUE"));

    /** The thread-local utc calendar. */
    private static final ThreadLocal<Calendar> THREAD_LOCAL_UTC_CALENDAR = new ThreadLocal<Calendar>() {

        // One Calendar per thread, because Calendar is mutable and is handed to the driver on
        // every UTC timestamp read and write.
        @Override
        public Calendar initialValue() {
            return Calendar.getInstance(TIME_ZONE);
        };
    };

    /**
     * Check the updatedRowCount and compares it to the expectedRowCount. If they are not equal throws a
     * JdbcUpdateAffectedIncorrectNumberOfRowsException.
     *
     * @param action
     *            the action name
     * @param expectedRowCount
     *            represents how many rows should be deleted
     * @param actualRowCount
     *            represents how many rows were actually deleted
     */
    public static final void assertModifiedRowCount(String action, int expectedRowCount, int actualRowCount) {

        // Any difference fails, including more rows than expected, not only fewer.
        if (expectedRowCount != actualRowCount) {
            throw new JdbcUpdateAffectedIncorrectNumberOfRowsException(action, expectedRowCount, actualRowCount);
        }
    }

    /**
     * <p>
     * Generates the columns names string for the corresponding prefixed given columnNames String[]. NOTE: a blank space
     * is added after the column list in order to be easier to be used in queries.
     * </p>
     * <p>
     * For example if + columnNames: <br>
     * {"col1", "col2", "col3"} + prefix: 'prep' <br>
     * the output will be: <br>
     * prep.col1 as prep_col1, prep.col2 as prep_col2, prep.col3 as prep_col3 <<- note the extra space added at the end.
     * <br>
     * </p>
     *
     *
     * @param columnNames
     * @param prefix
     */
    public static final String generateColumnNames(String[] columnNames, String prefix) {
        // An empty array yields just " ". Example: {"a","b"} with prefix "p" gives "p.a as p_a,
        // p.b as p_b ".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < columnNames.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            // The underscore alias keeps columns of different prefixed tables distinct in one
            // result set.
            sb.append(prefix).append(".").append(columnNames[i]).append(" as ").append(prefix).append("_")
                    .append(columnNames[i]);
        }
        sb.append(" ");
        return sb.toString();
    }

    /**
     * <p>
     * Method that converts every '*' wildcard into '%'. For example the string "abc*123" will be transformed into
     * "abc%123".
     * </p>
     * <p>
     * Null and empty inputStrings will return '%'.
     * </p>
     *
     *
     * @param inputString
     * @return
     */
    public static String applyWildcardsToSearchString(String inputString) {
        String outputString = null;
        // "%" matches every value in a LIKE, so a missing filter selects everything.
        if (inputString == null || inputString.length() == 0) {
            outputString = "%";
        } else {
            // Only '*' is translated; '%' and '_' already in the input pass through and still act
            // as LIKE wildcards.
            outputString = inputString.replace('*', '%');
        }
        return outputString;
    }

    public static final OraclePreparedStatement convertToOraclePreparedStatement(PreparedStatement ps) {
        // A null statement fails instanceof and lands in the error branch with "[null]" in the
        // message. Only a direct instance passes; wrappers are not unwrapped.
        if (ps instanceof OraclePreparedStatement) {
            return (OraclePreparedStatement) ps;
        } else {
            String psName = ps != null ? ps.getClass().getName() : null;
            throw new RuntimeException("The specified prepared statement [" + psName
                            + "] cannot be converted into OraclePreparedStatement!");
        }
    }

    public static final OracleConnection convertToOracleConnection(Connection con) {
        // Same rule as for statements: null or any non-Oracle wrapper throws.
        if (con instanceof OracleConnection) {
            return (OracleConnection) con;
        } else {
            String conName = con != null ? con.getClass().getName() : null;
            throw new RuntimeException("The specified connection [" + conName + "] cannot be converted into OracleConnection!");
        }
    }

    public static OracleResultSet convertToOracleResultSet(ResultSet rs) {
        // Same rule as for statements: null or any non-Oracle wrapper throws.
        if (rs instanceof OracleResultSet) {
            return (OracleResultSet) rs;
        } else {
            String rsName = rs != null ? rs.getClass().getName() : null;
            throw new RuntimeException("The specified result set [" + rsName + "] cannot be converted into OracleResultSet!");
        }
    }

    /**
     * <p>
     * Retrieve the double value from the resultSet based on column name, checks if the value is NULL then returns null
     * else returns the value as double
     *
     * @param rs
     *            The result set to extract data from
     * @param columnName
     *            name of column that we want to extract
     * @return double value extracted or null if the column is null in db
     * @throws SQLException
     *             if getDouble or wasNull throw exception
     */
    public static Double getDouble(ResultSet rs, String columnName) throws SQLException {
        // Important : first read the value and only then check if its null. DO NOT inverse the code block
        double value = rs.getDouble(columnName);
        // getDouble yields 0.0 for SQL NULL, so wasNull is the only way to tell a stored 0 from
        // NULL.
        if (rs.wasNull()) {
            return null;
        }
        return value;
    }

    /**
     * <p>
     * Retrieve the double value from the resultSet based on column name, checks if the value is NULL then returns
     * {@code Double.NaN} else returns the value.
     *
     * @param rs
     *            The result set to extract data from
     * @param columnName
     *            name of column that we want to extract
     * @return double value extracted or Double.NaN if the column is null in db
     * @throws SQLException
     *             if getDouble or wasNull throw exception
     */
    public static double getDoubleOrNaN(ResultSet rs, String columnName) throws SQLException {
        // Important : first read the value and only then check if its null. DO NOT inverse the code block
        double value = rs.getDouble(columnName);
        // NaN stands for SQL NULL here, keeping a primitive return with no boxing.
        if (rs.wasNull()) {
            return Double.NaN;
        }
        return value;
    }

    /**
     * <p>
     * Retrieve the double value from the resultSet based on column index, checks if the value is NULL then returns
     * {@code Double.NaN} else returns the value.
     *
     * @param rs
     *            The result set to extract data from
     * @param columnIndex
     *            index of column that we want to extract
     * @return double value extracted or Double.NaN if the column is null in db
     * @throws SQLException
     *             if getDouble or wasNull throw exception
     */
    public static double getDoubleOrNaN(ResultSet rs, int columnIndex) throws SQLException {
        // Important : first read the value and only then check if its null. DO NOT inverse the code block
        double value = rs.getDouble(columnIndex);
        // NaN stands for SQL NULL here, keeping a primitive return with no boxing.
        if (rs.wasNull()) {
            return Double.NaN;
        }
        return value;
    }

    /**
     * <p>
     * Retrieve the float value from the resultSet based on column name, checks if the value is NULL then returns
     * {@code Float.NaN} else returns the value.
     *
     * @param rs
     *            The result set to extract data from
     * @param columnName
     *            name of column that we want to extract
     * @return float value extracted or Float.NaN if the column is null in db
     * @throws SQLException
     *             if getFloat or wasNull throw exception
     */
    public static float getFloatOrNaN(ResultSet rs, String columnName) throws SQLException {
        // Important : first read the value and only then check if its null. DO NOT inverse the code block
        float value = rs.getFloat(columnName);
        // NaN stands for SQL NULL here, keeping a primitive return with no boxing.
        if (rs.wasNull()) {
            return Float.NaN;
        }
        return value;

    }

    /**
     * <p>
     * Retrieve the float value from the resultSet based on column index, checks if the value is NULL then returns
     * {@code Float.NaN} else returns the value.
     *
     * @param rs
     *            The result set to extract data from
     * @param columnIndex
     *            index of column that we want to extract
     * @return float value extracted or Float.NaN if the column is null in db
     * @throws SQLException
     *             if getFloat or wasNull throw exception
     */
    public static float getFloatOrNaN(ResultSet rs, int columnIndex) throws SQLException {
        // Important : first read the value and only then check if its null. DO NOT inverse the code block
        float value = rs.getFloat(columnIndex);
        // NaN stands for SQL NULL here, keeping a primitive return with no boxing.
        if (rs.wasNull()) {
            return Float.NaN;
        }
        return value;
    }

    /**
     * <p>
     * Retrieve the int value from the resultSet based on column name, checks if the value is NULL then returns null else
     * returns the value as Integer
     *
     * @param rs
     *            The result set to extract data from
     * @param columnName
     *            name of column that we want to extract
     * @return Integer value extracted or null if the column is null in db
     * @throws SQLException
     *             if getInt or wasNull throw exception
     */
    public static Integer getInteger(ResultSet rs, String columnName) throws SQLException {

        // wasNull reports on the most recent read, so getInt must come first; getInt yields 0 for
        // SQL NULL.
        int value = rs.getInt(columnName);
        if (rs.wasNull()) {
            return null;
        }
        return value;
    }

    /**
     * Extracts a boolean value from a result set. The value is stored as a string; "Y", "YES", "1" and "TRUE"
     * (case-insensitive) are true, anything else including null is false.
     *
     * @param rs
     *            the result set
     * @param columnName
     *            the name of the column
     * @return extracted boolean value
     * @throws SQLException
     */
    public static boolean getBoolean(ResultSet rs, String columnName) throws SQLException {
        boolean retVal = false;

        String boolAsString = rs.getString(columnName);
        if (boolAsString != null) {
            // Upper-casing makes "yes" or "true" match. Padded values such as " Y" do not match
            // and read as false.
            retVal = BOOLEAN_TRUE_VALUES.contains(boolAsString.toUpperCase());
        }

        return retVal;
    }

    /**
     * Sets a boolean via an oracle statement.
     *
     * @param ops
     *            the oracle statement.
     * @param columnName
     *            the column name
     * @param bool
     *            the new boolean value.
     * @throws SQLException
     *             the SQLException
     */
    public static void setBoolean(OraclePreparedStatement ops, String columnName, boolean bool) throws SQLException {
        // Writes only "Y" or "N", both of which getBoolean reads back correctly.
        ops.setStringAtName(columnName, bool ? "Y" : "N");
    }

    /**
     * Extracts a boolean value from a result set. The value is stored as a string; "Y", "YES", "1" and "TRUE"
     * (case-insensitive) are true, anything else including null is false.
     *
     * @param rs
     *            the result set
     * @param columnIndex
     *            the index of the column
     * @return extracted boolean value
     * @throws SQLException
     */
    public static boolean getBoolean(ResultSet rs, int columnIndex) throws SQLException {
        boolean retVal = false;

        String boolAsString = rs.getString(columnIndex);
        if (boolAsString != null) {
            retVal = BOOLEAN_TRUE_VALUES.contains(boolAsString.toUpperCase());
        }

        return retVal;
    }

    /**
     * Extract the timestamp field according to the utc time zone.
     *
     *
     * @param rs
     *            the database result set
     * @param columnName
     *            the column name
     * @return the timestamp object
     * @throws SQLException
     *             thrown in case of sql related exception
     */
    public static Timestamp getUtcTimestamp(ResultSet rs, String columnName) throws SQLException {
        // Uses this thread's own UTC calendar, so concurrent reads never share one Calendar.
        return getTimestamp(rs, columnName, THREAD_LOCAL_UTC_CALENDAR.get());
    }

    /**
     * Extract the timestamp field according to the given calendar time zone.
     *
     *
     * @param rs
     *            the database result set
     * @param columnName
     *            the column name
     * @param calendar
     *            the calendar used to reference the time zone
     * @return the timestamp object
     */
    public static Timestamp getTimestamp(ResultSet rs, String columnName, Calendar calendar) throws SQLException {
        return rs.getTimestamp(columnName, calendar);
    }

    /**
     * Extract the timestamp field according to the utc time zone.
     *
     *
     * @param rs
     *            the database result set
     * @param columnIndex
     *            the column index
     * @return the timestamp object
     * @throws SQLException
     *             thrown in case of sql related exception
     */
    public static Timestamp getUtcTimestamp(ResultSet rs, int columnIndex) throws SQLException {
        // Uses this thread's own UTC calendar, so concurrent reads never share one Calendar.
        return rs.getTimestamp(columnIndex, THREAD_LOCAL_UTC_CALENDAR.get());
    }

    /**
     * Sets the timestamp field on the given oracle prepared statement according to the utc time zone.
     *
     * @param ops
     *            the oracle prepared statement
     * @param columnName
     *            the column name
     * @param timestamp
     *            the timestamp to set.
     * @throws SQLException
     *             thrown in case of sql related exception
     */
    public static void setUtcTimestamp(OraclePreparedStatement ops, String columnName, Timestamp timestamp)
                    throws SQLException {
        // The value is bound as UTC wall-clock time, matching what getUtcTimestamp reads back.
        ops.setTimestampAtName(columnName, timestamp, THREAD_LOCAL_UTC_CALENDAR.get());
    }

    /**
     * Return a string representation of the given timestamp
     *
     *
     * @param timestamp
     *            the timestamp to convert
     * @return the string representation
     */
    public static String utcTimestampToString(Timestamp timestamp) {
        return DATE_FORMAT.get().format(timestamp);
    }

    /** Utility power table **/
    private static final double powerTable[][] = {
                    // exp add, up multiplier, down multiplier
                    {128.0, 1e256, 1e-256}, {64.0, 1e128, 1e-128}, {32.0, 1e64, 1e-64}, {16.0, 1e32, 1e-32},
                    {8.0, 1e16, 1e-16}, {4.0, 1e8, 1e-8}, {2.0, 1e4, 1e-4}, {1.0, 1e2, 1e-2},};

    /**
     * Checks if the provided value is in oracle number range
     *
     * @param d
     *            the value to check
     * @return {@code true} if the value is in range and {@code false} if not
     */
    public static boolean isValueInOracleNumberRange(double d) {
        // exp ends as the base-100 exponent of d, i.e. |d| = m * 100^exp with 1 <= m < 100.
        int exp = 0;
        double value = Math.abs(d);
        if (value > 0.0 && value < 1.0) {
            // Greedy descent through 100^128 down to 100^1. Example: 0.00005 takes the 1e-4 row
            // (exp -2, value 0.5), then the fix-up below (exp -3, value 50).
            for (int i = 0; i < powerTable.length; i++) {
                if (powerTable[i][2] >= value) {
                    exp -= (int) powerTable[i][0];
                    value *= powerTable[i][1];
                }
            }
            // The loop leaves value in (0.01, 1]; one more factor of 100 brings it into [1, 100).
            if (value < 1.0) {
                exp -= 1;
                value *= 100.0;
            }
        } else {
            // Example: 12345 takes only the 1e4 row, giving exp 2 and value 1.2345. Infinity takes
            // every row, giving exp 255. Zero takes no row, giving exp 0.
            for (int i = 0; i < powerTable.length; i++) {
                if (powerTable[i][1] <= value) {
                    exp += (int) powerTable[i][0];
                    value *= powerTable[i][2];
                }
            }
        }

        // exp 62 allows magnitudes below 1e126; exp -65 allows magnitudes down to 1e-130. Example:
        // 1e126 gives exp 63 and fails.
        if (exp > 62 || exp < -65) {
            return false;
        }

        return true;
    }

    public static String inClause(final String paramName, final String[] values, final Map<String, Object> params) {
        // A single value is bound as a scalar with "=". The returned fragment starts with the
        // operator, so callers append it straight after the column name.
        if (values.length == 1) {
            params.put(paramName, values[0]);
            return "=:" + paramName + " ";
        }
        // Two or more values, and also an empty array, bind the whole array as one collection
        // parameter; TABLE_OF_VARCHAR must exist as a database collection type.
        params.put(paramName, values);
        return " in (SELECT * FROM TABLE(CAST(:" + paramName + " AS TABLE_OF_VARCHAR))) ";
    }
    
    public static String inClauseForStrings(final String paramName, final Collection<String> values, final Map<String, Object> params) {
        return inClause(paramName, ArrayUtils.toStringArray(values), params);
    }
    
    /**
     * Same shape as the String version, but uses the TABLE_OF_NUMBER collection type; a single
     * long is boxed into the map.
     */
    public static String inClause(final String paramName, final long[] values, final Map<String, Object> params) {
        if (values.length == 1) {
            params.put(paramName, values[0]);
            return "=:" + paramName + " ";
        }
        params.put(paramName, values);
        return " in (SELECT * FROM TABLE(CAST(:" + paramName + " AS TABLE_OF_NUMBER))) ";
    }

    public static String inClauseForLongs(final String paramName, final Collection<Long> values, final Map<String, Object> params) {
        return inClause(paramName, ArrayUtils.toLongArray(values), params);
    }

    /**
     * Batch update call back
     */
    public abstract static class BatchUpdateCallback implements PreparedStatementCallback<Integer> {

        /** Default batch size */
        private static final int BATCH_SIZE = 30;

        /**
         * Computes the data entries count of the current batch.
         *
         * @return computed data entries count
         */
        protected abstract int computeDataEntriesCount();

        /**
         * <p>
         * Performs the updates on the given oracle prepared statement, which is already set up for batch execution.
         * </p>
         *
         * @param ps
         * @return the number of rows updated so far
         * @throws SQLException
         * @throws DataAccessException
         */
        protected abstract int doInPreparedStatementImpl(OraclePreparedStatement ps) throws SQLException, DataAccessException;

        @Override
        public final Integer doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {
            // With no entries the statement is never touched, so no Oracle cast happens and 0 is
            // returned.
            int dataEntriesSize = computeDataEntriesCount();
            if (dataEntriesSize == 0) {
                return new Integer(0);
            }

            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            // With Oracle update batching the driver sends automatically every 30 executions. The
            // implementation counts rows from those sends, and sendBatch flushes the rest.
            // Example: 70 entries gives two automatic sends of 30, then sendBatch sends 10.
            ops.setExecuteBatch(BATCH_SIZE);

            int updatedRowCount = doInPreparedStatementImpl(ops);
            int batchRowCount = ops.sendBatch();

            // A mismatch is only logged; the actual count is still returned and nothing is rolled
            // back here.
            if (dataEntriesSize != updatedRowCount + batchRowCount) {
                LOGGER.info("Computed data_entries_size [{}] is different from updated_row_count [{}]", dataEntriesSize,
                                updatedRowCount + batchRowCount);
            }
            return updatedRowCount + batchRowCount;
        }
    }

}
