/*
 * Holds one step definition as a plain bean that the runtime lookups fill and return; in the tests
 * getActivityInfo gives step 3 the type ManualActivity, url leave/apply.jsp, timeLimit 2 and
 * busiStatus DRAFT. The setters store values as given, so actions is the caller's own list object
 * and stays null until it is set.
 */
package com.opensymphony.engineassistant.po;

import java.util.List;

/**
 * 工作流节点（wf_c_step）
 */
public class WorkflowActivity {

    private String flowType;
    private Long stepId;
    private String stepName;
    private String stepType;
    private String url;
    /**
     * Join and split kinds are free text rather than an enum, so no value is rejected here.
     */
    private String joinType;
    private String splitType;
    /**
     * A boxed Long, so a step without a limit can hold null instead of 0.
     */
    private Long timeLimit;
    private String busiStatus;
    private String memo;
    /**
     * The events leaving this step; getCurrentSteps fills it highest priority first, for example
     * 57 before 53 for step 5, and step 5 carries two events while step 6 carries one.
     */
    private List<WorkflowEvent> actions;

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getSplitType() {
        return splitType;
    }

    public void setSplitType(String splitType) {
        this.splitType = splitType;
    }

    public Long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(Long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public String getBusiStatus() {
        return busiStatus;
    }

    public void setBusiStatus(String busiStatus) {
        this.busiStatus = busiStatus;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public List<WorkflowEvent> getActions() {
        return actions;
    }

    public void setActions(List<WorkflowEvent> actions) {
        this.actions = actions;
    }
}
