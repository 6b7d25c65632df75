/*
 * Drives WorkflowFileControllImpl against emptied tables and a temporary class folder, and checks
 * what deployment leaves behind: the compiled run XML, the stored design, the workflows.xml
 * registration, the type, step and event rows, and the history log. Each test starts from
 * Fixtures.clear and a fresh classes folder, so its counts include only its own rows. Tests that
 * need an existing type create it first through Fixtures.deploy. The failure cases check that a
 * design the database rejects leaves the earlier state in place, and that loading an unknown type
 * throws FileNotFoundException.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.db.DBHelper;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.opensymphony.engineassistant.util.Fixtures.count;
import static com.opensymphony.engineassistant.util.Fixtures.single;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Deploying designs: a new design, a redeploy of the same version, deleting a type, loading back.
 */
public class DeployTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for every method, so each test gets its own controller.
     */
    private final WorkflowFileControllImpl control = new WorkflowFileControllImpl();
    private String classes;

    @Before
    public void setUp() throws Exception {
        Fixtures.clear();
        // classes is a "file:/" URL string of the folder, the form that addFlowFile and deploy
        // take.
        classes = Fixtures.classesDir(tmp);
    }

    private static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue("missing " + part, text.contains(part));
        }
    }

    /**
     * The table name is concatenated because JDBC cannot bind identifiers; only the type is bound
     * as a parameter.
     */
    private long rows(String table, String flowType) {
        return count("select count(*) from " + table + " where flow_type = ?", flowType);
    }

    @Test
    public void addFlowFileCompilesRegistersAndStoresANewDesign() throws Exception {
        // Version 1 of code LEAVE becomes the type LEAVE-1, which every later check uses.
        control.addFlowFile("admin", classes, Fixtures.design("1"));

        String runXml = control.loadFlowRunFile("LEAVE-1");
        // The compiled file turns the designer's router steps into split 4 and join 7, which have
        // no step elements of their own, and the join's condition needs both branch steps 5 and 6
        // to be Finished. It also adds action 100003, which jumps back to step 3.
        assertContains(runXml,
                "<split id=\"4\">", "owner=\"${someOwner}\" step=\"5\"/>", "owner=\"${someOwner}\" step=\"6\"/>",
                "<join id=\"7\">", "\"Finished\".equals(jn.getStep(5).getStatus())",
                "\"Finished\".equals(jn.getStep(6).getStatus())", "owner=\"${someOwner}\" step=\"8\"/>",
                "<step id=\"3\" name=\"填写申请\">", "<action id=\"34\" name=\"提交\">", "split=\"4\"",
                "<action id=\"57\" name=\"同意\">", "join=\"7\"", "return (\"Y\".equals(back));",
                "<action id=\"100003\" name=\"定位到:填写申请\">");
        assertFalse(runXml.contains("<step id=\"4\""));
        assertFalse(runXml.contains("<step id=\"7\""));
        // The designer's text is stored and returned unchanged, string for string.
        assertEquals(Fixtures.design("1"), control.loadFlowFile("LEAVE-1"));

        // substring(6) strips the six-character "file:/" prefix that classesDir puts before the
        // folder path.
        String workflows = new String(Files.readAllBytes(
                new File(classes.substring(6), "workflow/instance/workflows.xml").toPath()), StandardCharsets.UTF_8);
        assertContains(workflows, "<workflow name=\"LEAVE-1\" type=\"URL\" location=\"MAINTWorkflow.do\"/>");

        assertEquals("Y", single("select is_use from wf_c_type where flow_type = ?", "LEAVE-1"));
        assertEquals("请假", single("select flow_name from wf_c_type where flow_code = ? and flow_version = ?", "LEAVE", "1"));
        // 7 step rows and 8 event rows; the join 7 is among the step rows, where its in_pattern is
        // AND, even though the run XML has no step element for it.
        assertEquals(7, rows("wf_c_step", "LEAVE-1"));
        assertEquals(8, rows("wf_c_event", "LEAVE-1"));
        assertEquals("leave/apply.jsp|2|DRAFT", single("select url || '|' || time_limit || '|' || busi_status"
                + " from wf_c_step where flow_type = ? and step_id = 3", "LEAVE-1"));
        assertEquals("AND", single("select in_pattern from wf_c_step where flow_type = ? and step_id = 7", "LEAVE-1"));
        assertEquals("退回|5|3|1", single("select event_name || '|' || from_step_id || '|' || to_step_id || '|' || pri_level"
                + " from wf_c_event where flow_type = ? and event_id = 53", "LEAVE-1"));
        // Exactly one history row records the add, with the worker's code and an operate date.
        assertEquals(1, count("select count(*) from wf_c_flowfile_his where flow_type = ? and worker_code = 'admin'"
                + " and operate_type = '增加' and operate_date is not null", "LEAVE-1"));

        // Deploying version 2 switches LEAVE-1 to N and marks LEAVE-2 Y.
        control.addFlowFile("admin", classes, Fixtures.design("2"));
        assertEquals("N", single("select is_use from wf_c_type where flow_type = ?", "LEAVE-1"));
        assertEquals("Y", single("select is_use from wf_c_type where flow_type = ?", "LEAVE-2"));
    }

    @Test
    public void updateFlowFileReplacesStepsAndEventsAndKeepsTheOldFiles() throws Exception {
        Fixtures.deploy(classes, "1");
        String oldRunXml = control.loadFlowRunFile("LEAVE-1");
        // Cuts out the 5→3 return line. Under (?s), the tempered pattern matches from a
        // <connector> with no </connector> in between up to <from>5</from><to>3</to>, then lazily
        // up to its own closing tag, so only that one connector is removed.
        String changed = Fixtures.design("1").replace("人事审批", "人事复核")
                .replaceFirst("(?s)<connector>((?!</connector>).)*<from>5</from>\\s*<to>3</to>.*?</connector>", "");

        // Run by worker hr so the history row checked below can be told apart by its worker code.
        control.updateFlowFile("hr", classes, changed);

        // The update replaces rows in place: still one type row and 7 steps, and the events drop
        // from 8 to 7 with event 53 gone.
        assertEquals(1, rows("wf_c_type", "LEAVE-1"));
        assertEquals(7, rows("wf_c_step", "LEAVE-1"));
        assertEquals(7, rows("wf_c_event", "LEAVE-1"));
        assertEquals(0, count("select count(*) from wf_c_event where flow_type = ? and event_id = 53", "LEAVE-1"));
        assertEquals("人事复核", single("select step_name from wf_c_step where flow_type = ? and step_id = 6", "LEAVE-1"));
        assertEquals(changed, control.loadFlowFile("LEAVE-1"));
        assertContains(control.loadFlowRunFile("LEAVE-1"), "<step id=\"6\" name=\"人事复核\">");

        assertEquals(1, count("select count(*) from wf_c_flowfile_his where flow_type = ? and operate_type = '修改'"
                + " and worker_code = 'hr'", "LEAVE-1"));
        // The update's history row keeps the design and run XML from before the change, not the
        // new ones.
        assertEquals(Fixtures.design("1"), DBHelper.getSingalClob("select flow_xml from wf_c_flowfile_his"
                + " where operate_type = '修改'", new Object[][]{}));
        assertEquals(oldRunXml, DBHelper.getSingalClob("select run_xml from wf_c_flowfile_his"
                + " where operate_type = '修改'", new Object[][]{}));
    }

    @Test
    public void deleteWorkflowEmptiesTheTypesTablesOnly() throws Exception {
        Fixtures.deploy(classes, "1");
        // Two versions are deployed so the test can show that deleting LEAVE-1 leaves LEAVE-2
        // whole.
        Fixtures.deploy(classes, "2");

        new CompilerFlowFileImpl().deleteWorkflow("LEAVE-1");

        for (String table : new String[]{"wf_c_step", "wf_c_event", "wf_c_flowfile", "wf_c_type"}) {
            assertEquals(table, 0, rows(table, "LEAVE-1"));
        }
        // LEAVE-2 keeps its 7 steps, 8 events, 1 file row and 1 type row.
        assertEquals(7, rows("wf_c_step", "LEAVE-2"));
        assertEquals(8, rows("wf_c_event", "LEAVE-2"));
        assertEquals(1, rows("wf_c_flowfile", "LEAVE-2"));
        assertEquals(1, rows("wf_c_type", "LEAVE-2"));
    }

    @Test
    public void namesWithMarkupMissingPrioritiesAndLongStepIdsCompile() throws Exception {
        // Builds a harder design: entities in a step name; priority properties removed wherever
        // one comes right before changeBusiStateTo (String.replace cuts every match); and a new
        // step 33 with lines to and from step 3.
        String design = Fixtures.design("1").replace("人事审批", "人事 &amp; &lt;总监&gt; &quot;审批&quot;")
                .replace("<property name=\"priority\"><value>1</value></property>\n"
                        + "          <property name=\"changeBusiStateTo\">", "<property name=\"changeBusiStateTo\">")
                .replace("</states>", "<state typeName=\"ManualActivity\" id=\"33\"><propertyList>"
                        + "<property name=\"ActivityName\"><value>补充材料</value></property></propertyList>"
                        + "<description></description></state></states>")
                .replace("</connectors>", connector(3, 33) + connector(33, 3) + "</connectors>");

        control.addFlowFile("admin", classes, design);

        SAXReader reader = new SAXReader();
        // Parsing decodes the entities, so matching the plain text shows the name was escaped once
        // in the run XML; the feature stops the parser from loading an external DTD.
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document runXml = reader.read(new StringReader(control.loadFlowRunFile("LEAVE-1")));
        assertEquals("人事 & <总监> \"审批\"", runXml.valueOf("//step[@id='6']/@name"));
        // 10 events: the design's 8 plus the two new lines.
        assertEquals(10, rows("wf_c_event", "LEAVE-1"));
        // Joining the ends as plain digits would give 333 for both 3→33 and 33→3; the ids come out
        // as 333 and 3303, and the distinct count below confirms all 10 differ.
        assertEquals("333", runXml.valueOf("//step[@id='3']//action[@name='3-33']/@id"));
        assertEquals("3303", runXml.valueOf("//step[@id='33']//action[@name='33-3']/@id"));
        assertEquals(10, count("select count(distinct event_id) from wf_c_event where flow_type = ?", "LEAVE-1"));
        // The line from 3 to 4 lost its priority, so pri_level is stored as null, not 0.
        assertNull(single("select pri_level from wf_c_event where flow_type = ? and from_step_id = 3 and to_step_id = 4",
                "LEAVE-1"));
    }

    private static String connector(int from, int to) {
        return "<connector><propertyList><property name=\"lineName\"><value>" + from + "-" + to + "</value></property>"
                + "</propertyList><from>" + from + "</from><to>" + to + "</to><description></description></connector>";
    }

    @Test
    public void aDesignTheDatabaseRefusesFailsTheDeployAndChangesNothing() throws Exception {
        // $0$0 writes the matched 5→3 connector twice, producing a duplicated line that the deploy
        // must fail on.
        String doubledLine = Fixtures.design("1")
                .replaceFirst("(?s)<connector>((?!</connector>).)*<from>5</from>\\s*<to>3</to>.*?</connector>", "$0$0");
        try {
            control.addFlowFile("admin", classes, doubledLine);
            fail("addFlowFile");
        } catch (RuntimeException expected) {
        }
        // No type row remains, so the failed add left nothing half-written.
        assertEquals(0, rows("wf_c_type", "LEAVE-1"));

        Fixtures.deploy(classes, "1");
        try {
            control.updateFlowFile("hr", classes, doubledLine);
            fail("updateFlowFile");
        } catch (RuntimeException expected) {
        }
        // After the failed update, the 8 events and the original design text from the earlier
        // deploy are still in place.
        assertEquals(8, rows("wf_c_event", "LEAVE-1"));
        assertEquals(Fixtures.design("1"), control.loadFlowFile("LEAVE-1"));
    }

    @Test
    public void loadingAnUnknownTypeIsFileNotFound() {
        // Both loads of a type never deployed throw FileNotFoundException rather than returning
        // null.
        try {
            control.loadFlowFile("NONE-1");
            fail("loadFlowFile");
        } catch (FileNotFoundException expected) {
        }
        try {
            control.loadFlowRunFile("NONE-1");
            fail("loadFlowRunFile");
        } catch (FileNotFoundException expected) {
        }
    }
}
