package cern.accsoft.commons.dbaccess.jdbc;

import java.lang.reflect.Method;

/**
 * Main interceptor template that can be chained through one ThreadLocal.<br>
 * Simply use getNext().invoke() if proceeding with the normal execution chain, or return a result directly
 *
 */
public abstract class JdbcInterceptor  {
    /**
     * next link in the call stack
     */
    private ThreadLocal<JdbcInterceptor> next = new ThreadLocal<>();

    /**
     * If this method is not overridden, we simply take use the next invocation point and continue
     * executing the chain
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Fails when no next link was set on the current thread, because each link is held per
        // thread.
        if (getNext() == null) {
            throw new NullPointerException();
        }
        return getNext().invoke(proxy, method, args);
    }

    /**
     * Sets the link only for the calling thread. Other threads still see null.
     */
    final void setNext(JdbcInterceptor next) {
        this.next.set(next);
    }

    final JdbcInterceptor getNext() {
        return next.get();
    }

}
