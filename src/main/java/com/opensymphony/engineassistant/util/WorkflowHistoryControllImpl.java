/*
 * Stores and reads approval opinions for workflow instances in WF_J_HISTORYOPERATION, one row per
 * opinion, through DBHelper. Saving gives each row the next id and the database time. Reading
 * returns an instance's rows oldest first as WfJHistoryoperation objects.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.db.DBHelper;
import com.opensymphony.engineassistant.po.WfJHistoryoperation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 工作流各种操作历史记录操作
 * 
 */
public class WorkflowHistoryControllImpl implements WorkflowHistoryControll {

    /**
     * The id is computed inside the insert as the current maximum plus one, and nvl makes the
     * first row's id 1. opinion_time is set by sysdate, not by the caller.
     */
    public void saveApproveOpinion(WfJHistoryoperation opinion) {
        String sql = "insert into WF_J_HISTORYOPERATION (id,entry_id,step_id,step_name,action_id,action_name,caller,caller_name,opinion,opinion_time) " +
                " values ((select nvl(max(id),0)+1 from WF_J_HISTORYOPERATION),?,?,?,?,?,?,?,?,sysdate)";
        DBHelper.exeSql(sql, new Object[][]{{
                opinion.getEntryId(),
                opinion.getStepId(),
                opinion.getStepName(),
                opinion.getActionId(),
                opinion.getActionName(),
                opinion.getCaller(),
                opinion.getCallerName(),
                opinion.getOpinion()
        }});
    }

    /**
     * Returns null only when the query itself yields null, and an empty list when there are no
     * rows. The caller name comes from the getworkername database function, not the stored
     * caller_name column, and the time is formatted to text by to_char.
     */
    public List<WfJHistoryoperation> getApproveOpinion(Long entryId) {
        String sql = "select t.*,getworkername(t.CALLER) workerName," +
                "to_char(t.OPINION_TIME,'yyyy-MM-dd hh24:mi:ss') operation_time " +
                "from WF_J_HISTORYOPERATION t where entry_id = ? order by opinion_time asc";
        List result  =DBHelper.query(sql, new Object[][]{{entryId}});
        List<WfJHistoryoperation> list  = null;
        WfJHistoryoperation vo = null;
        if(result!=null){
             list = new ArrayList<WfJHistoryoperation>();
             for(int i=0;i<result.size();i++){
                 vo  = new WfJHistoryoperation();
                 vo.setId(((BigDecimal)((Map)result.get(i)).get("ID")).longValue());
                 vo.setEntryId(((BigDecimal)((Map)result.get(i)).get("ENTRY_ID")).longValue());
                 // A null STEP_ID stays null, and missing names and opinion become empty strings.
                 // ID, ENTRY_ID, ACTION_ID, CALLER and the time have no null check.
                 vo.setStepId((((Map)result.get(i)).get("STEP_ID")==null)?null:(((BigDecimal)((Map)result.get(i)).get("STEP_ID")).longValue()) );
                 vo.setStepName(((Map)result.get(i)).get("STEP_NAME")==null?"":((Map)result.get(i)).get("STEP_NAME").toString());
                 vo.setActionId(((BigDecimal)((Map)result.get(i)).get("ACTION_ID")).longValue());
                 vo.setActionName(((Map)result.get(i)).get("ACTION_NAME")==null?"":((Map)result.get(i)).get("ACTION_NAME").toString());
                 vo.setCaller(((Map)result.get(i)).get("CALLER").toString());
                 vo.setCallerName(((Map)result.get(i)).get("WORKERNAME")==null?"":((Map)result.get(i)).get("WORKERNAME").toString());
                 vo.setOpinion(((Map)result.get(i)).get("OPINION")==null?"":((Map)result.get(i)).get("OPINION").toString());
                 vo.setOpinionTime(((Map)result.get(i)).get("OPERATION_TIME").toString());
                 list.add(vo);
             }
        }else  return list;
        return list;
    }
}
