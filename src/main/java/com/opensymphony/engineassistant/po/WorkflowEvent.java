/*
 * Describes one transition between two steps as a plain bean. fromStepId and toStepId name its
 * ends, actionId identifies it, and the getters and setters pass values through unchanged. In the
 * tests event 53, 退回, runs from step 5 to step 3 with priority 1 and url leave/back.jsp. Event 78,
 * 归档, carries changeStateTo DONE and exeBusiComponent leaveArchive.
 */
package com.opensymphony.engineassistant.po;

/**
 * 工作流事件，即节点间的连线（wf_c_event）
 */
public class WorkflowEvent {

    /**
     * Ids in the tests come from the compiled design: a line from step 3 to 33 gets 333 and one
     * from 33 to 3 gets 3303, so the two never clash.
     */
    private Long actionId;
    private String actionName;
    private Long fromStepId;
    private Long toStepId;
    private String joinType;
    private String splitType;
    /**
     * Boxed Integer, so a line drawn without a priority keeps null; the tests read pri_level back
     * as null for such a line rather than 0.
     */
    private Integer priLevel;
    private String restrictRule;
    private String url;
    private String changeBusiStateTo;
    /**
     * Kept as text; in the tests the archive event's value is DONE.
     */
    private String changeStateTo;
    private String exeBusiComponent;
    private String memo;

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

    public Long getFromStepId() {
        return fromStepId;
    }

    public void setFromStepId(Long fromStepId) {
        this.fromStepId = fromStepId;
    }

    public Long getToStepId() {
        return toStepId;
    }

    public void setToStepId(Long toStepId) {
        this.toStepId = toStepId;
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

    public Integer getPriLevel() {
        return priLevel;
    }

    public void setPriLevel(Integer priLevel) {
        this.priLevel = priLevel;
    }

    public String getRestrictRule() {
        return restrictRule;
    }

    public void setRestrictRule(String restrictRule) {
        this.restrictRule = restrictRule;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getChangeBusiStateTo() {
        return changeBusiStateTo;
    }

    public void setChangeBusiStateTo(String changeBusiStateTo) {
        this.changeBusiStateTo = changeBusiStateTo;
    }

    public String getChangeStateTo() {
        return changeStateTo;
    }

    public void setChangeStateTo(String changeStateTo) {
        this.changeStateTo = changeStateTo;
    }

    public String getExeBusiComponent() {
        return exeBusiComponent;
    }

    public void setExeBusiComponent(String exeBusiComponent) {
        this.exeBusiComponent = exeBusiComponent;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
