package cern.accsoft.commons.dbaccess.setter;

import cern.accsoft.commons.util.ArrayUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;

import org.springframework.jdbc.core.support.AbstractSqlTypeValue;

/**
 * <p>
 * Implements {@link AbstractSqlTypeValue} for string arrays SQL type
 * TABLE_OF_VARCHAR type.
 * </p>
 * 
 */
public class TableOfStringSqlTypeValue extends AbstractSqlTypeValue {

    /** the array value */
    private final String[] array;

    /**
     * Create this SQL type value based on the array value.
     * 
     * @param array
     *            the array value
     */
    public TableOfStringSqlTypeValue(String[] array) {
        // The array is stored by reference, so changes made before createTypeValue is called are
        // what gets sent.
        this.array = array;
    }

    /**
     * Collection version of {@link #TableOfStringSqlTypeValue(String[])}.
     * 
     * @param collection
     *            the array value, but in collection form
     */
    public TableOfStringSqlTypeValue(Collection<String> collection) {
        // The collection is converted once, here; later changes to it are not seen.
        this(ArrayUtils.toStringArray(collection));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.springframework.jdbc.core.support.AbstractSqlTypeValue#createTypeValue
     * (java.sql.Connection, int, java.lang.String)
     */
    @Override
    protected Object createTypeValue(Connection conn, int sqlType, String typeName) throws SQLException {
        // The unwrapped connection must be an Oracle driver connection, or the cast throws
        // ClassCastException.
        OracleConnection oracleConnection = (OracleConnection) conn.unwrap(Connection.class);
        // The sqlType and typeName arguments are ignored; the SQL type name is always
        // TABLE_OF_VARCHAR.
        return oracleConnection.createOracleArray("TABLE_OF_VARCHAR", array);
    }

}
