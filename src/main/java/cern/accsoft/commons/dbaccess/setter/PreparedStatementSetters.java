package cern.accsoft.commons.dbaccess.setter;

import cern.accsoft.commons.dbaccess.DaoHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * <p>
 * Utility class for all the {@link PreparedStatementSetter}s.
 * </p>
 *
 */
public abstract class PreparedStatementSetters {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreparedStatementSetters.class);

    /**
     * The private constructor together with the abstract modifier means this class is never
     * instantiated. It only groups the nested setters.
     */
    private PreparedStatementSetters() {
        super();
    }

    /**
     * {@link PreparedStatementSetter} implementation for strings using a single a
     * specific bind variable.
     *
     */
    public static class StringPrepareStatementSetter implements PreparedStatementSetter {

        /**
         * The bind variable name
         */
        private final String parameterName;

        /**
         * The mapped value
         */
        private final String value;

        /**
         * Creates this object.
         *
         * @param name  the name of the parameter
         * @param value the value
         */
        public StringPrepareStatementSetter(String name, String value) {
            this.parameterName = name;
            this.value = value;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.springframework.jdbc.core.PreparedStatementSetter#setValues(java
         * .sql.PreparedStatement)
         */
        @Override
        public void setValues(PreparedStatement ps) throws SQLException {
            // The value is bound by name. A null value is passed on to the driver unchanged.
            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            ops.setStringAtName(parameterName, value);
        }
    }

    /**
     * {@link PreparedStatementSetter} implementation for string arrays using a
     * {@link oracle.sql.ARRAY}.
     *
     */
    public static class StringArrayPrepareStatementSetter implements PreparedStatementSetter {

        /**
         * The Oracle array name
         */
        private final String parameterName;

        /**
         * The value set in the array
         */
        private final String[] values;

        /**
         * Creates this object.
         *
         * @param parameterName the Oracle array name
         * @param values        the array of values
         */
        public StringArrayPrepareStatementSetter(String parameterName, String[] values) {
            this.parameterName = parameterName;
            this.values = values;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.springframework.jdbc.core.PreparedStatementSetter#setValues(java
         * .sql.PreparedStatement)
         */
        @Override
        public void setValues(PreparedStatement ps) throws SQLException {
            OracleConnection oCon = DaoHelper.convertToOracleConnection(ps.getConnection());
            // The SQL type name is fixed here and is looked up through the connection on every
            // call. createDescriptor fails with SQLException if the type cannot be resolved.
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("TABLE_OF_VARCHAR", oCon);
            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            ops.setArrayAtName(parameterName, new ARRAY(arrayDesc, oCon, values));
        }
    }

    /**
     * {@link PreparedStatementSetter} implementation for long arrays using a
     * {@link oracle.sql.ARRAY}.
     *
     */
    public static class LongArrayPrepareStatementSetter implements PreparedStatementSetter {

        /**
         * The Oracle array name
         */
        private final String parameterName;

        /**
         * The value set in the array
         */
        private final long[] values;

        /**
         * Creates this object.
         *
         * @param parameterName the Oracle array name
         * @param values        the array of values
         */
        public LongArrayPrepareStatementSetter(String parameterName, long[] values) {
            this.parameterName = parameterName;
            this.values = values;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.springframework.jdbc.core.PreparedStatementSetter#setValues(java
         * .sql.PreparedStatement)
         */
        @Override
        public void setValues(PreparedStatement ps) throws SQLException {
            OracleConnection oCon = DaoHelper.convertToOracleConnection(ps.getConnection());
            // A long[] cannot hold nulls; use LongObjArrayPrepareStatementSetter when null entries
            // are needed.
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("TABLE_OF_NUMBER", oCon);
            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            ops.setArrayAtName(parameterName, new ARRAY(arrayDesc, oCon, values));
        }
    }

    /**
     * {@link PreparedStatementSetter} implementation for object long arrays using a
     * {@link oracle.sql.ARRAY}. A null long value will be translated into
     * a null numeric value. This type of setter should be used in queries that
     * contains the TABLE(:array-parameter) expressions and where null values are
     * possible to be part of the array and are expected to be part of the queries (such as
     * NULLIF expressions).
     *
     */
    public static class LongObjArrayPrepareStatementSetter implements PreparedStatementSetter {
        /**
         * The Oracle array name
         */
        protected final String parameterName;

        /**
         * The value set in the array
         */
        protected final Long[] values;

        /**
         * Creates this object.
         *
         * @param parameterName the Oracle array name
         * @param values        the array of values
         */
        public LongObjArrayPrepareStatementSetter(String parameterName, Long[] values) {
            this.parameterName = parameterName;
            this.values = values;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.springframework.jdbc.core.PreparedStatementSetter#setValues(java
         * .sql.PreparedStatement)
         */
        @Override
        public void setValues(PreparedStatement ps) throws SQLException {
            OracleConnection oCon = DaoHelper.convertToOracleConnection(ps.getConnection());
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("TABLE_OF_NUMBER", oCon);
            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            // Null entries in the Long[] become null numeric elements of the array.
            ops.setArrayAtName(parameterName, new ARRAY(arrayDesc, oCon, values));
        }

    }

    /**
     * A base implementation of a PreparedStatementCallback that uses batching with
     * OracleSpecific Statement.setExecuteBatch(int) and
     * OraclePreparedStatement.sendBatch().
     *
     */
    public static abstract class BatchUpdateCallback implements PreparedStatementCallback {

        /**
         * With this setting, executions are queued and sent every 30 calls. For example, 75
         * entries send 30 and 30 during doInPreparedStatementImpl, and sendBatch sends the last
         * 15.
         */
        private static final int BATCH_SIZE = 30;

        /*
         * (non-Javadoc)
         *
         * @see
         * org.springframework.jdbc.core.PreparedStatementCallback#doInPreparedStatement
         * (java.sql.PreparedStatement)
         */
        @Override
        public final Object doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {

            // The count is taken before anything is bound. Zero returns early without touching the
            // statement, so no Oracle cast happens in that case.
            int dataSize = computeDataEntriesCount();

            if (dataSize == 0) {
                // nothing to do
                return Integer.valueOf(0);
            }

            // Set the default execute batch number for the statement
            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            // This must be set before doInPreparedStatementImpl runs, or the executions are not
            // queued in groups of 30.
            ops.setExecuteBatch(BATCH_SIZE);

            // Execute all the prep statements
            int updateRowCount = doInPreparedStatementImpl(ops);

            // Send the rest of the batch, just to have the number of rows
            // effectively updated
            int batchRowCount = ops.sendBatch();
            // A mismatch is only logged, never thrown. An update matching 0 rows or several rows
            // for one entry makes the two counts differ.
            if (dataSize != updateRowCount + batchRowCount && LOGGER.isWarnEnabled()) {
                LOGGER.warn("Computed data_entries_size [" + dataSize + "] is different from updated_row_count ["
                        + (updateRowCount + batchRowCount) + "]");
            }

            // The result is the rows reported by the executions plus those reported for the final
            // batch, not dataSize.
            return Integer.valueOf(updateRowCount + batchRowCount);
        }

        /**
         * Computes the number of data entries set in the batch update operation.
         *
         * @return the number of data entries set in the batch update operation
         */
        protected abstract int computeDataEntriesCount();

        /**
         * Redefine this method to create the prep statements and execute them.
         *
         * @param ps the prepared statement to use
         * @return the number of rows affected
         * @throws SQLException if a SQLException occurs
         */
        protected abstract int doInPreparedStatementImpl(OraclePreparedStatement ps) throws SQLException,
                DataAccessException;

    }
}
