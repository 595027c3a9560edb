package cern.accsoft.commons.dbaccess.bigbrother;

/**
 * The client info generator that will get the client info.
 *
 */
public interface ClientInfoGenerator {

    /**
     * Generates the client info to be set in the database.
     *
     * @return the client info
     */
    ClientInfo generateClientInfo();
}
