/*
 * Describes a database by name, ONS node string and replay support.
 */
package cern.accsoft.commons.dbaccess.jdbc;

public interface DataSourceIdentifierSpec {

    String name();

    String getOnsService();

    boolean supportReplay();
}
