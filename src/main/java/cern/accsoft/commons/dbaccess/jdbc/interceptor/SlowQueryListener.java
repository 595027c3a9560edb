/*
 * Logs the SQL and elapsed milliseconds of execute and executeQuery calls that take longer than a
 * set threshold. beforeInvoke records the start time for the current thread, and afterInvoke reads
 * it back to compute the delta.
 */
package cern.accsoft.commons.dbaccess.jdbc.interceptor;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlowQueryListener extends AbstractStatementInvocationListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(SlowQueryListener.class);

	private static final String EXEC_QUERY_METHOD = "executeQuery";
	private static final String EXEC_METHOD = "execute";

	private static final String[] EXEC_METHODS = new String[] { EXEC_QUERY_METHOD, EXEC_METHOD };

	/**
	 * Kept per thread, so statements running at the same time on different threads keep separate
	 * start times.
	 */
	private final ThreadLocal<Long> startTime = new ThreadLocal<Long>() {
		protected Long initialValue() {
			return 0L;
		}
	};

	/** -1 meaning threshold is not defined */
	private long threshold = -1;

	@Override
	public void beforeInvoke(Method method, Object[] args, String sql) {
		// While the threshold is left at -1, no timing or logging happens.
		if (this.threshold == -1) {
			return;
		}
		if (isExecMethod(method.getName())) {
			startTime.set(System.currentTimeMillis());
		}
	}

	@Override
	public void afterInvoke(Object ret, Method method, Object[] args, String sql) {
		if (this.threshold == -1) {
			return;
		}
		if (isExecMethod(method.getName())) {
			long delta = System.currentTimeMillis() - startTime.get();
			// Example: threshold 500, start 1000, end 1700 gives delta 700, which is logged; a
			// delta of exactly 500 is not.
			if (delta > threshold) {
				LOGGER.info("sql [" + sql + "] executed in " + delta + "ms");
			}
		}
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	private boolean isExecMethod(String methodName) {
		for (String exec : EXEC_METHODS) {
			if (exec.equals(methodName)) {
				return true;
			}
		}
		return false;
	}
}
