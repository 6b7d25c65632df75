/*
 * Declares deploying a designer XML under a worker's code, and removing everything stored for one
 * workflow type.
 */
package com.opensymphony.engineassistant.util;

/**
 * 流程设计文件编译：把设计器的流程图编译为运行文件并保存到数据库
 */
public interface CompilerFlowFile {
	public void compileWorkflow(String workerCode, String baseClassRealDir, String strXml);
	public void deleteWorkflow(String workflowType);
}
