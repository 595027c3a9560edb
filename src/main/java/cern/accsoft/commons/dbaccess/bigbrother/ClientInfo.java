package cern.accsoft.commons.dbaccess.bigbrother;

/**
 * Value object holding client information.
 *
 */
public class ClientInfo {

    /** The username. */
    private final String user;

    /** The application. */
    private final String application;

    /** The ip number. */
    private final String ip;

    /** The host name. */
    private final String hostname;

    /**
     * Creates a new client info object.
     *
     * @param user the user
     * @param application the application name
     * @param ip the ip
     * @param hostname the host name
     */
    private ClientInfo(String user, String application, String ip, String hostname) {
        // Reachable only through the builder; none of the fields is checked, so any of them may be
        // null.
        this.user = user;
        this.application = application;
        this.ip = ip;
        this.hostname = hostname;
    }

    /**
     * Returns the user.
     *
     * @return the user.
     */
    public String getUser() {
        return user;
    }

    /**
     * Returns the application name.
     * @return the application name
     */
    public String getApplication() {
        return application;
    }

    /**
     * Return the ip.
     * @return the ip
     */
    public String getIp() {
        return ip;
    }

    /**
     * Returns the host name.
     * @return the host name
     */
    public String getHostname() {
        return hostname;
    }

    @Override
    public String toString() {
        // The IP and host name appear in the output, so logging this object records them.
        return "ClientInfo{" +
            "user='" + user + '\'' +
            ", application='" + application + '\'' +
            ", ip='" + ip + '\'' +
            ", hostname='" + hostname + '\'' +
            '}';
    }

    /**
     * Custom builder for client info.
     * @return the new client info builder.
     */
    public static Builder builder() {
        // Each call returns a fresh builder, so builders are never shared between callers.
        return Builder.builder();
    }

    /**
     * A custom builder for {@link ClientInfo}
     */
    public static final class Builder {
        private String user;
        private String application;
        private String ip;
        private String hostname;

        private Builder() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder user(String _user) {
            this.user = _user;
            return this;
        }

        public Builder application(String _application) {
            this.application = _application;
            return this;
        }

        public Builder ip(String _ip) {
            this.ip = _ip;
            return this;
        }

        public Builder hostname(String _hostname) {
            this.hostname = _hostname;
            return this;
        }

        /**
         * Each build creates a new instance from the current fields; any field never set is null.
         * The builder can be reused after build.
         */
        public ClientInfo build() {
            return new ClientInfo(user, application, ip, hostname);
        }
    }
}
