/*
 * Holds the names of the start and end steps, plus static checks that compare an activity or join
 * type with fixed strings. Each check returns false for null.
 */
package com.opensymphony.engineassistant.util;

/**
 * 工作流辅助类
 * 
 */
public class WorkflowUtil {

    public static final String WORKFLOW_START_STEP = "StartActivity";
    public static final String WORKFLOW_END_STEP = "EndActivity";

    public WorkflowUtil() {
    }
    
    /**
     * Prints true, because the boxed Boolean equals the autoboxed true.
     */
    public static void main(String[] args){
        Object ss = true;
        System.out.println(ss.equals(true));
    }

    public static boolean isRouterActivity(String activityType) {
        if ("RouterActivity".equals(activityType)) {
            return true;
        }
        return false;
    }

    public static boolean isJoinActivity(String activityType) {
        if ("JoinActivity".equals(activityType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * XOR is checked here and AND by isAllJoin. Matching is case-sensitive, so "xor" matches
     * neither.
     */
    public static boolean isSingalJoin(String joinType) {
        return "XOR".equals(joinType);
    }

    public static boolean isAllJoin(String joinType) {
        return "AND".equals(joinType);
    }

}
