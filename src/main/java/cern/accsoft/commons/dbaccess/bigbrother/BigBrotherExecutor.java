package cern.accsoft.commons.dbaccess.bigbrother;

/**
 * Provides different commands to the big brother package.
 *
 */
public interface BigBrotherExecutor {

    /**
     * Sets the client information in the database.
     *
     * @param clientInfo the client info.
     * @param methodName the method name
     */
    void setClientInfoInDb(final ClientInfo clientInfo, final String methodName);

    /**
     * Clear the client info from the db.
     */
    void clearClientInfoInDb();

    /**
     * Checks if the client info is already registered in the database.
     *
     * @return {@code true} if the client info is registered an {@code false}
     * if not
     */
    boolean isClientInfoAlreadyRegistered();
}
