package cern.accsoft.commons.dbaccess.jdbc.interceptor;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link JdbcInterceptor} setting a query timeout on created {@link Statement} instances.
 * <br>
 * <br>Relies on method {@link Statement#setQueryTimeout(int)}; nothing is set when the timeout is not positive.
 *
 */
public class QueryTimeoutInterceptor extends AbstractCreateStatementAwareInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryTimeoutInterceptor.class);

	/** Duration, in seconds, during which query must complete execution */
	private int timeout;

	@Override
	protected Statement decorateStatement(Object proxy, Method method, Object[] args, Statement statement, String sql) {
		try {
			// A zero or negative timeout leaves the driver's setting untouched. JDBC itself treats
			// zero as no limit.
			if (timeout > 0) {
				LOGGER.info("Setting timout {} for statement", timeout);
				statement.setQueryTimeout(timeout);
			}
		} catch (SQLException e) {
			// The failure is only logged. The statement is still returned, so creation never fails
			// because of the timeout.
			LOGGER.warn("Cannot set timeout on statement", e);
		}
		return statement;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
