/*
 * Mutable holder of DataSourceProperties values with preset pool sizes, timeouts and three driver
 * properties. Only a username and either a password or a password file must be set before use with
 * DataSourceManager.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import java.util.Properties;

import org.springframework.core.io.Resource;

/**
 * Simple holder for datasource properties
 */
public class DefaultDataSourceProperties implements DataSourceProperties {
    
	/**
	 * Null until set; DataSourceManager rejects a request unless the username has text.
	 */
	private String username;
	/**
	 * Used only when the password is null or empty.
	 */
	private Resource pathToPasswordFile;
	/**
	 * By default the pool starts with one connection and is capped at ten.
	 */
	private int minPoolSize = 1;
    private int maxPoolSize = 10;
    private int initialPoolSize = 1;
    /**
     * This is the only long-valued setting. None of these values is range-checked here; they are
     * passed to the data source unchanged.
     */
    private long maxConnectionReuseTime = 300;
    private int maxConnectionReuseCount  = 100 ;
    private int connectionWaitTimeout = 60;
    private int timeToLiveConnectionTimeout = 1200;
    private int inactiveConnectionTimeout = 60;
    private int maxStatements = 15;
    /**
     * Defaults to 0, unlike the other timeouts.
     */
    private int abandonedConnectionTimeout = 0;
    private int timeoutCheckInterval = 30;
    /**
     * The getter returns this live object, so callers can add or change entries in place.
     */
    private Properties connectionProperties = new Properties();
    /**
     * Null by default.
     */
    private String password;

    /**
     * Seeds three driver properties on the object that getConnectionProperties hands out.
     */
    public DefaultDataSourceProperties() {
        connectionProperties.put("defaultRowPrefetch", "120");
        connectionProperties.put("readTimeout", "600000");
        connectionProperties.put("autoCommit", "false");
    }

    public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Resource getPathToPasswordFile() {
		return pathToPasswordFile;
	}

	public void setPathToPasswordFile(Resource pathToPasswordFile) {
		this.pathToPasswordFile = pathToPasswordFile;
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public int getInitialPoolSize() {
		return initialPoolSize;
	}

	public void setInitialPoolSize(int initialPoolSize) {
		this.initialPoolSize = initialPoolSize;
	}

	public long getMaxConnectionReuseTime() {
		return maxConnectionReuseTime;
	}

	public void setMaxConnectionReuseTime(long maxConnectionReuseTime) {
		this.maxConnectionReuseTime = maxConnectionReuseTime;
	}

	public int getMaxConnectionReuseCount() {
		return maxConnectionReuseCount;
	}

	public void setMaxConnectionReuseCount(int maxConnectionReuseCount) {
		this.maxConnectionReuseCount = maxConnectionReuseCount;
	}

	public int getConnectionWaitTimeout() {
		return connectionWaitTimeout;
	}

	public void setConnectionWaitTimeout(int connectionWaitTimeout) {
		this.connectionWaitTimeout = connectionWaitTimeout;
	}

	public int getTimeToLiveConnectionTimeout() {
		return timeToLiveConnectionTimeout;
	}

	public void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) {
		this.timeToLiveConnectionTimeout = timeToLiveConnectionTimeout;
	}

	public int getInactiveConnectionTimeout() {
		return inactiveConnectionTimeout;
	}

	public void setInactiveConnectionTimeout(int inactiveConnectionTimeout) {
		this.inactiveConnectionTimeout = inactiveConnectionTimeout;
	}

	public int getMaxStatements() {
		return maxStatements;
	}

	public void setMaxStatements(int maxStatements) {
		this.maxStatements = maxStatements;
	}

	public int getAbandonedConnectionTimeout() {
		return abandonedConnectionTimeout;
	}

	public void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) {
		this.abandonedConnectionTimeout = abandonedConnectionTimeout;
	}

	public int getTimeoutCheckInterval() {
		return timeoutCheckInterval;
	}

	public void setTimeoutCheckInterval(int timeoutCheckInterval) {
		this.timeoutCheckInterval = timeoutCheckInterval;
	}

	public Properties getConnectionProperties() {
		return connectionProperties;
	}

	/**
	 * Replaces the whole object rather than merging, so the three constructor entries are lost
	 * unless the new object repeats them.
	 */
	public void setConnectionProperties(Properties connectionProperties) {
		this.connectionProperties = connectionProperties;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * When non-empty, this takes precedence over pathToPasswordFile in DataSourceManager.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

}
