package cern.accsoft.commons.dbaccess.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.ucp.ConnectionAffinityCallback;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

/**
 * In general, this is a {@link DataSource} wrapper responsible to hold a connection pool, instantiate Proxy instances
 * and delegate calls to {@link PoolDataSource}.<br>
 * <br>
 * Each <code>UCPDelegatingDataSource</code> instance is internally backed by a {@link PoolDataSource} created by
 * {@link PoolDataSourceFactory#getPoolDataSource()}. The pool configuration setters are package-private and forward
 * to the corresponding {@link PoolDataSource} setters.<br>
 * <br>
 * When JDBC interceptors are registered, returned connections are wrapped in a Proxy dispatching to them.<br>
 * <br>
 * Note that there is no atomic/business logic whatsoever in this class. It is basically a "meta" proxy.
 *
 */
public class UCPDelegatingDataSource implements DataSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(UCPDelegatingDataSource.class);

	/*
	 * Interceptors are associated to a ThreadLocal. Being inheritable, threads created from the current thread start
	 * with the same interceptors.
	 */
	private final ThreadLocal<Set<JdbcInterceptor>> requestInterceptors = new InheritableThreadLocal<Set<JdbcInterceptor>>() {
		// Each thread gets its own empty set on first get(). A child thread starts with a copy of
		// the parent's set, so adds, removes and clears made later by either thread stay its own.
		protected Set<JdbcInterceptor> initialValue() {
			return new HashSet<JdbcInterceptor>();
		};

		protected Set<JdbcInterceptor> childValue(Set<JdbcInterceptor> parentValue) {
			return new HashSet<JdbcInterceptor>(parentValue);
		}
	};

	/**
	 * Global interceptors. Not thread safe.
	 */
	private final Set<JdbcInterceptor> globalInterceptors = new HashSet<JdbcInterceptor>();

	/**
	 * The delegate to which all JDBC {@link DataSource} and {@link PoolDataSource} calls are forwarded.
	 */
	private final PoolDataSource delegate = PoolDataSourceFactory.getPoolDataSource();

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.delegate.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.delegate.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.delegate.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return this.delegate.getLoginTimeout();
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return this.delegate.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return this.delegate.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return this.delegate.isWrapperFor(iface);
	}

	/**
	 * Connections are wrapped only while at least one global or request interceptor is registered
	 * when the call is made.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		Connection connection = this.delegate.getConnection();
		// With both sets empty, the pooled connection is returned as is, with no proxy in the way.
		if (this.globalInterceptors.isEmpty() && this.requestInterceptors.get().isEmpty()) {
			return connection;
		} else {
			// The proxy implements only OracleConnection, so callers can cast it to that interface
			// but not to the pool's own connection class. The handler receives the ThreadLocal
			// itself, not this thread's current set.
			return (Connection) Proxy.newProxyInstance(
					getClass().getClassLoader(),
					new Class[] { OracleConnection.class },
					new ConnectionProxyHandler(connection, this.requestInterceptors, this.globalInterceptors)
				);
		}
	}

	/**
	 * Credentials come only from the pool configuration; this overload always throws, whatever the
	 * arguments.
	 */
	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		throw new RuntimeException("Operation not supported");
	}

	/**
	 * Goes straight to the pool. Connections obtained here are never wrapped, so no interceptor
	 * sees them.
	 */
	public Connection getConnection(Properties props) throws SQLException {
		return this.delegate.getConnection(props);
	}

	public void registerConnectionLabelingCallback(ConnectionLabelingCallback callback) throws SQLException {
		this.delegate.registerConnectionLabelingCallback(callback);
	}

	public void registerConnectionAffinityCallback(ConnectionAffinityCallback callback) throws SQLException {
		this.delegate.registerConnectionAffinityCallback(callback);
	}

	public void removeConnectionAffinityCallback() throws SQLException {
		this.delegate.removeConnectionAffinityCallback();
	}

	/**
	 * One-shot: once a non-empty list has been added, any later call throws. An empty first list
	 * leaves the set empty, so a later call still succeeds. getConnection reads the set without
	 * taking this lock.
	 */
	public synchronized void setInterceptors(List<JdbcInterceptor> interceptors) {
		if (!this.globalInterceptors.isEmpty()) {
			LOGGER.warn("Global interceptors already set");
			throw new RuntimeException("Global interceptors already set");
		}
		this.globalInterceptors.addAll(interceptors);
	}

	/**
	 * Applies to the calling thread and to threads it starts afterwards. A pooled thread keeps its
	 * set between tasks until removeRequestInterceptor or clearRequestInterceptors is called.
	 */
	public void addRequestInterceptor(JdbcInterceptor interceptor) {
		this.requestInterceptors.get().add(interceptor);
	}

	public void removeRequestInterceptor(JdbcInterceptor interceptor) {
		this.requestInterceptors.get().remove(interceptor);
	}

	public void clearRequestInterceptors() {
		this.requestInterceptors.get().clear();
	}

	/**
	 * @param factoryClass
	 * @throws SQLException
	 * @see PoolDataSource#setConnectionFactoryClassName(String)
	 */
	void setConnectionFactoryClassName(String factoryClass) throws SQLException {
		this.delegate.setConnectionFactoryClassName(factoryClass);
	}

	/**
	 * @param url
	 * @throws SQLException
	 * @see PoolDataSource#setURL(String)
	 */
	void setUrl(String url) throws SQLException {
		this.delegate.setURL(url);
	}

	/**
	 * @param user
	 * @throws SQLException
	 * @see PoolDataSource#setUser(String)
	 */
	void setUser(String user) throws SQLException {
		this.delegate.setUser(user);
	}

	/**
	 * @param password
	 * @throws SQLException
	 * @see PoolDataSource#setPassword(String)
	 */
	void setPassword(String password) throws SQLException {
		// A null password fails with NullPointerException in the Base64 check.
		this.delegate.setPassword(convertPasswordIfNeeded(password));
	}

	/**
	 * @param passwordResource not null or else throws IllegalArgumentException
	 * @throws SQLException
	 */
	void setPasswordResource(Resource passwordResource) throws SQLException {
		if (passwordResource == null) {
			throw new IllegalArgumentException("Password resource must be provided");
		}
		// The resource content goes through the same Base64 check as setPassword.
		String password = getPasswordFrom(passwordResource);
		this.delegate.setPassword(password);
	}

	/**
	 * @param poolName
	 * @throws SQLException
	 * @see PoolDataSource#setConnectionPoolName(String)
	 */
	void setPoolName(String poolName) throws SQLException {
		this.delegate.setConnectionPoolName(poolName);
	}

	/**
	 * @param poolSize
	 * @throws SQLException
	 * @see PoolDataSource#setMinPoolSize(int)
	 */
	void setMinPoolSize(int poolSize) throws SQLException {
		this.delegate.setMinPoolSize(poolSize);
	}

	/**
	 * @param maxPoolSize
	 * @throws SQLException
	 * @see PoolDataSource#setMaxPoolSize(int)
	 */
	void setMaxPoolSize(int maxPoolSize) throws SQLException {
		this.delegate.setMaxPoolSize(maxPoolSize);
	}

	/**
	 * @param initialPoolSize
	 * @throws SQLException
	 * @see PoolDataSource#setInitialPoolSize(int)
	 */
	void setInitialPoolSize(int initialPoolSize) throws SQLException {
		this.delegate.setInitialPoolSize(initialPoolSize);
	}

	/**
	 * @param maxConnectionReuseTime
	 * @throws SQLException
	 * @see PoolDataSource#setMaxConnectionReuseTime(long)
	 */
	void setMaxConnectionReuseTime(long maxConnectionReuseTime) throws SQLException {
		this.delegate.setMaxConnectionReuseTime(maxConnectionReuseTime);
	}

	/**
	 * @param maxConnectionReuseCount
	 * @throws SQLException
	 * @see PoolDataSource#setMaxConnectionReuseCount(int)
	 */
	void setMaxConnectionReuseCount(int maxConnectionReuseCount) throws SQLException {
		this.delegate.setMaxConnectionReuseCount(maxConnectionReuseCount);
	}

	/**
	 * @param connectionWaitTimeout
	 * @throws SQLException
	 * @see PoolDataSource#setConnectionWaitTimeout(int)
	 */
	void setConnectionWaitTimeout(int connectionWaitTimeout) throws SQLException {
		this.delegate.setConnectionWaitTimeout(connectionWaitTimeout);
	}

	/**
	 * @param timeToLiveConnectionTimeout
	 * @throws SQLException
	 * @see PoolDataSource#setTimeToLiveConnectionTimeout(int)
	 */
	void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) throws SQLException {
		this.delegate.setTimeToLiveConnectionTimeout(timeToLiveConnectionTimeout);
	}

	/**
	 * @param inactiveConnectionTimeout
	 * @throws SQLException
	 * @see PoolDataSource#setInactiveConnectionTimeout(int)
	 */
	void setInactiveConnectionTimeout(int inactiveConnectionTimeout) throws SQLException {
		this.delegate.setInactiveConnectionTimeout(inactiveConnectionTimeout);
	}

	/**
	 * @param flag
	 * @throws SQLException
	 * @see PoolDataSource#setValidateConnectionOnBorrow(boolean)
	 */
	void setValidateConnectionOnBorrow(boolean flag) throws SQLException {
		this.delegate.setValidateConnectionOnBorrow(flag);
	}

	/**
	 * @param enable
	 * @throws SQLException
	 * @see PoolDataSource#setFastConnectionFailoverEnabled(boolean)
	 */
	void setFastConnectionFailoverEnabled(boolean enable) throws SQLException {
		this.delegate.setFastConnectionFailoverEnabled(enable);
	}

	/**
	 * @param onsConfiguration
	 * @throws SQLException
	 * @see PoolDataSource#setONSConfiguration(String)
	 */
	void setONSConfiguration(String onsConfiguration) throws SQLException {
		this.delegate.setONSConfiguration(onsConfiguration);
	}

	/**
	 * @param maxStatements
	 * @throws SQLException
	 * @see PoolDataSource#setMaxStatements(int)
	 */
	void setMaxStatements(int maxStatements) throws SQLException {
		this.delegate.setMaxStatements(maxStatements);
	}

	/**
	 * @param timeout
	 * @throws SQLException
	 * @see PoolDataSource#setAbandonedConnectionTimeout(int)
	 */
	void setAbandonedConnectionTimeout(int timeout) throws SQLException {
		this.delegate.setAbandonedConnectionTimeout(timeout);
	}

	/**
	 * @param connectionProperties
	 * @throws SQLException
	 * @see PoolDataSource#setConnectionProperties(Properties)
	 */
	void setConnectionProperties(Properties connectionProperties) throws SQLException {
		this.delegate.setConnectionProperties(connectionProperties);
	}

	/**
	 * @param interval
	 * @throws SQLException
	 * @see PoolDataSource#setTimeoutCheckInterval(int)
	 */
	void setTimeoutCheckInterval(int interval) throws SQLException {
		this.delegate.setTimeoutCheckInterval(interval);
	}

	private String getPasswordFrom(Resource location) {
		String password = readPasswordFrom(location);
		return convertPasswordIfNeeded(password);
	}

	private String convertPasswordIfNeeded(String password) {
		// Any value made only of Base64 alphabet characters is decoded, including a plain password
		// that happens to fit that alphabet. Both the encoding and the decoding use the platform
		// default charset.
		if (Base64.isArrayByteBase64(password.getBytes())) {
			return new String(Base64.decodeBase64(password.getBytes()));
		}
		return password;
	}

	private String readPasswordFrom(Resource location) {
		StringBuffer fileData = new StringBuffer();
		// Reads lines until the first empty or blank one, or the end of the stream, and joins them
		// with no separator. Lines "ab", "cd", "", "ef" give "abcd". An empty resource gives an
		// empty password.
		try (InputStreamReader is = new InputStreamReader(location.getInputStream())) {
			try (BufferedReader reader = new BufferedReader(is)) {
				String line = reader.readLine();
				while (StringUtils.hasText(line)) {
					fileData.append(line);
					line = reader.readLine();
				}
			}
		} catch (IOException e) {
			// An IOException surfaces as an unchecked RuntimeException that keeps the same message
			// and cause.
			throw new RuntimeException(e.getMessage(), e);
		}
		return fileData.toString();
	}
}
