/*
 * Tests WorkflowFileControllImpl against a database that setUp fills before each test: two
 * deployed LEAVE versions, a TRIP-3 type row added by hand, and three entries. The catalogue test
 * reads types by code, by entry id and as a quoted list. The save test round-trips every editable
 * column. The binding test ties a business table row to an entry, and the progress test reads
 * visited steps, current steps and the design file. Each test relies on setUp's display_no values
 * and entry states.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.engineassistant.po.Process;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.opensymphony.engineassistant.util.Fixtures.exec;
import static com.opensymphony.engineassistant.util.Fixtures.single;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The catalogue, business binding and instance progress, over LEAVE-1 (disabled by LEAVE-2),
 * LEAVE-2 and TRIP-3, with entries the engine would leave behind.
 */
public class WorkflowFileControllImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final WorkflowFileControllImpl control = new WorkflowFileControllImpl();

    @Before
    public void setUp() throws Exception {
        Fixtures.clear();
        String classes = Fixtures.classesDir(tmp);
        // After Fixtures.clear an empty catalogue yields null, not an empty list, so this check
        // has to run before anything is deployed.
        assertNull(control.getWorkflowList());
        Fixtures.deploy(classes, "1");
        Fixtures.deploy(classes, "2");
        exec("insert into wf_c_type(flow_type,flow_code,flow_version,flow_name,is_use,is_show,display_no)"
                + " values (?,?,?,?,?,?,?)", "TRIP-3", "TRIP", "3", "出差", "Y", "Y", 2);
        // Fixed display numbers (LEAVE-1 0, LEAVE-2 1, TRIP-3 2) make the list order the same on
        // every run.
        exec("update wf_c_type set display_no = ? where flow_type = ?", 1, "LEAVE-2");
        exec("update wf_c_type set display_no = ? where flow_type = ?", 0, "LEAVE-1");
        // Entry 100 is LEAVE-2 in state 1, 101 is LEAVE-2 in state 4, and 102 is LEAVE-1 in state
        // 1; later tests pick among them by state and type.
        exec("insert into wf_c_entry(entry_id,flow_type,state) values (?,?,?)", 100, "LEAVE-2", 1);
        exec("insert into wf_c_entry(entry_id,flow_type,state) values (?,?,?)", 101, "LEAVE-2", 4);
        exec("insert into wf_c_entry(entry_id,flow_type,state) values (?,?,?)", 102, "LEAVE-1", 1);
    }

    private static List<String> types(List<Process> processes) {
        List<String> types = new ArrayList<String>();
        for (Process p : processes) {
            types.add(p.getWorkflowType());
        }
        return types;
    }

    @Test
    public void catalogueListsTypesAndFindsTheNewestEnabledVersion() {
        // LEAVE-1 comes last even though its display_no of 0 is the lowest, so the order is not by
        // display_no alone.
        assertEquals(Arrays.asList("LEAVE-2", "TRIP-3", "LEAVE-1"), types(control.getWorkflowList()));

        // Lookup by the code "LEAVE" returns version 2 rather than version 1, with display_no 1
        // and is_use Y.
        Process leave = control.getWorkflowInfo("LEAVE");
        assertEquals("LEAVE-2", leave.getWorkflowType());
        assertEquals("2", leave.getVersion());
        assertEquals("请假", leave.getName());
        assertEquals(Long.valueOf(1), leave.getDisplayNo());
        assertEquals("Y", leave.getIsRunning());
        assertEquals("LEAVE-2", control.getWorkflowType("LEAVE"));
        // Lookup by entry id follows the entry's own flow_type, so entry 102 still resolves to the
        // older LEAVE-1.
        assertEquals("LEAVE-2", control.getWorkflowInfo(100L).getWorkflowType());
        assertEquals("LEAVE-1", control.getWorkflowInfo(102L).getWorkflowType());
        // The result joins single-quoted types across both codes with commas, and it includes the
        // older LEAVE-1; an unknown code gives an empty string rather than null.
        assertEquals("'TRIP-3','LEAVE-2','LEAVE-1'", control.getAllWorkflowTypes(new String[]{"LEAVE", "TRIP"}));

        assertNull(control.getWorkflowInfo("NONE"));
        assertNull(control.getWorkflowType("NONE"));
        assertNull(control.getWorkflowInfo(999L));
        assertEquals("", control.getAllWorkflowTypes(new String[]{"NONE"}));
    }

    @Test
    public void saveWorkflowBaseInfoWritesEveryEditableColumn() {
        Process p = control.getWorkflowInfo("TRIP");
        p.setName("出差申请");
        p.setDesc("差旅");
        p.setFlowListUrl("trip/list.jsp");
        p.setDisplayNo(0L);
        p.setIsRunning("Y");
        p.setIsShowInMyJob("N");
        p.setTableName("trip_form");
        p.setWfIdColName("wf_id");
        p.setWfStatusColName("state");
        p.setTableKeyColName("form_id");
        control.saveWorkflowBaseInfo(p);

        // Saving TRIP-3 with display_no 0 moves it to the head of the list, so get(0) is the saved
        // row.
        Process saved = control.getWorkflowList().get(0);
        assertEquals("TRIP-3", saved.getWorkflowType());
        // Code and version are not among the edited fields and must come back unchanged as TRIP
        // and 3.
        assertEquals("TRIP|3", saved.getCode() + "|" + saved.getVersion());
        assertEquals("出差申请|差旅|trip/list.jsp|0|Y|N|trip_form|wf_id|state|form_id",
                saved.getName() + "|" + saved.getDesc() + "|" + saved.getFlowListUrl() + "|" + saved.getDisplayNo()
                        + "|" + saved.getIsRunning() + "|" + saved.getIsShowInMyJob() + "|" + saved.getTableName()
                        + "|" + saved.getWfIdColName() + "|" + saved.getWfStatusColName() + "|" + saved.getTableKeyColName());
    }

    @Test
    public void businessRecordIsBoundToItsEntryAndGetsItsState() {
        // An existing table is kept, so the delete clears any rows an earlier run left behind.
        exec("create table if not exists leave_form (form_id number(10), wf_id number(20), state varchar2(20))");
        exec("delete from leave_form");
        exec("insert into leave_form(form_id) values (?)", 7);
        exec("insert into leave_form(form_id) values (?)", 8);
        Process p = control.getWorkflowInfo("LEAVE");
        p.setTableName("leave_form");
        p.setWfIdColName("wf_id");
        p.setWfStatusColName("state");
        p.setTableKeyColName("form_id");
        control.saveWorkflowBaseInfo(p);

        Process bound = control.getWorkflowInfo(100L);
        // The init call writes entry id 100 into wf_id of the row whose form_id is "7"; the next
        // call then sets the state for that entry.
        control.updateBusinessInfoForInit(bound, 100L, "7");
        control.updateBusinessInfo(bound, 100L, "CHECKING");

        assertEquals("100|CHECKING", single("select wf_id || '|' || state from leave_form where form_id = ?", 7));
        // Row 8 keeps a null wf_id, which shows the binding touches only the keyed row.
        assertNull(single("select wf_id from leave_form where form_id = ?", 8));
    }

    @Test
    public void entryProgressAndDefinitionAreReadBack() throws Exception {
        // Step 3 is recorded twice, and the visited list must hold it only once.
        for (int step : new int[]{3, 2, 3}) {
            exec("insert into wf_c_historystep(entry_id,step_id) values (?,?)", 100, step);
        }
        exec("insert into wf_c_currentstep(entry_id,step_id) values (?,?)", 100, 5);
        exec("insert into wf_c_currentstep(entry_id,step_id) values (?,?)", 100, 6);

        String[] info = control.loadEntryRunInfo(100L);
        String[] visited = info[0].split(",");
        // Visited steps are sorted before comparing because their order is not fixed; current
        // steps are compared directly as "5,6".
        Arrays.sort(visited);
        assertArrayEquals(new String[]{"2", "3"}, visited);
        assertEquals("5,6", info[1]);
        // An entry with no steps gives two empty strings, not null.
        assertArrayEquals(new String[]{"", ""}, control.loadEntryRunInfo(101L));

        // Entry 100 belongs to LEAVE-2, so its design is the one deployed as version 2; an unknown
        // entry throws FileNotFoundException.
        assertEquals(Fixtures.design("2"), control.loadFlowFileByEntryId(100L));
        try {
            control.loadFlowFileByEntryId(999L);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void availableInstancesAreTheTypesEntriesInState1() {
        // Entry 101 (state 4) and entry 102 (LEAVE-1) are left out, and a type with no such
        // entries gives null.
        assertArrayEquals(new Long[]{100L}, new WorkflowTest().getAvailableWorkflowInstances("LEAVE-2"));
        assertNull(new WorkflowTest().getAvailableWorkflowInstances("TRIP-3"));
    }
}
