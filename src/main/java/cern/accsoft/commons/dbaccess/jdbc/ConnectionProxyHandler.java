package cern.accsoft.commons.dbaccess.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

/**
 * Handler for a Connection proxy: every call goes through a chain of interceptors that ends in
 * ExecutionHandler, which calls the real connection.
 */
class ConnectionProxyHandler implements InvocationHandler {

    private final ExecutionHandler finalHandler = new ExecutionHandler();

    private final JdbcInterceptor firstHandler;

    private final Set<JdbcInterceptor> interceptors;

    private final ThreadLocal<Set<JdbcInterceptor>> requestInterceptors;

    ConnectionProxyHandler(Connection connection,
            ThreadLocal<Set<JdbcInterceptor>> requestInterceptors,
            Set<JdbcInterceptor> globalInterceptors) {
        this.finalHandler.target = connection;
        this.requestInterceptors = requestInterceptors;
        // The thread's request interceptors are read once, here, so ones added later are not in
        // this chain. The thread-local set must not be null.
        this.interceptors = combineInterceptorsFrom(requestInterceptors.get(),
                globalInterceptors);

        this.firstHandler = getFirstHandlerFrom(this.interceptors);
    }

    private Set<JdbcInterceptor> combineInterceptorsFrom(Set<JdbcInterceptor> request, Set<JdbcInterceptor> global) {
        // Because this is a HashSet, equal interceptors collapse into one and the chain order is
        // not defined.
        Set<JdbcInterceptor> ret = new HashSet<>(request.size() + global.size());
        ret.addAll(global);
        ret.addAll(request);
        return ret;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // The links are held per thread and shared by every chain of the same interceptors,
            // so they are set again, for this connection, on the calling thread.
            getFirstHandlerFrom(this.interceptors);
            return firstHandler.invoke(proxy, method, args);
        } finally {
            // The calling thread's request interceptors are cleared even when close throws. The
            // chain built here keeps its own copy.
            if ("close".equals(method.getName()))
                requestInterceptors.get().clear();
        }
    }

    /**
     * Builds the chain backwards, so the last interceptor iterated runs first and ExecutionHandler
     * always runs last. With an empty set, calls go straight to the connection. setNext writes a
     * ThreadLocal, so the links exist only on the thread that last built them.
     */
    private JdbcInterceptor getFirstHandlerFrom(Set<JdbcInterceptor> interceptors) {
        JdbcInterceptor ret = finalHandler;
        for (JdbcInterceptor interceptor : interceptors) {
            interceptor.setNext(ret);

            ret = interceptor;
        }

        return ret;
    }

    private static class ExecutionHandler extends JdbcInterceptor {
        private Connection target;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            try {
                // Once close has run, target is null: a second close does nothing, isClosed
                // answers true and any other call fails inside Method.invoke.
                if (target == null && "close".equals(method.getName()))
                    return null;
                if (target == null && "isClosed".equals(method.getName()))
                    return Boolean.TRUE;
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // unwrap the exception thrown by the target
                throw e.getTargetException();
            } finally {
                // clean up the target if connection is closed
                if ("close".equals(method.getName()))
                    target = null;
            }
        }
    }
}
