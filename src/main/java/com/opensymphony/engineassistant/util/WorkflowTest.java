/*
 * Collects the ids of instances of one flow type whose state is 1 and returns them as an array of
 * longs, or null when none match.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.db.DBHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class WorkflowTest {

    public Long[] getAvailableWorkflowInstances(String workflowType){
        String sql = "select ENTRY_ID from WF_C_ENTRY where state = ? and FLOW_TYPE= ? ";
        List list = DBHelper.query(sql, new Object[][]{{1,workflowType}});
        Long[] entryIds = null;
        if(list!=null && ! list.isEmpty()){
            entryIds = new Long[list.size()];
            Map map = null;
            for(int i = 0;i < list.size();i++){
                map = (Map)list.get(i);
                // ENTRY_ID comes back as a BigDecimal and is narrowed to a long.
                entryIds[i] = ((BigDecimal)map.get("ENTRY_ID")).longValue();
            }
            return entryIds;
        }
        return entryIds;
    }
}
