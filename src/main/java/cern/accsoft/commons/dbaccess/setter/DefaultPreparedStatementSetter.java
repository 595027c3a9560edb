package cern.accsoft.commons.dbaccess.setter;

import cern.accsoft.commons.dbaccess.DaoHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * Default {@link #setValues(PreparedStatement) prepared statement setter}
 * implementation.
 *
 */
public class DefaultPreparedStatementSetter implements PreparedStatementSetter {
    /**
     * Keys are bind variable names, used by the setXxxAtName calls.
     */
    private final Map<String, Object> params;

    private String stringsArrayTypeName = "TABLE_OF_VARCHAR";

    private String numbersArrayTypeName = "TABLE_OF_NUMBER";

    /**
     * Wraps an empty map.
     *
     * @see #DefaultPreparedStatementSetter(Map)
     */
    public DefaultPreparedStatementSetter() {
        this(new HashMap<>());
    }

    /**
     * Wraps a new map with a single init entry.
     *
     * @param name  the parameter name
     * @param value the parameter value
     * @see #DefaultPreparedStatementSetter(Map)
     */
    public DefaultPreparedStatementSetter(String name, Object value) {
        // One entry is added right away, so a small initial capacity is enough.
        this(new HashMap<>(5));
        put(name, value);
    }

    /**
     * Wraps the provided map.
     *
     * @param params the map to wrap
     */
    @SuppressWarnings("unchecked")
    public DefaultPreparedStatementSetter(Map<String, ? extends Object> params) {
        // The map is stored by reference. put and remove write through to the caller's map, and
        // the unchecked cast lets put store any Object in it.
        this.params = (Map<String, Object>) params;
    }

    /**
     * Wrapper for {@link Map#put(Object, Object)}
     *
     * @param name  the parameter name
     * @param value the parameter value
     * @see Map#put(Object, Object)
     */
    public void put(String name, Object value) {
        params.put(name, value);
    }

    /**
     * Wrapper for {@link Map#remove(Object)}; removes the current value
     *
     * @param name the parameter name
     * @return the previous value associated with <tt>name</tt>, or
     *         <tt>null</tt> if there was no mapping for <tt>name</tt>.
     *         (A <tt>null</tt> return can also indicate that the map
     *         previously associated <tt>null</tt> with <tt>name</tt>.)
     */
    public Object remove(String name) {
        return params.remove(name);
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
        // Both casts require the statement and its connection to be Oracle driver objects;
        // otherwise a ClassCastException is thrown.
        OracleConnection oCon = (OracleConnection) ps.getConnection();
        OraclePreparedStatement ops = (OraclePreparedStatement) ps;

        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object value = e.getValue();
            // The order of the instanceof tests matters. The Date branch also catches its
            // subclasses such as java.sql.Timestamp and java.sql.Date, which are converted through
            // getTime.
            if (value instanceof String) {
                ops.setStringAtName(e.getKey(), (String) value);
            } else if (value instanceof String[]) {
                // String[] is bound with the strings type name, while long[] and Long[] both use
                // the numbers type name.
                ops.setArrayAtName(e.getKey(), oCon.createOracleArray(stringsArrayTypeName, e.getValue()));
            } else if (value instanceof long[]) {
                ops.setArrayAtName(e.getKey(), oCon.createOracleArray(numbersArrayTypeName, e.getValue()));
            } else if (value instanceof Long[]) {
                ops.setArrayAtName(e.getKey(), oCon.createOracleArray(numbersArrayTypeName, e.getValue()));
            }
            // if it is a simple java Date instance, or it derives from
            else if (value instanceof Date) {
                DaoHelper.setUtcTimestamp(ops, e.getKey(), new Timestamp(((Date) value).getTime()));
            } else if (value instanceof LocalDateTime) {
                // Timestamp.valueOf reads the LocalDateTime as a wall-clock time in the JVM
                // default time zone.
                DaoHelper.setUtcTimestamp(ops, e.getKey(), Timestamp.valueOf((LocalDateTime) value));
            } else if (value instanceof Instant) {
                DaoHelper.setUtcTimestamp(ops, e.getKey(), Timestamp.from((Instant) value));
            } else if (value instanceof Long) {
                ops.setLongAtName(e.getKey(), (Long) value);
            } else if (value instanceof Double) {
                ops.setDoubleAtName(e.getKey(), (Double) value);
            } else if (value instanceof Byte) {
                ops.setByteAtName(e.getKey(), (Byte) value);
            } else if (value instanceof Short) {
                ops.setShortAtName(e.getKey(), (Short) value);
            } else if (value instanceof Integer) {
                ops.setIntAtName(e.getKey(), (Integer) value);
            } else if (value instanceof Float) {
                ops.setFloatAtName(e.getKey(), (Float) value);
            } else {
                throw new IllegalArgumentException("Unsupported value type for entry: " + e.getKey() + "->"
                        + e.getValue());
            }
        }
    }

    /**
     * Sets the table of strings type name.
     *
     * @param stringsArrayTypeName the type name
     */
    public void setStringsArrayTypeName(String stringsArrayTypeName) {
        // The type names are read only inside setValues, so a change made before execution takes
        // effect.
        this.stringsArrayTypeName = stringsArrayTypeName;
    }

    /**
     * Sets the table of longs type name.
     *
     * @param numbersArrayTypeName the type name
     */
    public void setNumbersArrayTypeName(String numbersArrayTypeName) {
        this.numbersArrayTypeName = numbersArrayTypeName;
    }
}
