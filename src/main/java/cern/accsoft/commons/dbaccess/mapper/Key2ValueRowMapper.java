package cern.accsoft.commons.dbaccess.mapper;

import cern.accsoft.commons.dbaccess.DaoHelper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.IncorrectResultSetColumnCountException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

/**
 * <p>
 * A {@link RowMapper} that is based on an internal {@link #getResultsMap()
 * map} to store and create a [key, value] entries based on a row from a JDBC
 * {@link ResultSet}.
 * </p>
 *
 */
public class Key2ValueRowMapper<K, V> implements RowMapper<K> {

    /**
     * The results map
     */
    protected final Map<K, V> map;

    /**
     * The desired column class for mapping the key value at the JDBC result set
     * (if explicitly needed)
     */
    protected final Class<K> keyType;

    /**
     * The desired column class for mapping the value at the JDBC result set
     * (if explicitly needed)
     */
    protected final Class<V> valueType;

    /**
     * The index of the column in the result set from which to take the key.
     *
     * @see #getKeyColumnIndex()
     * @see #setKeyColumnIndex(int)
     */
    protected int keyColumnIndex = 1;

    /**
     * The index of the column in the result set from which to take the value.
     *
     * @see #getValueColumnIndex()
     * @see #setValueColumnIndex(int)
     */
    protected int valueColumnIndex = 2;

    /**
     * Creates a key to value row mapper with an internal map of results.
     *
     * @see #Key2ValueRowMapper(Class, Class, Map)
     */
    public Key2ValueRowMapper() {
        // With all arguments null, both types are unset and a new HashMap holds the results.
        this(null, null, null);
    }

    /**
     * Creates a key to value row mapper with an internal map of results.
     *
     * @param keyType   the type of the key (may be null -> in this case,
     *                  getColumnValue is always called with requiredType set to null)
     * @param valueType the type of the value (may be null)
     * @see #Key2ValueRowMapper(Class, Class, Map)
     */
    public Key2ValueRowMapper(Class<K> keyType, Class<V> valueType) {
        this(keyType, valueType, null);
    }

    /**
     * Creates a key to value row mapper with a preexisting results map (if first
     * is set to null, the {@link HashMap} will be used internally).
     *
     * @param keyType    the type of the key (may be null -> in this case,
     *                   getColumnValue is always called with requiredType set to null)
     * @param valueType  the type of the value (may be null)
     * @param resultsMap the map of the results. If the provided result is null, then
     *                   a new {@link HashMap} will be created.
     */
    public Key2ValueRowMapper(Class<K> keyType, Class<V> valueType, Map<K, V> resultsMap) {
        this.keyType = keyType;
        this.valueType = valueType;
        // A supplied map is stored by reference and filled by mapRow, so the caller sees every
        // entry added to it.
        if (resultsMap == null) {
            resultsMap = new HashMap<>();
        }
        this.map = resultsMap;
    }

    /**
     * Returns the map where all the entries where inserted as a result of
     * {@link #mapRow(ResultSet, int)} invocations.
     *
     * @return the map holding the results
     */
    public Map<K, V> getResultsMap() {
        return this.map;
    }

    /**
     * Constructs a read only view of the internal {@link #getResultsMap()} based on
     * {@link Collections#unmodifiableMap(Map)}.
     *
     * @return the unmodifiable view of the internal {@link #getResultsMap()}.
     * @see #getResultsMap()
     * @see Collections#unmodifiableMap(Map)
     */
    public Map<K, V> getImmutableResultsMap() {
        return Collections.unmodifiableMap(map);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet,
     * int)
     */
    @Override
    public K mapRow(ResultSet rs, int rowNum) throws SQLException {
        // At least two columns are required whatever the configured indexes are. The check runs
        // before any value is read.
        ResultSetMetaData rsmd = rs.getMetaData();
        if (rsmd.getColumnCount() < 2) {
            throw new IncorrectResultSetColumnCountException(2, rsmd.getColumnCount());
        }
        // The key is mapped first because mapValue receives it. Subclasses use it to find the
        // entry already stored for that key.
        K key = mapKey(rs);
        V value = mapValue(rs, key);
        // The first value for a key wins. Later rows with the same key still go through mapValue,
        // but their result is not stored, e.g. rows (A,1),(A,2) give {A=1}.
        if (!map.containsKey(key)) {
            // only if the key doesn't exist
            map.put(key, value);
        }
        // Returning the key means a query that collects the mapRow results gets one key per row,
        // with duplicates included. The values are read from the results map.
        return key;
    }

    /**
     * Extracts the key value from the database result set. If {@link #keyType} was
     * not set, then JdbcUtils.getResultSetValue will be called with requiredType
     * set to null, which means that the result will be automatically translated
     * based on it's SQL type name and its content.
     *
     * @param rs the result set
     * @return the converted key object
     * @throws SQLException in case the value could not be extracted
     * @see JdbcUtils#getResultSetValue(ResultSet, int, Class)
     */
    @SuppressWarnings("unchecked")
    protected K mapKey(ResultSet rs) throws SQLException {
        return (K) getColumnValue(rs, keyColumnIndex, keyType);
    }

    /**
     * Extracts the value from the database result set corresponding to mapped key.
     * If {@link #valueType} was not set, then
     * JdbcUtils.getResultSetValue will be called with requiredType set to null,
     * which means that the result will be automatically translated based on it's
     * SQL type name and its content.
     *
     * @param rs  the result set
     * @param key the mapped key
     * @return the converted value object
     * @throws SQLException in case the value could not be extracted
     * @see JdbcUtils#getResultSetValue(ResultSet, int, Class)
     */
    @SuppressWarnings("unchecked")
    protected V mapValue(ResultSet rs, K key) throws SQLException {
        return (V) getColumnValue(rs, valueColumnIndex, valueType);
    }

    /**
     * Convenience method to create a boolean value or a default {@link JdbcUtils#getResultSetValue(ResultSet, int, Class)}
     * object using the DaoHelper boolean handling.
     *
     * @param rs           the result set
     * @param index        the column index
     * @param requiredType the required type of the result (must be boolean.class or Boolean.class
     *                     to have the result converted to Boolean)
     * @return the value (boolean or defaultly converted)
     * @throws SQLException in case the value could not be extracted
     */
    protected Object getColumnValue(ResultSet rs, int index, Class<?> requiredType) throws SQLException {
        // Both the primitive and the wrapper boolean go through DaoHelper. Any other type,
        // including null, goes to JdbcUtils.
        if (boolean.class.equals(requiredType) || Boolean.class.equals(requiredType)) {
            return DaoHelper.getBoolean(rs, index);
        } else {
            return JdbcUtils.getResultSetValue(rs, index, requiredType);
        }
    }

    public int getKeyColumnIndex() {
        return this.keyColumnIndex;
    }

    /**
     * Sets the column index for the key.
     *
     * @param keyColumnIndex the index (must be greater than 0)
     * @see #getKeyColumnIndex()
     */
    public void setKeyColumnIndex(int keyColumnIndex) {
        // JDBC column indexes start at 1.
        Assert.isTrue(keyColumnIndex > 0, "Column index must be greater than 0");
        this.keyColumnIndex = keyColumnIndex;
    }

    public int getValueColumnIndex() {
        return this.valueColumnIndex;
    }

    public void setValueColumnIndex(int valueColumnIndex) {
        this.valueColumnIndex = valueColumnIndex;
    }

}
