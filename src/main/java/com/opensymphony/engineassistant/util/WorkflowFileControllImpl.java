/*
 * Reads and writes workflow definitions and their runtime links through DBHelper SQL calls. Flow
 * XML and run XML are looked up by flow type, or through an instance's flow type. Type rows from
 * wf_c_type are turned into Process objects by one shared mapper. A business table named by a
 * Process is updated with the instance id and its current step, and these calls have an order:
 * updateBusinessInfoForInit first writes the instance id into the business row, and
 * updateBusinessInfo later finds that row by the same id to set its status. Storing a definition
 * is handed to a CompilerFlowFileImpl.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.db.DBHelper;
import com.opensymphony.engineassistant.po.Process;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 流程定义文件读写默认操作
 *
 */
public class WorkflowFileControllImpl implements WorkflowFileControll {

    /**
     * Creates a new compiler on each call and passes all three arguments straight through;
     * updateFlowFile does exactly the same, so adding and updating behave identically.
     */
    public void addFlowFile(String workerCode, String baseClassRealDir, String strXml) {
        CompilerFlowFile compiler = new CompilerFlowFileImpl();
        compiler.compileWorkflow(workerCode, baseClassRealDir, strXml);
    }

    public void updateFlowFile(String workerCode, String baseClassRealDir, String strXml) {
        CompilerFlowFile compiler = new CompilerFlowFileImpl();
        compiler.compileWorkflow(workerCode, baseClassRealDir, strXml);
    }

    @Override
    public String loadFlowRunFile(String flowType) throws FileNotFoundException {
        // A type with no run file is reported as FileNotFoundException, while a failing query reaches
        // the caller as it is. An empty clob is returned as is, unlike loadFlowFile.
        String sql = "select t.run_xml from wf_c_flowfile t where t.flow_type=?";
        String xml = DBHelper.getSingalClob(sql, new Object[][]{{flowType}});
        if (xml == null) {
            throw new FileNotFoundException("没有找到编码为：[" + flowType + "]的文件");
        }
        return xml;
    }

    /**
     * Reads the design XML for a type. A null clob and an empty string both count as not found, so
     * a row with blank flow_xml throws FileNotFoundException just as a missing row does.
     */
    public String loadFlowFile(String flowType) throws FileNotFoundException {
        String sql = "select t.flow_xml from wf_c_flowfile t where t.flow_type=?";
        String strXml = DBHelper.getSingalClob(sql, new Object[][]{{flowType}});
        if (strXml != null && !"".equals(strXml)) {
            return strXml;
        } else {
            throw new FileNotFoundException("没有找到编码为：[" + flowType + "]的文件");
        }
    }

    /**
     * Finds the definition through the instance: the entry row supplies the flow type, which is
     * joined to the file table. An unknown entry id and a type without stored XML both end in
     * FileNotFoundException.
     */
    public String loadFlowFileByEntryId(Long entryId) throws FileNotFoundException {
        String sql = " select b.flow_xml from wf_c_entry a ,wf_c_flowfile b where" +
                " a.flow_type=b.flow_type and a.entry_id=? ";
        String strXml = DBHelper.getSingalClob(sql, new Object[][]{{entryId}});
        if (strXml != null && !"".equals(strXml)) {
            return strXml;
        } else {
            throw new FileNotFoundException("没有找到实例编码为：[" + entryId + "]的流程定义文件");
        }
    }

    /**
     * Returns two comma-joined id lists for an instance. Index 0 holds the distinct steps from the
     * history table and index 1 the steps in the current-step table; each is an empty string when
     * its query has no rows.
     */
    public String[] loadEntryRunInfo(Long entryId) {

        String[] info = new String[2];
        String sql = "select distinct c.step_id from wf_c_historystep c where c.entry_id= ? ";
        List list = DBHelper.query(sql, new Object[][]{{entryId}});

        StringBuffer alreadyStr = new StringBuffer();
        String currentStepId = "";

        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // STEP_ID comes back as a BigDecimal and is written as a long, and null ids are
                // skipped. For history ids 2 and 5 the buffer becomes "2,5," and the trailing
                // comma is then removed, giving "2,5".
                BigDecimal si = (BigDecimal) ((Map) (list.get(i))).get("STEP_ID");
                if (si != null) alreadyStr.append(si.longValue() + ",");
            }
            alreadyStr = alreadyStr.deleteCharAt(alreadyStr.length() - 1);
        }

        sql = "select s.step_id from wf_c_currentstep s where s.entry_id= ? ";
        List currList = DBHelper.query(sql, new Object[][]{{entryId}});

        if (currList != null && currList.size() > 0) {
            for (int i = 0; i < currList.size(); i++) {
                // Unlike the history loop, this one has no null check on STEP_ID. The trailing
                // comma is cut the same way, so a single current step 7 yields "7".
                currentStepId += (((BigDecimal) ((Map) (currList.get(i))).get("STEP_ID")).longValue()) + ",";
            }
            currentStepId = currentStepId.substring(0,currentStepId.length()-1);
            System.out.println(currentStepId);
        }

        info[0] = alreadyStr.toString();
        info[1] = currentStepId;
        return info;
    }

    /**
     * Maps the type row of the instance's flow type, or returns null when the entry id matches no
     * row. FLOW_LIST_URL is not selected here, so the returned Process carries no list URL.
     */
    public Process getWorkflowInfo(Long entryId) {
        String sql = "select t.flow_type,\n" +
                "       t.flow_code,\n" +
                "       t.flow_version,\n" +
                "       t.flow_name,\n" +
                "       t.flow_memo,\n" +
                "       t.display_no,\n" +
                "       t.table_name,\n" +
                "       t.col_wf_id,\n" +
                "       t.col_state,\n" +
                "       t.col_key,\n" +
                "       t.is_use,\n" +
                "       t.is_show\n" +
                "  from wf_c_entry w, wf_c_type t\n" +
                " where w.flow_type = t.flow_type\n" +
                "   and w.entry_id = ? ";
        List list = DBHelper.query(sql, new Object[][]{{entryId}});
        if (list != null && list.size() > 0) {
            Map record = (Map) list.get(0);
            return this.fillProcess(record);
        }
        return null;
    }

    /**
     * Links a business record to a new instance. The table and column names come from the Process
     * and are formatted into the statement text, while the instance id and business id bind as
     * values. The key column is compared through to_char, so a text busiId can match a numeric
     * key.
     */
    public void updateBusinessInfoForInit(Process process, Long entryId, String busiId) {
        String sql = "update %s set %s=?  where to_char(%s) = ? ";
        sql = String.format(sql, process.getTableName(), process.getWfIdColName(), process.getTableKeyColName());
        DBHelper.exeSql(sql, new Object[][]{{entryId, busiId}});
    }

    /**
     * Sets the status column to nextStep on the row found by its workflow-id column. It therefore
     * reaches only rows that updateBusinessInfoForInit has already linked to entryId.
     */
    public void updateBusinessInfo(Process process, Long entryId, String nextStep) {
        String sql = "update %s set %s=?  where %s=? ";
        sql = String.format(sql, process.getTableName(), process.getWfStatusColName(), process.getWfIdColName());
        DBHelper.exeSql(sql, new Object[][]{{nextStep, entryId}});
    }

    /**
     * Takes the first row of the code's in-use versions sorted by flow_version descending, i.e.
     * the top version. Returns null when the code has no in-use version.
     */
    public Process getWorkflowInfo(String workflowCode) {
        String sql = "select t.flow_type,\n" +
                "       t.flow_code,\n" +
                "       t.flow_version,\n" +
                "       t.flow_name,\n" +
                "       t.flow_memo,\n" +
                "       t.display_no,\n" +
                "       t.table_name,\n" +
                "       t.col_wf_id,\n" +
                "       t.col_state,\n" +
                "       t.col_key,\n" +
                "       t.is_use,\n" +
                "       t.is_show\n" +
                " from wf_c_type t where t.flow_code=? and t.is_use='Y' order by t.flow_version desc";
        List result = DBHelper.query(sql, new Object[][]{{workflowCode}});
        if (result != null && result.size() > 0) {
            Map record = (Map) result.get(0);
            return this.fillProcess(record);
        }
        return null;
    }

    /**
     * Builds a Process from one result row keyed by upper-case column names. Type, code, version
     * and name are read with toString and so must be present. The other fields are set only when
     * their column value is non-null, and otherwise keep the Process defaults. DISPLAY_NO is read
     * as a BigDecimal and stored as a long.
     */
    private Process fillProcess(Map record) {
        Process p = new Process();
        p.setWorkflowType(record.get("FLOW_TYPE").toString());
        p.setCode(record.get("FLOW_CODE").toString());
        p.setVersion(record.get("FLOW_VERSION").toString());
        p.setName(record.get("FLOW_NAME").toString());
        if (record.get("FLOW_MEMO") != null) {
            p.setDesc(record.get("FLOW_MEMO").toString());
        }
        if(record.get("FLOW_LIST_URL")!=null){
            p.setFlowListUrl(record.get("FLOW_LIST_URL").toString());
        }
        if (record.get("DISPLAY_NO") != null) {
            p.setDisplayNo(((BigDecimal) record.get("DISPLAY_NO")).longValue());
        }
        if (record.get("TABLE_NAME") != null) {
            p.setTableName(record.get("TABLE_NAME").toString());
        }
        if (record.get("COL_WF_ID") != null) {
            p.setWfIdColName(record.get("COL_WF_ID").toString());
        }
        if (record.get("COL_STATE") != null) {
            p.setWfStatusColName(record.get("COL_STATE").toString());
        }
        if (record.get("COL_KEY") != null) {
            p.setTableKeyColName(record.get("COL_KEY").toString());
        }
        if (record.get("IS_USE") != null) {
            p.setIsRunning(record.get("IS_USE").toString());
        }
        if (record.get("IS_SHOW") != null) {
            p.setIsShowInMyJob(record.get("IS_SHOW").toString());
        }
        return p;
    }

    /**
     * Lists every type as a Process, in-use flag descending and then display number ascending.
     * Returns null rather than an empty list when the table has no rows. Only this query selects
     * FLOW_LIST_URL.
     */
    public List<Process> getWorkflowList() {
        List<Process> list = null;
        String sql = "select t.flow_type,\n" +
                "       t.flow_code,\n" +
                "       t.flow_version,\n" +
                "       t.flow_name,\n" +
                "       t.flow_memo,t.FLOW_LIST_URL,\n" +
                "       t.display_no,\n" +
                "       t.table_name,\n" +
                "       t.col_wf_id,\n" +
                "       t.col_state,\n" +
                "       t.col_key,\n" +
                "       t.is_use,\n" +
                "       t.is_show\n" +
                "  from wf_c_type t\n" +
                "  order by t.is_use desc,t.display_no asc";
        List<Map<String, Object>> result = DBHelper.query(sql, new Object[][]{});
        if (result != null && result.size() > 0) {
            list = new ArrayList<Process>();
            for (int i = 0; i < result.size(); i++) {
                Map<String, Object> record = result.get(i);
                list.add(this.fillProcess(record));
            }
        } else {
            return list;
        }

        return list;
    }

    /**
     * Uses the same selection as getWorkflowInfo(String) but returns only the flow type, or null
     * when the code has no in-use version.
     */
    public String getWorkflowType(String workflowCode) {
        String sql = "select t.flow_type from wf_c_type t where t.flow_code=? and t.is_use='Y' order by t.flow_version desc";
        List<Map<String, Object>> result = DBHelper.query(sql, new Object[][]{{workflowCode}});
        if (result != null && result.size() > 0) {
            return result.get(0).get("FLOW_TYPE").toString();
        }
        return null;
    }

    /**
     * Unlike getWorkflowType, this does not filter on is_use, so every version of each code
     * contributes its type. workflowCodes must hold at least one code so that the trailing comma
     * can be cut off.
     */
    public String getAllWorkflowTypes(String[] workflowCodes) {
        // one bind placeholder per workflow code
        String placeholders = "";
        for (String s : workflowCodes) {
            placeholders += "?,";
        }
        placeholders = placeholders.substring(0, placeholders.length() - 1);
        StringBuffer workflowTypes = new StringBuffer();
        String sql = "select t.flow_type from wf_c_type t where t.flow_code in (" + placeholders + ") order by t.flow_version desc";
        // The codes array is the single parameter set, bound in order to the placeholders built
        // above.
        List<Map<String, Object>> result = DBHelper.query(sql, new Object[][]{workflowCodes});
        if (result != null && result.size() > 0) {
            for (Map<String, Object> record : result) {
                // Each type is wrapped in single quotes and joined with commas, so types T1 and T2
                // give 'T1','T2'. With no rows the result is an empty string.
                workflowTypes.append("'" + record.get("FLOW_TYPE").toString() + "',");
            }
            workflowTypes.deleteCharAt(workflowTypes.length() - 1);
        }
        return workflowTypes.toString();
    }

    /**
     * Overwrites the editable columns of the type row chosen by flow type; code and version stay
     * unchanged. The bind values follow the order of the set clauses, with the flow type last for
     * the where clause.
     */
    public void saveWorkflowBaseInfo(Process process) {
        String sql = "update wf_c_type t\n" +
                "   set t.flow_name  = ?,\n" +
                "       t.flow_memo  = ?,\n" +
                "       t.FLOW_LIST_URL  = ?,\n" +
                "       t.display_no = ?,\n" +
                "       t.is_use     = ?,\n" +
                "       t.is_show    = ?,\n" +
                "       t.table_name = ?,\n" +
                "       t.col_wf_id  = ?,\n" +
                "       t.col_state  = ?,\n" +
                "       t.col_key    = ?\n" +
                " where t.flow_type = ?";
        DBHelper.exeSql(sql, new Object[][]{{
                process.getName(),
                process.getDesc(),
                process.getFlowListUrl(),
                process.getDisplayNo(),
                process.getIsRunning(),
                process.getIsShowInMyJob(),
                process.getTableName(),
                process.getWfIdColName(),
                process.getWfStatusColName(),
                process.getTableKeyColName(),
                process.getWorkflowType()
        }});
    }
}
