/*
 * Builds new data sources for named Oracle databases. The constructor sets JVM-wide state once: on
 * Linux it may set java.security.egd, then it finds a tnsnames.ora, copies it to disk when it is
 * not a plain file, and points oracle.net.tns_admin at its directory. getDataSourceFor checks the
 * properties and builds a UCPDelegatingDataSource. Its URL, connection factory and ONS settings
 * come from the identifier, and its pool settings and credentials come from DataSourceProperties.
 * Nothing is cached, so each call returns a new data source.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.replay.OracleDataSourceImpl;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

public class DataSourceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceManager.class);

    /**
     * Shared by all instances and appended to each pool name, so names stay distinct across
     * managers in one JVM: the first pool gets _1, the next _2.
     */
    private static final AtomicInteger generator = new AtomicInteger(0);

    static final String LINUX_TNSNAMES_ORA_LOCATION = "/etc/tnsnames.ora";
    static final String TNS_ADMIN_PROPERTY = "oracle.net.tns_admin";
    static final String DEV_URANDOM_FILE_PATH = "file:///dev/./urandom";
    static final String JAVA_SECURITY_EGD = "java.security.egd";

    /**
     * Each constant's name becomes the connect alias in getUrlFor, and an ONS string with text
     * turns on fast connection failover. Every constant passes false for replay, so all of them
     * use the plain OracleDataSource factory.
     */
    public static enum DataSourceIdentifier implements DataSourceIdentifierSpec {

        ACC_SETTINGS_DB("nodes=db-a1.example:6200,db-a2.example:6200", false),
        ACCCON("nodes=db-a1.example:6200,db-a2.example:6200", false),
        EDMSDB("", false),
        DEVDB11("", false),
        DEVDB12("", false),
        MEASDB("nodes=db-b1.example:6200,db-b2.example:6200", false),
        LHCLOG("nodes=db-c1.example:6200,db-c2.example:6200", false),
        LASERDB("nodes=db-d1.example:6200,db-d2.example:6200", false),
        TIMDB("", false),
        ACCDB("", false),
        DBABCO("nodes=db-a1.example:6200,db-a2.example:6200", false),
        ACCINT("", false),

        INTDB11("", false),

        DEVDB11_NXCALS("", false),

        QPSR1_S("", false),

        QPSR2_S("", false),

        QPSR_S("", false),

        SCADAR1_S("", false),

        SCADAR2_S("", false),

        SCADAR_S("", false),

        DEVDB18("", false),
        DEVDB18_CO("", false),

        ACCTST("", false),
        ACCTESTBED("", false),

        WINCC18C("", false),
        WINCC19C("", false);

        private final String onsService;
        private final boolean supportReplay;

        DataSourceIdentifier(String onsService, boolean supportReplay){
            this.onsService=onsService;
            this.supportReplay=supportReplay;
        }

        @Override
        public String getOnsService() {
            return onsService;
        }

        @Override
        public boolean supportReplay() {
            return supportReplay;
        }
    }

    /**
     * This changes system properties, so the last manager built in a JVM decides which
     * tnsnames.ora directory the driver sees. It throws IllegalArgumentException when the argument
     * is null and no Linux default file exists, and wraps IOException in UncheckedIOException.
     */
    public DataSourceManager(Resource tnsnamesOraLocation){
        setSecurityEgdIfNeeded();

        Resource tnsnamesResource = getTnsnamesResource(tnsnamesOraLocation);
        try {

            String path;
            // A file: URL can be used where it lies. Anything else, such as a resource inside a
            // jar, has no directory on disk, so its content is copied out first.
            if (ResourceUtils.isFileURL(tnsnamesResource.getURL()))
                path = getFilePathFrom(tnsnamesResource);
            else
                path = copyAndGetPathFrom(tnsnamesResource);

            System.setProperty(TNS_ADMIN_PROPERTY, path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Overwrites any existing tnsnames.ora at the destination and returns the destination's
     * directory as an absolute path.
     */
    private String copyAndGetPathFrom(Resource tnsnamesResource) throws IOException {
        try(InputStream in = tnsnamesResource.getInputStream()){
            final Path destination = getTnsnamesDestination();

            Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
            Path toReturn = destination.getParent()!=null  ? destination.getParent() : destination;

            return toReturn.toAbsolutePath().toString();
        }
    }

    private Path getTnsnamesDestination() {
        // The copy goes to the working directory on Linux and to the temp directory elsewhere. For
        // example, with user.dir /opt/app the file is /opt/app/tnsnames.ora and tns_admin becomes
        // /opt/app.
        String property = SystemUtils.IS_OS_LINUX ? "user.dir" : "java.io.tmpdir";
        return Paths.get(System.getProperty(property), "tnsnames.ora");
    }

    private Resource getTnsnamesResource(Resource defaultValue) {
        // On Linux an existing /etc/tnsnames.ora always wins over the supplied resource, so the
        // argument may be null there.
        if (SystemUtils.IS_OS_LINUX && Files.exists(Paths.get(LINUX_TNSNAMES_ORA_LOCATION))) {
            LOGGER.info("About to use default tnsnames file from {}", LINUX_TNSNAMES_ORA_LOCATION);
            return new PathResource(LINUX_TNSNAMES_ORA_LOCATION);
        }

        if(defaultValue==null)
            throw new IllegalArgumentException("Tnsnames.ora location must be provided");

        return defaultValue;
    }

    /**
     * Only on Linux, and only when the property has no value yet; a value given on the command
     * line is kept and logged.
     */
    private void setSecurityEgdIfNeeded() {
        if (!SystemUtils.IS_OS_LINUX) {
            return;
        }

        String javaSecurityEgdValue = System.getProperty(JAVA_SECURITY_EGD);
        if (javaSecurityEgdValue == null) {
            LOGGER.info("Setting {} property to {}", JAVA_SECURITY_EGD, DEV_URANDOM_FILE_PATH);
            System.setProperty(JAVA_SECURITY_EGD, DEV_URANDOM_FILE_PATH);
        } else {
            LOGGER.info("Using {} property already set to {}", JAVA_SECURITY_EGD, javaSecurityEgdValue);
        }
    }

    private String getFilePathFrom(Resource resource) throws IOException {
        File file = resource.getFile();
        return file.getParentFile() != null ? file.getParentFile().getAbsolutePath() : file.getAbsolutePath();
    }

    /**
     * The username check rejects null, empty and whitespace-only names alike.
     */
    public synchronized DataSource getDataSourceFor(DataSourceIdentifierSpec identifier, DataSourceProperties props) throws SQLException {
        if(props==null)
            throw new IllegalArgumentException("Datasource properties must not be null");
        if(!StringUtils.hasText(props.getUsername()))
            throw new IllegalArgumentException("Username must not be null");

        return createDataSource(identifier, props);
    }

    private UCPDelegatingDataSource createDataSource(DataSourceIdentifierSpec identifier, DataSourceProperties props) throws SQLException {
        UCPDelegatingDataSource ds = createDataSourceFrom(identifier);
        initDataSource(identifier, props, ds);

        return ds;
    }

    /**
     * If neither a password nor a password file is present, this throws after the pool settings
     * are applied but before the pool name is made, so the shared counter is not advanced.
     */
    private void initDataSource(DataSourceIdentifierSpec identifier, DataSourceProperties props, UCPDelegatingDataSource ds) throws SQLException {
        ds.setAbandonedConnectionTimeout(props.getAbandonedConnectionTimeout());
        ds.setConnectionWaitTimeout(props.getConnectionWaitTimeout());
        ds.setConnectionProperties(props.getConnectionProperties());
        ds.setInactiveConnectionTimeout(props.getInactiveConnectionTimeout());
        ds.setInitialPoolSize(props.getInitialPoolSize());
        ds.setMaxConnectionReuseCount(props.getMaxConnectionReuseCount());
        ds.setMaxConnectionReuseTime(props.getMaxConnectionReuseTime());
        ds.setMaxPoolSize(props.getMaxPoolSize());
        ds.setMaxStatements(props.getMaxStatements());
        ds.setMinPoolSize(props.getMinPoolSize());

        // A non-empty password takes precedence; the password file is used only when the password
        // is null or empty.
        if(!StringUtils.isEmpty(props.getPassword()))
            ds.setPassword(props.getPassword());
        else if (props.getPathToPasswordFile()!=null)
            ds.setPasswordResource(props.getPathToPasswordFile());
        else
            throw new IllegalArgumentException("Either password or a path to a password file must be provided");

        // The identifier is rendered by toString, which for the enum is the constant name. For
        // example, user app on ACCDB as the third pool built gets app@ACCDB_3.
        ds.setPoolName(props.getUsername()+"@"+identifier+"_"+generator.incrementAndGet());
        ds.setTimeToLiveConnectionTimeout(props.getTimeToLiveConnectionTimeout());
        ds.setUser(props.getUsername());
        ds.setTimeoutCheckInterval(props.getTimeoutCheckInterval());
    }

    private UCPDelegatingDataSource createDataSourceFrom(DataSourceIdentifierSpec identifier) throws SQLException {
        final UCPDelegatingDataSource ds = new UCPDelegatingDataSource();

        ds.setUrl(getUrlFor(identifier));

        // The replay-capable OracleDataSourceImpl factory is chosen only when the identifier
        // reports replay support.
        String factoryClassName = (identifier.supportReplay()) ?
                OracleDataSourceImpl.class.getName() :
                OracleDataSource.class.getName();

        ds.setConnectionFactoryClassName(factoryClassName);

        // An identifier whose ONS string has no text gets neither ONS configuration nor fast
        // connection failover.
        if(StringUtils.hasText(identifier.getOnsService())) {
            ds.setONSConfiguration(identifier.getOnsService());
            ds.setFastConnectionFailoverEnabled(true);
        }

        return ds;
    }

    private String getUrlFor(DataSourceIdentifierSpec identifier){
        return "jdbc:oracle:thin:@" + String.valueOf(identifier.name()).toLowerCase();
    }
}
