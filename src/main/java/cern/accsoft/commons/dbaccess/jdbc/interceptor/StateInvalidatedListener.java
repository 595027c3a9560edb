package cern.accsoft.commons.dbaccess.jdbc.interceptor;

import org.springframework.util.StringUtils;

/**
 * {@link StatementInvocationListener} requesting a retry of statement invocations which failed with an <br>
 * <br>ORA-04061 : existing state of package body ... has been invalidated <br>
 *
 */
public class StateInvalidatedListener extends AbstractStatementInvocationListener {

	private static final String ORA_STATE_INVALIDATED = "ORA-04061";

	/**
	 * @return true if from the underlying related exception can be determined that failure is due to invalidated state
	 * condition. This method iterates over the cause chain of <code>t</code> to find out.
	 * @see #hasExistingStateBeenInvalidatedFailure(Throwable)
	 */
	@Override
	public boolean retryOnException(Throwable t) {
		return hasExistingStateBeenInvalidatedFailure(t);
	}

	private boolean hasExistingStateBeenInvalidatedFailure(Throwable e) {
		Throwable t = e;
		// The proxy passes the InvocationTargetException, whose message is usually null, so the
		// walk reaches the driver exception through getCause. Null or empty messages are skipped,
		// not matched.
		while (t != null) {
			if (StringUtils.isEmpty(t.getMessage())) {
				t = t.getCause();
			} else if (t.getMessage().contains(ORA_STATE_INVALIDATED)) {
				return true;
			} else {
				t = t.getCause();
			}
		}
		return false;
	}
}
