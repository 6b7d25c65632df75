/*
 * Declares storage operations for workflows. Callers can list processes, map workflow codes to
 * flow types, and load definition or run text by flow type or by entry. They can also add or
 * update a definition from an XML string for a worker, and read or save process and per-entry
 * business information. As an interface it holds no state or logic; implementations decide storage
 * and formats.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.engineassistant.po.Process;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Access to stored workflow definition and run files, keyed by workflowType. Load methods
 * declare FileNotFoundException, so callers must handle an absent file.
 */
public interface WorkflowFileControll {
	public List<Process> getWorkflowList();
	public String getWorkflowType(String workflowCode);
	public String getAllWorkflowTypes(String[] workflowCodes);
	public String loadFlowRunFile(String workflowType) throws FileNotFoundException;
	public String loadFlowFile(String workflowType) throws FileNotFoundException;
	public String loadFlowFileByEntryId(Long entryId) throws FileNotFoundException;
	public String[] loadEntryRunInfo(Long entryId);
	public void addFlowFile(String workerCode,String baseClassRealDir,String strXml);
	public void updateFlowFile(String workerCode,String baseClassRealDir,String strXml);
	public Process getWorkflowInfo(Long entryId);
	public Process getWorkflowInfo(String workflowCode);
	public void saveWorkflowBaseInfo(Process process);
	public void updateBusinessInfoForInit(Process process, Long entryId,String busiId);
	public void updateBusinessInfo(Process process, Long entryId,String nextStep);
}
