package com.opensymphony.engineassistant.util;

import com.opensymphony.db.DBHelper;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test data: the leave design (src/test/resources/leave-design.xml), an application class folder
 * holding workflows.xml, and the stand-in's tables emptied before each test.
 */
final class Fixtures {

    private static final String[] TABLES = {"wf_c_type", "wf_c_flowfile", "wf_c_flowfile_his", "wf_c_step",
            "wf_c_event", "wf_c_entry", "wf_c_currentstep", "wf_c_historystep", "wf_j_rrs", "wf_j_rrs_cp",
            "wf_j_rrs_cr", "wf_j_historyoperation", "org_worker", "org_worker_role"};

    private Fixtures() {
    }

    static void clear() {
        for (String table : TABLES) {
            exec("delete from " + table);
        }
    }

    /** The leave design as the designer sends it, with its ProcessVersion set to version. */
    static String design(String version) throws IOException {
        try (InputStream in = Fixtures.class.getResourceAsStream("/leave-design.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\"ProcessVersion\"><value>1<", "\"ProcessVersion\"><value>" + version + "<");
        }
    }

    /** A class folder holding an empty workflows.xml, as the URL the web application hands in. */
    static String classesDir(TemporaryFolder tmp) throws IOException {
        File dir = tmp.newFolder("classes");
        File xml = new File(dir, "workflow/instance/workflows.xml");
        xml.getParentFile().mkdirs();
        try (InputStream in = Fixtures.class.getResourceAsStream("/workflow/instance/workflows.xml")) {
            Files.copy(in, xml.toPath());
        }
        return "file:/" + dir.getAbsolutePath() + "/";
    }

    /** Deploys the leave design at that version through the web application's entry point. */
    static void deploy(String classesDir, String version) throws IOException {
        new WorkflowFileControllImpl().addFlowFile("admin", classesDir, design(version));
    }

    static void exec(String sql, Object... params) {
        DBHelper.exeSql(sql, new Object[][]{params});
    }

    static Object single(String sql, Object... params) {
        return DBHelper.getSingal(sql, new Object[][]{params});
    }

    static long count(String sql, Object... params) {
        return ((Number) single(sql, params)).longValue();
    }
}
