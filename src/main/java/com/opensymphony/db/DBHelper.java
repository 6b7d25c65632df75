package com.opensymphony.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 数据库访问：每次调用从 DriverManager 取一个连接（连接参数见 db.properties），用完即关。
 * Queries bind params[0] (an empty params binds nothing); failures other than those of exeSqls
 * reach the caller as RuntimeException.
 */
public class DBHelper {

    private static final Properties CONFIG = new Properties();

    static {
        try (InputStream in = DBHelper.class.getResourceAsStream("/db.properties")) {
            CONFIG.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private interface ResultReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(CONFIG.getProperty("url"), CONFIG.getProperty("user"),
                CONFIG.getProperty("password"));
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    private static <T> T select(String sql, Object[][] params, ResultReader<T> reader) {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params.length > 0 ? params[0] : null);
            try (ResultSet rs = ps.executeQuery()) {
                return reader.read(rs);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One map a row, keyed by column label as the database gives it.
     */
    public static List<Map<String, Object>> query(String sql, Object[][] params) {
        return select(sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * The first column of the first row, or null.
     */
    public static Object getSingal(String sql, Object[][] params) {
        return select(sql, params, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /**
     * The text of the CLOB in the first column of the first row, or null.
     */
    public static String getSingalClob(String sql, Object[][] params) {
        return select(sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Runs the statement once for each parameter row.
     */
    public static void exeSql(String sql, Object[][] params) {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each entry is {sql, Object[] params or null}; all run in order in one transaction, rolled
     * back when one fails.
     */
    public static void exeSqls(List<Object[]> sqls) throws SQLException {
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            try {
                for (Object[] sql : sqls) {
                    try (PreparedStatement ps = conn.prepareStatement((String) sql[0])) {
                        bind(ps, (Object[]) sql[1]);
                        ps.executeUpdate();
                    }
                }
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    public static void exeSqls(Object[][] sqls) throws SQLException {
        exeSqls(Arrays.asList(sqls));
    }
}
