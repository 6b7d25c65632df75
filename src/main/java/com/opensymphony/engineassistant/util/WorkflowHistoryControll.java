package com.opensymphony.engineassistant.util;

import com.opensymphony.engineassistant.po.WfJHistoryoperation;

import java.util.List;

/**
 * 工作流各种操作历史记录操作
 * 
 */
public interface WorkflowHistoryControll {  
    
    /**
     * 保存审核意见
     * @param opinion
     */
   public void saveApproveOpinion(WfJHistoryoperation opinion);

   /***
    * 获取审核意见
    * @param entryId
    * @return List<WfJHistoryoperation> 
    */
    public List<WfJHistoryoperation> getApproveOpinion(Long entryId);
}
