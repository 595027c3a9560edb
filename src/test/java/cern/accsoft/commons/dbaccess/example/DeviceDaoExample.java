package cern.accsoft.commons.dbaccess.example;

import java.util.HashMap;
import java.util.Map;

import oraclestandin.OracleServerStandIn;

import org.springframework.jdbc.core.JdbcTemplate;

import cern.accsoft.commons.dbaccess.DaoHelper;
import cern.accsoft.commons.dbaccess.mapper.Key2ValueRowMapper;
import cern.accsoft.commons.dbaccess.setter.DefaultPreparedStatementSetter;

/**
 * The README's example: a data-access object's use of the library, on the Oracle stand-in. It writes a few devices,
 * selects some of them back through an IN clause into a map and prints it.
 */
public class DeviceDaoExample {

    /**
     * Runs the example.
     *
     * @param args not used
     */
    public static void main(String[] args) {
        JdbcTemplate jdbc = new JdbcTemplate(OracleServerStandIn.getDataSource("example"));
        jdbc.execute("CREATE TABLE DEVICES (ID NUMBER PRIMARY KEY, NAME VARCHAR2(30))");

        String[] names = {"BPM.1", "BPM.2", "MAGNET.1", "MAGNET.2"};
        for (int i = 0; i < names.length; i++) {
            DefaultPreparedStatementSetter setter = new DefaultPreparedStatementSetter("id", (long) i + 1);
            setter.put("name", names[i]);
            jdbc.update("INSERT INTO DEVICES (ID, NAME) VALUES (:id, :name)", setter);
        }

        Map<String, Object> params = new HashMap<>();
        String sql = "SELECT ID, NAME FROM DEVICES WHERE NAME"
                        + DaoHelper.inClause("names", new String[] {"BPM.2", "MAGNET.1"}, params);
        Key2ValueRowMapper<Long, String> mapper = new Key2ValueRowMapper<>(Long.class, String.class);
        jdbc.query(sql, new DefaultPreparedStatementSetter(params), mapper);
        System.out.println("Devices by id: " + mapper.getResultsMap());
    }
}
