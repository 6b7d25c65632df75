/*
 * Declares the runtime navigation queries for a workflow instance: which steps are current,
 * optionally narrowed to one worker; where an action leads; and the stored definitions of events
 * and steps. Lookups are keyed by entry id, by workflow type, or, for findFirstStep, by the code
 * without its version.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.engineassistant.po.WorkflowActivity;
import com.opensymphony.engineassistant.po.WorkflowEvent;

import java.util.List;
import java.util.Map;

/**
 * 流程运行信息：实例的当前节点、后续节点、事件及节点定义
 */
public interface RunFlowFileInfo {
	public List<WorkflowActivity> getNextSteps(Long entryId, Long actionId);
	public List<WorkflowActivity> getCurrentSteps(Long entryId);
	public List<WorkflowActivity> getCurrentSteps(Long entryId, String workerCode);
	public List<WorkflowActivity> getCurrentStepsInfo(Long entryId);
	public WorkflowEvent getEventInfo(String workflowType, Long actionId);
	public WorkflowEvent getEventInfo(Long entryId, Long actionId);
	public WorkflowActivity getActivityInfo(Long entryId, Long stepId);
	public WorkflowActivity findFirstStep(String workflowCode, Map inputs);
	public Long getNextStepId(Long stepId, Long actionId);
}
