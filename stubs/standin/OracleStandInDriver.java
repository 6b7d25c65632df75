/*
 * Stand-in for the Oracle server and its thin JDBC driver, for the tests and the example only.
 * It answers the jdbc:oracle:thin: URL of db.properties with an in-memory H2 database in Oracle
 * mode. On first connect it loads the library's schema (workflow_schema.sql), two organisation
 * tables of the surrounding application (workers with their names, workers' role ids) and that
 * application's functions getworkername and getroleidsbyworkercode over them. H2 has no PL/SQL,
 * so an anonymous block "begin ... end;" runs statement by statement, each statement bound with
 * its share of the parameters.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleStandInDriver implements Driver {

    private static final String H2_URL =
            "jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH";

    private static boolean loaded;

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:oracle:thin:");
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = new org.h2.Driver().connect(H2_URL, info);
        synchronized (OracleStandInDriver.class) {
            if (!loaded) {
                load(h2);
                loaded = true;
            }
        }
        return proxy(Connection.class, (p, method, args) -> {
            if (method.getName().equals("prepareStatement") && args.length == 1
                    && ((String) args[0]).trim().toLowerCase().startsWith("begin")) {
                return block(h2, (String) args[0]);
            }
            return invoke(method, h2, args);
        });
    }

    private static void load(Connection h2) throws SQLException {
        try (Statement st = h2.createStatement()) {
            st.execute("runscript from 'classpath:/workflow_schema.sql'");
            st.execute("create table org_worker (worker_code varchar2(50) primary key, worker_name varchar2(100))");
            st.execute("create table org_worker_role (worker_code varchar2(50), role_id number(10))");
            st.execute("create alias getworkername for 'standin.OracleStandInDriver.getWorkerName'");
            st.execute("create alias getroleidsbyworkercode for 'standin.OracleStandInDriver.getRoleIdsByWorkerCode'");
        }
    }

    /** getworkername(code): the worker's name, or null. */
    public static String getWorkerName(Connection conn, String workerCode) throws SQLException {
        return first(conn, "select worker_name from org_worker where worker_code = ?", workerCode);
    }

    /** getroleidsbyworkercode(code): the worker's role ids joined by commas, or null. */
    public static String getRoleIdsByWorkerCode(Connection conn, String workerCode) throws SQLException {
        return first(conn, "select listagg(role_id, ',') within group (order by role_id)"
                + " from org_worker_role where worker_code = ?", workerCode);
    }

    private static String first(Connection conn, String sql, String param) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * A statement for an anonymous block: it keeps the parameters set on it and, when executed,
     * runs the block's statements in order, handing each as many parameters as it takes.
     */
    private static PreparedStatement block(Connection h2, String sql) {
        String body = sql.trim();
        body = body.substring("begin".length(), body.toLowerCase().lastIndexOf("end"));
        List<String> statements = new ArrayList<String>();
        for (String s : body.split(";")) {
            if (!s.trim().isEmpty()) {
                statements.add(s.trim());
            }
        }
        Map<Integer, Object> params = new HashMap<Integer, Object>();
        return proxy(PreparedStatement.class, (p, method, args) -> {
            switch (method.getName()) {
                case "setObject":
                    params.put((Integer) args[0], args[1]);
                    return null;
                case "execute":
                case "executeUpdate":
                    int next = 1;
                    int count = 0;
                    for (String s : statements) {
                        try (PreparedStatement ps = h2.prepareStatement(s)) {
                            int n = ps.getParameterMetaData().getParameterCount();
                            for (int i = 1; i <= n; i++) {
                                ps.setObject(i, params.get(next++));
                            }
                            count += ps.executeUpdate();
                        }
                    }
                    return method.getName().equals("execute") ? (Object) false : (Object) count;
                case "close":
                    return null;
                default:
                    throw new SQLFeatureNotSupportedException(method.getName());
            }
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(),
                new Class<?>[]{type}, handler));
    }

    private static Object invoke(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
