/*
 * Holds one workflow type record as a mutable bean. Each field is private and reached only through
 * its own getter and setter, with no checks, defaults or derived values, so a property reads back
 * exactly what was last set, null included. The one number, displayNo, is a boxed Long, so null
 * stands for unset rather than zero. The flags isRunning and isShowInMyJob are Strings, not
 * booleans, so their allowed values are whatever callers store; the shown tests store Y and N in
 * wf_c_type.is_use.
 */
package com.opensymphony.engineassistant.po;

/**
 * 工作流程类型（wf_c_type）
 */
public class Process {

    private String code;
    private String name;
    /**
     * Kept as text, not a number: the tests deploy versions "1" and "2" of code LEAVE and then
     * look them up as the types LEAVE-1 and LEAVE-2.
     */
    private String version;
    private String workflowType;
    private String desc;
    private Long displayNo;
    private String flowListUrl;
    private String tableName;
    private String wfIdColName;
    private String wfStatusColName;
    private String tableKeyColName;
    /**
     * A String flag, so nothing here limits it to two values or turns null into false.
     */
    private String isRunning;
    private String isShowInMyJob;
    /**
     * flowXml and runXml each hold a whole XML document as one String; the tests read the
     * designer's text back through loadFlowFile unchanged, and the compiled text through
     * loadFlowRunFile.
     */
    private String flowXml;
    private String runXml;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Long getDisplayNo() {
        return displayNo;
    }

    public void setDisplayNo(Long displayNo) {
        this.displayNo = displayNo;
    }

    public String getFlowListUrl() {
        return flowListUrl;
    }

    public void setFlowListUrl(String flowListUrl) {
        this.flowListUrl = flowListUrl;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getWfIdColName() {
        return wfIdColName;
    }

    public void setWfIdColName(String wfIdColName) {
        this.wfIdColName = wfIdColName;
    }

    public String getWfStatusColName() {
        return wfStatusColName;
    }

    public void setWfStatusColName(String wfStatusColName) {
        this.wfStatusColName = wfStatusColName;
    }

    public String getTableKeyColName() {
        return tableKeyColName;
    }

    public void setTableKeyColName(String tableKeyColName) {
        this.tableKeyColName = tableKeyColName;
    }

    public String getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(String isRunning) {
        this.isRunning = isRunning;
    }

    public String getIsShowInMyJob() {
        return isShowInMyJob;
    }

    public void setIsShowInMyJob(String isShowInMyJob) {
        this.isShowInMyJob = isShowInMyJob;
    }

    public String getFlowXml() {
        return flowXml;
    }

    public void setFlowXml(String flowXml) {
        this.flowXml = flowXml;
    }

    public String getRunXml() {
        return runXml;
    }

    public void setRunXml(String runXml) {
        this.runXml = runXml;
    }
}
