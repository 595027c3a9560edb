package cern.accsoft.commons.dbaccess.jdbc.interceptor;

import cern.accsoft.commons.dbaccess.jdbc.JdbcInterceptor;

import java.lang.reflect.Method;
import java.sql.Statement;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleStatement;

/**
 * Specific {@link JdbcInterceptor} meant to be aware of calls to {@link Statement} creation :
 * {@link Connection#createStatement()}, {@link Connection#prepareStatement(String)}, {@link Connection#prepareCall(String)}.
 * <br>
 * <br>In other words, instances of this class MUST decorate {@link Statement} instances since they MAY need to be
 * "aware" of the <br>
 * <br> - concrete calls to the {@link Statement} execution methods (recall that {@link Statement} is an interface) <br>
 * <br> - SQL statement placed as argument to {@link Statement} creation
 * <br>
 * Subclasses have thus to give an opinion on how to act on returned {@link Statement} , meant to be enhanced, via method
 * {@link #decorateStatement(Object, Method, Object[], Statement, String)}.
 *
 */
public abstract class AbstractCreateStatementAwareInterceptor extends JdbcInterceptor {

	/**
	 * Matching is by name only, so every overload of these three methods is intercepted, e.g.
	 * prepareStatement(String, int).
	 */
	private static final String CREATE_STATEMENT_NAME = "createStatement";
	private static final String PREPARE_STATEMENT_NAME = "prepareStatement";
	private static final String PREPARE_CALL_NAME = "prepareCall";

	private static final String[] CREATE_STATEMENTS = new String[] {
		CREATE_STATEMENT_NAME,
		PREPARE_STATEMENT_NAME,
		PREPARE_CALL_NAME
	};

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// All other Connection methods go through the parent unchanged.
		if (!isCreateStatementRelatedMethod(method)) {
			return super.invoke(proxy, method, args);
		} else {
			// The statement is decorated only after it has been created. If creation throws,
			// decorateStatement is not called.
			Statement statement = (Statement) super.invoke(proxy, method, args);
			String sql = getSqlFrom(args);
			return decorateStatement(proxy, method, args, statement, sql);
		}
	}

	/**
	 * createStatement() takes no arguments and its other overloads no SQL, so their sql is null.
	 */
	private String getSqlFrom(Object[] args) {
		// the SQL, when given, is the first argument of the creation method
		return args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
	}

	/**
	 * Subclasses have thus to give an opinion on how to act on returned {@link Statement} , decorating it or not
	 *
	 * @param proxy
	 * @param method the method called onto the chained Proxy instances, among {@link Connection#createStatement()},
	 * {@link Connection#prepareStatement(String)}, {@link Connection#prepareCall(String)}
	 * @param args may be null
	 * @param statement the result of the call to the underlying {@link Connection} Proxy instance.
	 * @param sql as first argument of the method call, null if there is none
	 * @return the Statement to return as a result of the {@link Statement} creation call
	 * @see #invoke(Object, Method, Object[])
	 */
	protected abstract Statement decorateStatement(
			Object proxy, Method method, Object[] args, Statement statement, String sql
		);

	private boolean isCreateStatementRelatedMethod(Method method) {
		for (String name : CREATE_STATEMENTS) {
			if (name.equals(method.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param methodName the name of one of {@link Connection#createStatement()}, {@link Connection#prepareStatement(String)}, {@link Connection#prepareCall(String)}.
	 * Will be then used to create a dynamic proxy instance related to one of these 3 methods
	 * @return the class appropriate for the create Statement related method. Among {@link OracleStatement},
	 * {@link OraclePreparedStatement}, {@link OracleCallableStatement}
	 */
	protected Class<?> getClassForMethodName(String methodName) {
		// Only the three names accepted by isCreateStatementRelatedMethod map to a class; any
		// other name throws.
		switch (methodName) {
		case CREATE_STATEMENT_NAME:
			return OracleStatement.class;
		case PREPARE_STATEMENT_NAME:
			return OraclePreparedStatement.class;
		case PREPARE_CALL_NAME:
			return OracleCallableStatement.class;
		default:
			throw new RuntimeException("No Statement class found for create method = " + methodName);
		}
	}
}
