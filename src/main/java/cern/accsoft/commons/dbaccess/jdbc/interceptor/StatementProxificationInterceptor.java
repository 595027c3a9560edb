/*
 * Wraps each Statement made by createStatement, prepareStatement or prepareCall in a dynamic
 * proxy. The proxy's handler calls the registered listeners before and after every statement
 * method and passes them the SQL captured when the statement was created. When the real call
 * throws, the listeners are asked whether to retry. If any says yes, the call is repeated once;
 * otherwise the original cause is rethrown unwrapped. Every proxy made by this interceptor shares
 * the same listener list.
 */
package cern.accsoft.commons.dbaccess.jdbc.interceptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public final class StatementProxificationInterceptor extends AbstractCreateStatementAwareInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatementProxificationInterceptor.class);

	/**
	 * Handed by reference to each StatementProxy, so listeners added later also reach proxies that
	 * already exist.
	 */
	private final List<StatementInvocationListener> listeners = new ArrayList<StatementInvocationListener>();

	@Override
	protected Statement decorateStatement(Object proxy, Method method, Object[] args, Statement statement, String sql) {
		return (Statement) Proxy.newProxyInstance(
				getClass().getClassLoader(),
				// as per AbstractCreateStatementAwareInterceptor#isCreateStatementRelatedMethod(Method), only 3
				// statements related methods are delegated (hence intercepted here) and thus sort of handled
				new Class[] { getClassForMethodName(method.getName()) },
				new StatementProxy(statement, this.listeners, sql)
			);
	}

	/**
	 * Listeners are set only once: null or empty input is ignored, and a later non-empty call only
	 * logs a warning and keeps the first list.
	 */
	public synchronized void setListeners(List<StatementInvocationListener> listeners) {
		if (CollectionUtils.isEmpty(listeners)) {
			return;
		}
		if (!this.listeners.isEmpty()) {
			LOGGER.warn("Listeners already set");
		} else {
			this.listeners.addAll(listeners);
		}
	}

	/**
	 * Statement Proxy broadcasting calls to concrete Statement invocations, placed in between of
	 * {@link Statement#execute(String)} for instance and actual SQL processing.
	 *
	 */
	private static class StatementProxy implements InvocationHandler {

		private final Statement delegate;
		private final List<StatementInvocationListener> listeners;
		private final String sql;

		private StatementProxy(Statement delegate, List<StatementInvocationListener> listeners, String sql) {
			this.delegate = delegate;
			this.listeners = listeners;
			this.sql = sql;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				return privateInvoke(method, args);
			} catch (InvocationTargetException e) {
				// Only failures thrown by the statement method itself arrive wrapped here;
				// exceptions from listener callbacks propagate directly. The wrapper is passed to
				// listeners, which can walk its cause chain.
				if (retryOnException(e)) {
					LOGGER.warn("Involved db object state invalidation detected, re-executing method");
					// A single retry: if it also fails, its cause is rethrown without asking the
					// listeners again.
					try {
						return privateInvoke(method, args);
					} catch (InvocationTargetException retryFailure) {
						throw retryFailure.getTargetException();
					}
				} else {
					// Unwrapping lets callers see the statement's own exception, such as
					// SQLException, instead of the reflection wrapper.
					throw e.getTargetException();
				}
			}
		}

		private boolean retryOnException(InvocationTargetException e) {
			if (CollectionUtils.isEmpty(this.listeners)) {
				return false;
			} else {
				for (StatementInvocationListener listener : listeners) {
					// The first listener answering true decides, and the listeners after it are
					// not asked.
					if (listener.retryOnException(e)) {
						return true;
					}
				}
				return false;
			}
		}

		private Object privateInvoke(Method method, Object[] args) throws Throwable {
			beforeInvoke(method, args);
			// afterInvoke runs only when this call returns normally, so a failed call gets no
			// after-callback; on a retry, beforeInvoke fires a second time.
			Object ret = method.invoke(this.delegate, args);
			afterInvoke(ret, method, args);
			return ret;
		}

		private void afterInvoke(Object ret, Method method, Object[] args) {
			for (StatementInvocationListener listener : listeners) {
				listener.afterInvoke(ret, method, args, this.sql);
			}
		}

		private void beforeInvoke(Method method, Object[] args) {
			for (StatementInvocationListener listener : listeners) {
				listener.beforeInvoke(method, args, this.sql);
			}
		}
	}
}
