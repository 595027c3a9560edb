package cern.accsoft.commons.dbaccess.bigbrother;

import javax.sql.DataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * <p>
 * Spring aop interceptor that will register the invoked method on the database.
 * </p>
 *
 */
public class BigBrotherInterceptor {

    /** The logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(BigBrotherInterceptor.class);

    /** The client info generator. */
    private final ClientInfoGenerator clientInfoGenerator;

    /** Helper class */
    private BigBrotherExecutor bigBrotherExecutor;

    /** Helper class */
    private InvocationFormatter invocationFormatter = new DefaultInvocationFormatter();

    /**
     * Flag used to inform the interceptor if the client info should only get registered when in a transaction (when it is {@code true}) or
     * always (when it is {@code false}). Default value is {@code true}.
     */
    private boolean registerOnlyTransactionalOperations = true;

    /**
     * Instantiates a new big brother interceptor.
     *
     * @param dataSource the data source
     * @param clientInfoGenerator the client info generator
     */
    public BigBrotherInterceptor(DataSource dataSource, ClientInfoGenerator clientInfoGenerator) {
        this.clientInfoGenerator = clientInfoGenerator;
        // The default executor can be swapped later through setBigBrotherExecutor.
        this.bigBrotherExecutor = new DefaultBigBrotherExecutor(dataSource);
    }

    /**
     * Invoked.
     *
     * @param pjp the pjp
     * @return the object
     * @throws Throwable the throwable
     */
    public Object invoke(final ProceedingJoinPoint pjp) throws Throwable {
        String method = pjp.getSignature().getName();

        LOGGER.debug("In big brother, before calling: {}", method);

        // Only the outermost registering call on a thread sets and clears the info; nested calls
        // just proceed.
        if (shouldInvokeMethodDirectly()) {
            // then just invoke the method directly.
            return pjp.proceed();
        } else {
            // Clearing in finally resets the per-thread flag even when the target or the
            // registration throws. Otherwise later root calls on this thread would see the info as
            // registered and skip it.
            try {
                // set the client application info
                setClientInfoInDbContext(method, pjp.getSignature().getDeclaringType());

                // invoke the method
                return pjp.proceed();
            } finally {
                // clear the client application info
                clearApplicationClientInfo();
            }
        }
    }

    /**
     * <p>
     * Method that returns true if no new information should be registed to the db. This can happen for 2 reasons:
     * <li>if information is already registered. In this case the outer method took the ownership of the info and now
     * all the nexs methods are just passed through</li>
     * <li>if information should be registed only in transactional context and there is no transaction</li>
     * <p>
     *
     * @return true if there is no need for any setter or clearer, i.e. only the given method is invoked.
     */
    private boolean shouldInvokeMethodDirectly() {
        // if info is already registered then useless to do things. Outer method owns the context
        // so just pass through
        if (bigBrotherExecutor.isClientInfoAlreadyRegistered()) {
            // Nested call: the outer invocation owns the registered info and will clear it.
            return true;
        }

        // if no outer method is declared then this is a root. But if its not part of a transaction
        // then ignore its info. This is in case of search methods
        if (registerOnlyTransactionalOperations && !TransactionSynchronizationManager.isActualTransactionActive()) {
            // Without an active transaction, for example in read-only searches, nothing is
            // registered unless the flag is switched off.
            return true;
        }

        return false;
    }

    /**
     * Sets the db application info
     *
     * @param method the target method
     * @param targetClass the target class
     * @throws Throwable exception that could occur when setting the db info
     */
    private void setClientInfoInDbContext(String method, Class<?> targetClass) throws Throwable {
        String invocationSignature = invocationFormatter.format(method, targetClass);
        LOGGER.debug("Setting application info for: {}", invocationSignature);

        // If the generator returns null nothing is registered, but the finally block still calls
        // clear. Nested calls will then also try to register, since the flag stays false.
        ClientInfo clientInfo = clientInfoGenerator.generateClientInfo();
        if (clientInfo != null) {
            bigBrotherExecutor.setClientInfoInDb(clientInfo, invocationSignature);
        }
    }

    /**
     * Clears the registered client application info in the database.
     */
    protected void clearApplicationClientInfo() {
        bigBrotherExecutor.clearClientInfoInDb();
    }

    /**
     * Sets Helper class
     *
     * @param bigBrotherExecutor new value for Helper class
     */
    public void setBigBrotherExecutor(BigBrotherExecutor bigBrotherExecutor) {
        // The per-thread registered flag lives in the executor, so replacing it drops any state
        // the old one held.
        this.bigBrotherExecutor = bigBrotherExecutor;
    }

    /**
     * Sets Helper class
     *
     * @param invocationFormatter new value for Helper class
     */
    public void setInvocationFormatter(InvocationFormatter invocationFormatter) {
        this.invocationFormatter = invocationFormatter;
    }

    /**
     * Sets the value for register only transactional operations
     *
     * @param registerOnlyTransactionalOperations {@code false} if registration should be performed regardless of
     * the transaction context, {@code true} if the transactional context is mandatory. The default value is
     * {@code true}.
     */
    public void setRegisterOnlyTransactionalOperations(boolean registerOnlyTransactionalOperations) {
        this.registerOnlyTransactionalOperations = registerOnlyTransactionalOperations;
    }
}
