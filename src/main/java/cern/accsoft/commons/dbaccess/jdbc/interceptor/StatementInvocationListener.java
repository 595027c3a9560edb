package cern.accsoft.commons.dbaccess.jdbc.interceptor;

import java.lang.reflect.Method;

/**
 * Typically used by {@link StatementProxificationInterceptor} to dispatch its intercepted
 * {@link StatementProxy#invoke(Object, Method, Object[])} to registered <br>
 * <br>{@link StatementInvocationListener}s<br>
 * <br>
 * <br>
 * As many concrete implementations can be registered.
 *
 */
public interface StatementInvocationListener {

	/**
	 * @param method not null
	 * @param args may be null
	 * @param sql SQL statement the method is invoked for, null if the statement was created without one
	 */
	void beforeInvoke(Method method, Object[] args, String sql);

	/**
	 * @param ret as a value, the result of statement method call
	 * @param method not null
	 * @param args may be null
	 * @param sql SQL statement the method is invoked for, null if the statement was created without one
	 */
	void afterInvoke(Object ret, Method method, Object[] args, String sql);

	/**
	 * @param t not null
	 * @return true if a retry is needed, false otherwise. Since more than one {@link StatementInvocationListener} may
	 * be registered, invocation is broadcasted to the set of available implementations.
	 */
	boolean retryOnException(Throwable t);
}
