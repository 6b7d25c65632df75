/*
 * Carries one review opinion on a workflow entry as a plain bean: private fields with a getter and
 * setter each, and no validation or defaults. The ids are boxed Longs, so any of them may be null
 * when unset. stepName, actionName and callerName travel beside their ids as copies of the text.
 * opinionTime is a String, not a date type, so its format is whatever the writer stored.
 */
package com.opensymphony.engineassistant.po;

/**
 * 审核意见（wf_j_historyoperation）
 */
public class WfJHistoryoperation {

    /**
     * No id is generated here; whoever saves or loads the record sets it.
     */
    private Long id;
    private Long entryId;
    private Long stepId;
    private String stepName;
    private Long actionId;
    private String actionName;
    private String caller;
    private String callerName;
    private String opinion;
    private String opinionTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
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

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public String getOpinionTime() {
        return opinionTime;
    }

    public void setOpinionTime(String opinionTime) {
        this.opinionTime = opinionTime;
    }
}
