/*
 * Exercises RunFlowFileInfoJdbcImpl, bound to LEAVE-1, over a freshly deployed leave design and
 * one entry, 1. Each test rewrites wf_c_currentstep through current() and then checks what
 * navigation returns. Results are compared as sorted id sets, so order is checked only where a
 * test reads a list by index. getCurrentSteps without a worker returns null when no step is
 * current, while the worker form returns an empty list when none of that worker's steps is left.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.engineassistant.po.WorkflowActivity;
import com.opensymphony.engineassistant.po.WorkflowEvent;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static com.opensymphony.engineassistant.util.Fixtures.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Runtime navigation over entry 1 of the deployed LEAVE-1, whose current steps each test sets as
 * the engine would.
 */
public class RunFlowFileInfoJdbcImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final RunFlowFileInfo info = new RunFlowFileInfoJdbcImpl("LEAVE-1");

    @Before
    public void setUp() throws Exception {
        Fixtures.clear();
        Fixtures.deploy(Fixtures.classesDir(tmp), "1");
        // Entry 1 of type LEAVE-1 is the only entry, which is why lookups through entry 2 return
        // null later.
        exec("insert into wf_c_entry(entry_id,flow_type,state) values (?,?,?)", 1, "LEAVE-1", 1);
    }

    /**
     * Replaces every current step of entry 1; calling it with no arguments leaves none.
     */
    private static void current(int... steps) {
        exec("delete from wf_c_currentstep");
        for (int step : steps) {
            exec("insert into wf_c_currentstep(entry_id,step_id) values (?,?)", 1, step);
        }
    }

    /**
     * TreeSet drops order and duplicates, so two lists compare equal when they hold the same step
     * ids.
     */
    private static Set<Long> ids(List<WorkflowActivity> steps) {
        Set<Long> ids = new TreeSet<Long>();
        for (WorkflowActivity step : steps) {
            ids.add(step.getStepId());
        }
        return ids;
    }

    private static Set<Long> ids(long... values) {
        Set<Long> ids = new TreeSet<Long>();
        for (long value : values) {
            ids.add(value);
        }
        return ids;
    }

    @Test
    public void nextStepsAfterAPlainStepAndThroughARouter() {
        current(2);
        // Action 23 from step 2 leads to step 3; action 78 is not offered from step 2, so the
        // answer is null.
        assertEquals(ids(3), ids(info.getNextSteps(1L, 23L)));
        assertNull(info.getNextSteps(1L, 78L));

        current(3);
        // Action 34 enters split 4, which passes straight through to its branches 5 and 6; the
        // split itself is not returned.
        assertEquals(ids(5, 6), ids(info.getNextSteps(1L, 34L)));
    }

    @Test
    public void nextStepsIntoAJoin() {
        current(5, 6);
        // With AND, acting on 5 while 6 is still current returns only the waiting branch 6; once 5
        // alone is current, the join is complete and step 8 follows.
        assertEquals("AND join still waits for the other branch", ids(6), ids(info.getNextSteps(1L, 57L)));
        current(5);
        assertEquals("AND join complete", ids(8), ids(info.getNextSteps(1L, 57L)));

        // Switching the join to XOR makes it pass on the first arrival, so step 8 follows even
        // while 6 is current.
        exec("update wf_c_step set in_pattern = ? where flow_type = ? and step_id = ?", "XOR", "LEAVE-1", 7);
        current(5, 6);
        assertEquals("XOR join", ids(8), ids(info.getNextSteps(1L, 57L)));
    }

    @Test
    public void currentStepsWithTheirActionsHighestPriorityFirst() {
        current(5);
        List<WorkflowActivity> steps = info.getCurrentSteps(1L);
        assertEquals(1, steps.size());
        assertEquals("部门审批", steps.get(0).getStepName());
        // The actions of step 5 come back ordered, 57 before 53.
        assertEquals(Long.valueOf(57), steps.get(0).getActions().get(0).getActionId());
        assertEquals(Long.valueOf(53), steps.get(0).getActions().get(1).getActionId());
        assertEquals(ids(5), ids(info.getCurrentStepsInfo(1L)));

        current();
        assertNull(info.getCurrentSteps(1L));
        assertNull(info.getCurrentStepsInfo(1L));
    }

    @Test
    public void currentStepsOfAWorkerFollowRolesAndPerEntryOverrides() {
        // zhang holds roles 10 and 20 and li only 20; wf_j_rrs gives step 5 to role 10 and step 6
        // to role 20.
        exec("insert into org_worker(worker_code,worker_name) values (?,?)", "zhang", "张三");
        exec("insert into org_worker(worker_code,worker_name) values (?,?)", "li", "李四");
        exec("insert into org_worker_role(worker_code,role_id) values (?,?)", "zhang", 10);
        exec("insert into org_worker_role(worker_code,role_id) values (?,?)", "zhang", 20);
        exec("insert into org_worker_role(worker_code,role_id) values (?,?)", "li", 20);
        exec("insert into wf_j_rrs(flow_type,step_id,role_id) values (?,?,?)", "LEAVE-1", 5, 10);
        exec("insert into wf_j_rrs(flow_type,step_id,role_id) values (?,?,?)", "LEAVE-1", 6, 20);
        current(5, 6);

        List<WorkflowActivity> zhang = info.getCurrentSteps(1L, "zhang");
        assertEquals(ids(5, 6), ids(zhang));
        for (WorkflowActivity step : zhang) {
            // Filtering by worker keeps all of a step's actions: two for step 5 and one for step
            // 6.
            assertEquals(step.getStepId() == 5 ? 2 : 1, step.getActions().size());
        }
        assertEquals(ids(6), ids(info.getCurrentSteps(1L, "li")));

        // Per-entry role rows in wf_j_rrs_cr change the result: afterwards zhang still sees 5 and
        // 6, while li sees none.
        exec("insert into wf_j_rrs_cr(entry_id,step_id,role_id) values (?,?,?)", 1, 6, 10);
        exec("insert into wf_j_rrs_cr(entry_id,step_id,role_id) values (?,?,?)", 1, 5, 20);
        assertEquals("role override keeps step 6 for role 10", ids(5, 6), ids(info.getCurrentSteps(1L, "zhang")));
        assertEquals("role override removes step 6 for role 20", ids(), ids(info.getCurrentSteps(1L, "li")));

        // Per-entry worker rows in wf_j_rrs_cp take precedence: with step 6 given to wang and step
        // 5 to zhang, zhang sees only step 5 whatever his roles.
        exec("insert into wf_j_rrs_cp(entry_id,step_id,worker_code) values (?,?,?)", 1, 6, "wang");
        exec("insert into wf_j_rrs_cp(entry_id,step_id,worker_code) values (?,?,?)", 1, 5, "zhang");
        assertEquals("worker override removes step 6, roles not consulted", ids(5), ids(info.getCurrentSteps(1L, "zhang")));
    }

    @Test
    public void lookUpsOfEventsStepsAndTheFirstStep() {
        // Event lookups by type and by entry return the same stored data; an unknown action, or an
        // entry that does not exist, yields null.
        WorkflowEvent back = info.getEventInfo("LEAVE-1", 53L);
        assertEquals("退回|5|3|1|leave/back.jsp", back.getActionName() + "|" + back.getFromStepId() + "|"
                + back.getToStepId() + "|" + back.getPriLevel() + "|" + back.getUrl());
        WorkflowEvent archive = info.getEventInfo(1L, 78L);
        assertEquals("归档|DONE|leaveArchive", archive.getActionName() + "|" + archive.getChangeStateTo() + "|"
                + archive.getExeBusiComponent());
        assertNull(info.getEventInfo("LEAVE-1", 99L));
        assertNull(info.getEventInfo(2L, 78L));

        // Step lookups by entry return the definition row; an unknown step id yields null.
        WorkflowActivity apply = info.getActivityInfo(1L, 3L);
        assertEquals("填写申请|ManualActivity|leave/apply.jsp|2|DRAFT", apply.getStepName() + "|" + apply.getStepType()
                + "|" + apply.getUrl() + "|" + apply.getTimeLimit() + "|" + apply.getBusiStatus());
        assertNull(info.getActivityInfo(1L, 99L));

        // findFirstStep takes the code LEAVE, not the type LEAVE-1, and accepts a null inputs map;
        // it returns step 2 with its action 23, or null for an unknown code.
        WorkflowActivity first = info.findFirstStep("LEAVE", null);
        assertEquals(Long.valueOf(2), first.getStepId());
        assertEquals(Long.valueOf(23), first.getActions().get(0).getActionId());
        assertNull(info.findFirstStep("NONE", null));

        // getNextStepId gives the target of an action leaving the given step: 57 from 5 leads to
        // the join 7, while 23 does not leave step 5, so the result is null.
        assertEquals(Long.valueOf(7), info.getNextStepId(5L, 57L));
        assertNull(info.getNextStepId(5L, 23L));
    }
}
