/*
 * Tests that approval opinions saved through WorkflowHistoryControllImpl are read back per entry,
 * with the caller's display name joined from org_worker. setUp adds the worker zhang and an
 * opinion row 41 for entry 9, which must not appear when entry 1 is read.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.engineassistant.po.WfJHistoryoperation;
import org.junit.Before;
import org.junit.Test;

import java.util.Comparator;
import java.util.List;

import static com.opensymphony.engineassistant.util.Fixtures.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WorkflowHistoryControllImplTest {

    private final WorkflowHistoryControll history = new WorkflowHistoryControllImpl();

    @Before
    public void setUp() {
        Fixtures.clear();
        exec("insert into org_worker(worker_code,worker_name) values (?,?)", "zhang", "张三");
        exec("insert into wf_j_historyoperation(id,entry_id,action_id,caller,opinion_time) values (?,?,?,?,sysdate)",
                41, 9, 23, "zhang");
    }

    private static WfJHistoryoperation opinion(Long stepId, String stepName, long actionId, String actionName,
                                               String opinion) {
        WfJHistoryoperation vo = new WfJHistoryoperation();
        vo.setEntryId(1L);
        vo.setStepId(stepId);
        vo.setStepName(stepName);
        vo.setActionId(actionId);
        vo.setActionName(actionName);
        vo.setCaller("zhang");
        // This name differs from the org_worker name, so the assertion below shows where the name
        // that is read back comes from.
        vo.setCallerName("stored name");
        vo.setOpinion(opinion);
        return vo;
    }

    @Test
    public void savedOpinionsAreReadBackWithTheCallersName() {
        history.saveApproveOpinion(opinion(5L, "部门审批", 57, "同意", "同意请假"));
        // The second opinion leaves step id, step name and opinion text null.
        history.saveApproveOpinion(opinion(null, null, 53, "退回", null));

        List<WfJHistoryoperation> list = history.getApproveOpinion(1L);
        // The opinions are sorted by id because the read order is not fixed.
        list.sort(Comparator.comparing(WfJHistoryoperation::getId));
        assertEquals(2, list.size());

        WfJHistoryoperation first = list.get(0);
        // Ids 42 and 43 follow the pre-inserted 41, and the caller name is 张三 from org_worker
        // rather than the name set on the object.
        assertEquals("42|1|5|部门审批|57|同意|zhang|张三|同意请假", first.getId() + "|" + first.getEntryId() + "|"
                + first.getStepId() + "|" + first.getStepName() + "|" + first.getActionId() + "|" + first.getActionName()
                + "|" + first.getCaller() + "|" + first.getCallerName() + "|" + first.getOpinion());
        // The opinion time comes back as a yyyy-MM-dd HH:mm:ss string.
        assertTrue(first.getOpinionTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        WfJHistoryoperation second = list.get(1);
        assertEquals(Long.valueOf(43), second.getId());
        assertNull(second.getStepId());
        // A null step name and opinion come back as empty strings, while the null step id stays
        // null.
        assertEquals("||张三", second.getStepName() + "|" + second.getOpinion() + "|" + second.getCallerName());

        // An entry with no opinions gives an empty list, not null.
        assertTrue(history.getApproveOpinion(2L).isEmpty());
    }
}
