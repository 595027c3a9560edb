/*
 * Gives empty defaults for every listener callback, so subclasses override only the hooks they
 * need.
 */
package cern.accsoft.commons.dbaccess.jdbc.interceptor;

import java.lang.reflect.Method;

/**
 * Convenient basic implementation of {@link StatementInvocationListener} with noop methods.
 *
 */
public abstract class AbstractStatementInvocationListener implements StatementInvocationListener {

	@Override
	public void beforeInvoke(Method method, Object[] args, String sql) {
	}

	@Override
	public void afterInvoke(Object ret, Method method, Object[] args, String sql) {
	}

	@Override
	public boolean retryOnException(Throwable t) {
		// Returning false means this listener never triggers a retry by itself.
		return false;
	}
}
