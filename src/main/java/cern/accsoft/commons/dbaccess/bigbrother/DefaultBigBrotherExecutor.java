package cern.accsoft.commons.dbaccess.bigbrother;

import java.sql.Types;

import javax.sql.DataSource;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;

/**
 * Class that helps with the registration / clearance of client info into the database.
 *
 */
public class DefaultBigBrotherExecutor implements BigBrotherExecutor {

    /** the maximal length for DB signature field. */
    public static final int SIGNATURE_MAX_SIZE = 32;

    /** The catalog name */
    private static final String COM_BIG_BROTHER = "COM_BIG_BROTHER";
    /** The call that sets information */
    private final SimpleJdbcCall setClientCall;
    /** The call that clear information */
    private final SimpleJdbcCall clearClientCall;
    /** Flag used to ensure that the application info is stored on a per-thread basis */
    private final ThreadLocal<Boolean> IS_APP_INFO_STORED = new ThreadLocal<Boolean>() {
        // The flag is per thread and per executor instance, since the field is not static. Each
        // thread starts with false.
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Creates a new BigBrotherExecutor.
     *
     * @param dataSource the data source.
     */
    public DefaultBigBrotherExecutor(DataSource dataSource) {
        // Column metadata lookup is off, so the declared parameters are bound by position.
        // Arguments passed to execute must follow this exact order.
        this.setClientCall = new SimpleJdbcCall(dataSource)
                .withCatalogName(COM_BIG_BROTHER)
                .withProcedureName("SET_CLIENT_APP_INFO")
                .withoutProcedureColumnMetaDataAccess().
                        declareParameters(
                                new SqlParameter("I_USERNAME", Types.VARCHAR),
                                new SqlParameter("I_APP_NAME", Types.VARCHAR),
                                new SqlParameter("I_IP_ADDRESS", Types.VARCHAR),
                                new SqlParameter("I_HOST_NAME", Types.VARCHAR),
                                new SqlParameter("I_CURR_ACTION", Types.VARCHAR)
                        );

        this.clearClientCall = new SimpleJdbcCall(dataSource)
                .withCatalogName(COM_BIG_BROTHER)
                .withProcedureName("CLEAR_CLIENT_APP_INFO")
                .withoutProcedureColumnMetaDataAccess();
    }

    @Override
    public void clearClientInfoInDb() {
        // Reset before the call, so a failing clear does not leave this thread marked as
        // registered.
        IS_APP_INFO_STORED.set(false);
        clearClientCall.execute();
    }

    @Override
    public void setClientInfoInDb(final ClientInfo clientInfo, final String methodName) {
        // Set before the call; if the call throws, the flag stays true until clearClientInfoInDb
        // runs.
        IS_APP_INFO_STORED.set(true);
        setClientCall.execute(
                clientInfo.getUser(),
                clientInfo.getApplication(),
                clientInfo.getIp(),
                clientInfo.getHostname(),
                methodName
        );
    }

    @Override
    public boolean isClientInfoAlreadyRegistered() {
        return IS_APP_INFO_STORED.get();
    }
}
