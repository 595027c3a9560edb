/*
 * Supplies the username, credentials, pool sizes, timeouts, reuse limits and driver properties
 * that DataSourceManager copies onto each new data source. A username with text is required, plus
 * either a non-empty password or a password file.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import java.util.Properties;

import org.springframework.core.io.Resource;

public interface DataSourceProperties {

    String getUsername();

    Resource getPathToPasswordFile();

    int getMinPoolSize();

    int getMaxPoolSize();

    int getInitialPoolSize();

    long getMaxConnectionReuseTime();

    int getMaxConnectionReuseCount();

    int getConnectionWaitTimeout();

    int getTimeToLiveConnectionTimeout();

    int getInactiveConnectionTimeout();

    int getMaxStatements();

    int getAbandonedConnectionTimeout();

    int getTimeoutCheckInterval();

    Properties getConnectionProperties();

    String getPassword();
}
