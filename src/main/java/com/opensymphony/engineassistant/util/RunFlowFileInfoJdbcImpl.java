/*
 * Reads workflow definitions and run state from relational tables through DBHelper.query, and
 * turns each result row into a WorkflowActivity or WorkflowEvent through fillStepInfo and
 * fillEventInfo; each row is a map keyed by upper-case column name. The queries join four tables:
 * wf_c_currentstep holds an entry's open steps, wf_c_entry maps an entry to its flow type, and
 * wf_c_step and wf_c_event define each flow type. getNextSteps follows an event from a current
 * step and then branches on router and join steps. _getCurrentSteps filters open steps by a
 * worker's roles and by per-entry overrides. Each instance keeps only the flow type given to its
 * constructor, and every call runs its own queries.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.db.DBHelper;
import com.opensymphony.engineassistant.po.WorkflowActivity;
import com.opensymphony.engineassistant.po.WorkflowEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RunFlowFileInfoJdbcImpl implements RunFlowFileInfo{

	/**
	 * Of the queries here, only getNextStepId reads this field; the other methods take the flow
	 * type from the entry or as an argument.
	 */
	String workflowType;
	
	public RunFlowFileInfoJdbcImpl(String workflowType){
		this.workflowType=workflowType;
	}
	
	/**
	 * Finds the step that event actionId leads to from one of the entry's current steps, then
	 * expands it. A router yields all its successors, a single join yields its distinct
	 * successors, and any other join yields either its lone successor or the entry's other open
	 * steps. A plain step yields itself. Returns null when no current step of the entry has that
	 * event.
	 */
	@Override
	public List<WorkflowActivity> getNextSteps(Long entryId, Long actionId) {

		List<WorkflowActivity> result = null;

		String sql = "select e.*\n" + 
				"  from wf_c_currentstep a,\n" + 
				"       wf_c_entry       b,\n" + 
				"       wf_c_step        c,\n" + 
				"       wf_c_event       d,\n" + 
				"       wf_c_step        e\n" + 
				" where a.entry_id = b.entry_id\n" + 
				"   and b.flow_type = c.flow_type\n" + 
				"   and b.flow_type = d.flow_type\n" + 
				"   and b.flow_type = e.flow_type\n" + 
				"   and a.step_id = c.step_id\n" + 
				"   and d.to_step_id = e.step_id\n" + 
				"   and a.step_id = d.from_step_id\n" + 
				"   and a.entry_id = ?\n" + 
				"   and d.event_id = ?";
		// Only the first matching row is used; if several current steps share the event id, the
		// rest are ignored.
		List currentStepList = DBHelper.query(sql,
				new Object[][] { { entryId, actionId } });
		if (currentStepList != null && currentStepList.size() > 0) {
			result = new ArrayList<WorkflowActivity>();
			Map sm = (Map) currentStepList.get(0);
			WorkflowActivity step = fillStepInfo(sm);
			// A router is passed through: its outgoing targets go into the result instead of the
			// router itself.
			if (WorkflowUtil.isRouterActivity(step.getStepType())) {
				sql = "select b.*\n" + "  from wf_c_event a, wf_c_step b, wf_c_entry c\n"
						+ " where b.flow_type = c.flow_type\n"
						+ "   and a.to_step_id = b.step_id\n"
						+ "   and c.entry_id = ?\n"
						+ "   and a.from_step_id = ?";
				List list = DBHelper.query(sql, new Object[][] {
						{ entryId, step.getStepId() } });
				// If the query returns null, control falls to the end and the still-empty list is
				// returned instead of null.
				if (list != null ) {
					for (int i = 0; i < list.size(); i++) {
						Map _sm = (Map) list.get(i);
						WorkflowActivity _step = fillStepInfo(_sm);
						result.add(_step);
					}
					return result;
				}

			} else if (WorkflowUtil.isJoinActivity(step.getStepType())) {
				// distinct drops repeated rows when several events from the join lead to the same
				// step.
				if (WorkflowUtil.isSingalJoin(step.getJoinType())) {
					sql = "select distinct b.*\n"
							+ "  from wf_c_event a, wf_c_step b, wf_c_entry c\n"
							+ " where a.flow_type=b.flow_type and  b.flow_type = c.flow_type\n"
							+ "   and a.to_step_id = b.step_id\n"
							+ "   and c.entry_id = ?\n"
							+ "   and a.from_step_id = ?";
					List list = DBHelper.query(sql, new Object[][] {
							{ entryId, step.getStepId() } });
					if (list != null ) {
						for (int i = 0; i < list.size(); i++) {
							Map _sm = (Map) list.get(i);
							WorkflowActivity _step = fillStepInfo(_sm);
							result.add(_step);
						}
						return result;
					}
				} else {
					// Table d is joined on entry only, so the row count is successors times open
					// steps of the entry; for example, one successor and two open steps give two
					// rows.
					sql = "select b.*, d.step_id brother_step_id \n"
							+ "  from wf_c_event a, wf_c_step b, wf_c_entry c,wf_c_currentstep d\n"
							+ " where a.flow_type=b.flow_type and  b.flow_type = c.flow_type\n"
							+ "   and a.to_step_id = b.step_id\n"
							+ "   and c.entry_id = d.entry_id\n"
							+ "   and c.entry_id = ?\n"
							+ "   and a.from_step_id = ?";
					List list = DBHelper.query(sql, new Object[][] {
							{ entryId, step.getStepId() } });
					// Exactly one row happens only with one successor and one open step, and that
					// successor is returned. Any other count, zero included, moves on to the query
					// below.
					if (list != null && list.size() == 1) {
						Map _sm = (Map) list.get(0);
						WorkflowActivity _step = fillStepInfo(_sm);
						result.add(_step);
					} else {
						// Selects the entry's open steps that are not the source of event
						// actionId, that is, the parallel branches other than the one being
						// completed.
						sql = "select c.*\n"
								+ "  from wf_c_currentstep a, wf_c_entry b, wf_c_step c\n"
								+ " where a.entry_id = b.entry_id\n"
								+ "   and b.flow_type = c.flow_type\n"
								+ "   and a.step_id = c.step_id\n"
								+ "   and a.entry_id = ?\n"
								+ "   and c.step_id not in (select d.from_step_id\n"
								+ "                           from wf_c_event d, wf_c_entry e\n"
								+ "                          where d.flow_type = e.flow_type\n"
								+ "                            and e.entry_id = ?\n"
								+ "                            and d.event_id = ?)";
						List<Map<String, Object>> _list = DBHelper
								.query(sql, new Object[][]{{entryId, entryId, actionId}});
						// When no such step exists, the result stays empty and the empty list is
						// returned at the end.
						if (_list != null && _list.size() > 0) {
							for (Map<String, Object> _sm : _list) {
								WorkflowActivity _step = fillStepInfo(_sm);
								result.add(_step);
							}
							return result;
						}
					}
				}
			} else {
				// For an ordinary step, the event's target is the only next step.
				result.add(step);
			}
		}
		return result;
	}

	/**
	 * Returns the open steps of the entry, each with its outgoing events loaded by fillStep, which
	 * costs one extra query per step. Returns null, not an empty list, when the entry has no open
	 * step.
	 */
	@Override
	public List<WorkflowActivity> getCurrentSteps(Long entryId) {
		String sql = "select b.*\n"
				+ "  from wf_c_currentstep a, wf_c_step b, wf_c_entry c\n"
				+ " where a.step_id = b.step_id\n"
				+ "   and a.entry_id = c.entry_id\n"
				+ "   and b.flow_type = c.flow_type\n" + "   and a.entry_id = ? ";
		List list = DBHelper.query(sql, new Object[][] { { entryId } });
		if (list != null && list.size() > 0) {
			List<WorkflowActivity> result = new ArrayList<WorkflowActivity>();
			for (int i = 0; i < list.size(); i++) {
				Map sm = (Map) list.get(i);
				WorkflowActivity step = fillStep(sm);
				result.add(step);
			}
			return result;
		}
		return null;
	}

	@Override
	public List<WorkflowActivity> getCurrentSteps(Long entryId, String workerCode) {
		return _getCurrentSteps(entryId, workerCode, true);
	}

	/**
	 * Looks up the event by the given flow type and event id, not by the workflowType field;
	 * returns null when absent.
	 */
	@Override
	public WorkflowEvent getEventInfo(String workflowType, Long actionId) {
		WorkflowEvent event = null;

		String sql = "select b.* from  wf_c_event b\n"
				+ "where b.flow_type=?\n" + "and b.event_id=?";
		List list = DBHelper.query(sql, new Object[][] { { workflowType,
				actionId } });
		if (list != null && list.size() > 0) {
			Map sm = (Map) list.get(0);
			event = this.fillEventInfo(sm);
		}
		return event;
	}

	/**
	 * Returns the definition of stepId within the entry's flow type, without its events; null when
	 * the entry or the step is absent.
	 */
	@Override
	public WorkflowActivity getActivityInfo(Long entryId, Long stepId) {
		WorkflowActivity step = null;

		String sql = "select s.*\n" + "  from wf_c_step s, wf_c_entry t\n"
				+ " where s.flow_type = t.flow_type\n" + "   and t.entry_id = ?\n"
				+ "   and s.step_id = ?";
		List list = DBHelper.query(sql, new Object[][] { { entryId, stepId } });
		if (list != null && list.size() > 0) {
			Map sm = (Map) list.get(0);
			step = this.fillStepInfo(sm);
		}
		return step;
	}

	/**
	 * Works like the flow-type overload but first gets the flow type from wf_c_entry.
	 */
	@Override
	public WorkflowEvent getEventInfo(Long entryId, Long actionId) {
		WorkflowEvent event = null;

		String sql = "select b.* from wf_c_entry a ,wf_c_event b\n"
				+ "where a.flow_type=b.flow_type\n" + "and a.entry_id=?\n"
				+ "and b.event_id=?";
		List list = DBHelper.query(sql, new Object[][] { { entryId, actionId } });
		if (list != null && list.size() > 0) {
			Map sm = (Map) list.get(0);
			event = this.fillEventInfo(sm);
		}
		return event;

	}

	/**
	 * EVENT_ID, FROM_STEP_ID and TO_STEP_ID must be non-null numbers delivered as BigDecimal, or
	 * the cast or longValue throws. Null text columns become empty strings, while a null PRI_LEVEL
	 * stays null. IN_PATTERN maps to the join type and OUT_PATTERN to the split type.
	 */
	private WorkflowEvent fillEventInfo(Map sm) {
		WorkflowEvent event = new WorkflowEvent();
		event
				.setActionId(((BigDecimal) sm.get("EVENT_ID"))
						.longValue());
		event.setActionName(sm.get("EVENT_NAME") == null ? ""
				: sm.get("EVENT_NAME").toString());
		event
				.setFromStepId(((BigDecimal) sm.get("FROM_STEP_ID"))
						.longValue());
		event
				.setToStepId(((BigDecimal) sm.get("TO_STEP_ID"))
						.longValue());
		event.setJoinType(sm.get("IN_PATTERN") == null ? ""
				: sm.get("IN_PATTERN").toString());
		event.setSplitType(sm.get("OUT_PATTERN") == null ? ""
				: sm.get("OUT_PATTERN").toString());
		event.setUrl(sm.get("URL") == null ? "" : sm.get("URL")
				.toString());
		event
				.setChangeBusiStateTo(sm.get("CHANGE_BUSI_STATE_TO") == null ? ""
						: sm.get("CHANGE_BUSI_STATE_TO").toString());
		event.setChangeStateTo(sm.get("CHANGE_STATE_TO") == null ? ""
				: sm.get("CHANGE_STATE_TO").toString());
		event.setExeBusiComponent(sm.get("EXE_BUSI_COMPONENT") == null ? ""
				: sm.get("EXE_BUSI_COMPONENT").toString());
		event.setMemo(sm.get("MEMO") == null ? "" : sm.get("MEMO")
				.toString());
		event.setPriLevel(sm.get("PRI_LEVEL") == null ? null
				: ((BigDecimal) sm.get("PRI_LEVEL")).intValue());
		return event;
	}

	/**
	 * Works like getCurrentSteps(Long) but loads no events. The select * spans all three tables,
	 * and fillStepInfo picks its columns by name. Returns null when nothing matches.
	 */
	@Override
	public List<WorkflowActivity> getCurrentStepsInfo(Long entryId) {
		List<WorkflowActivity> result = null;
		String sql = "select *\n"
				+ "  from wf_c_currentstep a, wf_c_entry b, wf_c_step c\n"
				+ " where a.entry_id = b.entry_id\n"
				+ "   and b.flow_type = c.flow_type\n"
				+ "   and a.step_id = c.step_id\n" + "   and a.entry_id = ?";
		List list = DBHelper.query(sql, new Object[][] { { entryId } });
		if (list != null && list.size() > 0) {
			result = new ArrayList<WorkflowActivity>();
			for (int i = 0; i < list.size(); i++) {
				Map sm = (Map) list.get(i);
				WorkflowActivity step = this.fillStepInfo(sm);
				result.add(step);
			}
			return result;
		}
		return result;
	}

	/**
	 * Returns the entry's open steps that the worker may act on, or null when none match the
	 * worker's roles. The database function getroleidsbyworkercode gives the worker's role ids as
	 * one comma-separated string. That string goes into the IN clause and is reused by isInRoles.
	 * Worker overrides in wf_j_rrs_cp take precedence; role overrides in wf_j_rrs_cr apply only
	 * when the entry has no worker overrides. isQueryActions decides whether events are loaded.
	 */
	private List<WorkflowActivity> _getCurrentSteps(Long entryId,
			String workerCode, boolean isQueryActions) {
		String sql = "select getroleidsbyworkercode(?) from dual";
		Object o = DBHelper.getSingal(sql, new Object[][] { { workerCode } });
		String roleIds = (o == null ? "" : o.toString());
		
		sql = new StringBuilder(
				"select distinct b.*\n") 
				.append("  from wf_c_currentstep a, wf_c_step b, wf_c_entry c ,wf_j_rrs d\n")
				.append( "where a.step_id = b.step_id\n") 
				.append("   and a.entry_id = c.entry_id\n") 
				.append("   and b.flow_type = c.flow_type\n") 
				.append("   and b.flow_type = d.flow_type\n")
				.append( "   and b.step_id = d.step_id\n")
				.append( "   and a.entry_id = ? \n")
				.append("   and d.role_id in (").append(roleIds).append(")").toString();
		
		List list = DBHelper.query(sql, new Object[][] { { entryId } });
		
		List<WorkflowActivity> result = null;
		if (list != null && list.size() > 0) {
			result = new ArrayList<WorkflowActivity>();
			for (int i = 0; i < list.size(); i++) {
				Map sm = (Map) list.get(i);
				WorkflowActivity step = null;
				if (isQueryActions) {
					step = fillStep(sm);
				} else {
					step = fillStepInfo(sm);
				}
				result.add(step);
			}
			sql = "select step_id,worker_code from wf_j_rrs_cp " +
					"where entry_id = ? ";
			List cpList = DBHelper.query(sql, new Object[][] { { entryId } });
			sql = "select step_id,role_id from wf_j_rrs_cr "+
					" where entry_id = ? ";
			List crList = DBHelper.query(sql, new Object[][] { { entryId } });
			if ((cpList != null && cpList.size() > 0)
					|| (crList != null && crList.size() > 0)) {
				if (cpList != null && cpList.size() > 0) {
					Iterator<WorkflowActivity> iter = result.iterator();
					while (iter.hasNext()) {
						WorkflowActivity step = iter.next();
						// A step is removed only when some override row names it and none of those
						// rows names this worker. With rows (5,A),(5,B), worker B sets configured
						// on the first row, breaks on the second and keeps step 5. Worker C
						// reaches the last row with configured set, so step 5 is removed. Steps
						// with no override row are kept.
						boolean configured = false;
						for (int i = 0; i < cpList.size(); i++) {
							Map sm = (Map) cpList.get(i);
							Long stepId = ((BigDecimal) sm
									.get("STEP_ID")).longValue();
							String _workerCode = sm.get("WORKER_CODE").toString();
							if (stepId.equals(step.getStepId())) {// 存在配置
								if (_workerCode.equals(workerCode)) {
									break;
								}
								configured = true;
							}
							if (configured && i + 1 == cpList.size()) {//在最后仍不等，则是无此权限
								iter.remove();
							}
						}
					}
					// When worker overrides exist, role overrides are not consulted.
					return result;
				} else if (crList != null && crList.size() > 0) {
					Iterator<WorkflowActivity> iter = result.iterator();
					while (iter.hasNext()) {
						WorkflowActivity step = iter.next();
						boolean configured = false;
						for (int i = 0; i < crList.size(); i++) {
							Map sm = (Map) crList.get(i);
							Long stepId = ((BigDecimal) sm
									.get("STEP_ID")).longValue();
							Long roleId = ((BigDecimal) sm.get("ROLE_ID")).longValue();
							// Same rule as the worker loop, except that a row passes when its role
							// id is among the worker's role ids.
							if (stepId.equals(step.getStepId())) {// 存在配置
								if (isInRoles(roleIds, roleId.toString())) {
									break;
								}
								configured = true;
							}
							if (configured && i + 1 == crList.size()) {//在最后仍不等，则是无此权限
								iter.remove();
							}
						}
					}
					return result;
				}
				return null;
			} else {
				// When the entry has no overrides, the role-matched steps are returned unchanged.
				return result;
			}

		}
		return null;
	}

	/**
	 * Splits on commas and compares exactly, with no trimming: "1,2,3" contains "2", but "1, 2"
	 * does not. A null or empty list matches nothing.
	 */
	private boolean isInRoles(String roleIds, String roleId) {
		if (roleIds == null || "".equals(roleIds)) {
			return false;
		}
		String[] s = roleIds.split(",");
		for (String temp : s) {
			if (temp.equals(roleId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * FLOW_TYPE and STEP_ID must be non-null. The other text columns default to empty strings and
	 * TIME_LIMIT to null, while BUSI_STATUS and MEMO stay unset when null.
	 */
	private WorkflowActivity fillStepInfo(Map sm) {
		WorkflowActivity step = new WorkflowActivity();
		step.setFlowType(sm.get("FLOW_TYPE").toString());
		step.setStepId(((BigDecimal) sm.get("STEP_ID")).longValue());
		step.setStepName(sm.get("STEP_NAME") == null ? ""
				: sm.get("STEP_NAME").toString());
		step.setStepType(sm.get("STEP_TYPE") == null ? "" : sm
				.get("STEP_TYPE").toString());
		step.setUrl(sm.get("URL")==null?"":sm.get("URL").toString());
		step.setJoinType(sm.get("IN_PATTERN") == null ? "" : sm
				.get("IN_PATTERN").toString());
		step.setSplitType(sm.get("OUT_PATTERN") == null ? "" : sm
				.get("OUT_PATTERN").toString());
		step.setTimeLimit(sm.get("TIME_LIMIT") == null ? null
				: ((BigDecimal) sm.get("TIME_LIMIT")).longValue());
		if (sm.get("BUSI_STATUS") != null) {
			step.setBusiStatus(sm.get("BUSI_STATUS").toString());
		}
		if (sm.get("MEMO")!=null) {
			step.setMemo(sm.get("MEMO").toString());
		}
		
		return step;
	}

	/**
	 * Attaches the step's outgoing events, at the cost of one more query.
	 */
	private WorkflowActivity fillStep(Map sm) {// 要查询后续的actions
		WorkflowActivity step = fillStepInfo(sm);
		List<WorkflowEvent> actions = fillAction(step);
		step.setActions(actions);
		return step;
	}

	/**
	 * Returns null when the step has no outgoing event, so that step's actions are null, not an
	 * empty list.
	 */
	private List<WorkflowEvent> fillAction(WorkflowActivity step) {
		String sql = "select * from wf_c_event t where t.flow_type=? and t.from_step_id=? order by t.pri_level desc";//倒序排列
		List list = DBHelper.query(sql, new Object[][] { {step.getFlowType(), step.getStepId() } });
		if (list != null && list.size() > 0) {
			List<WorkflowEvent> events = new ArrayList<WorkflowEvent>();
			for (int i = 0; i < list.size(); i++) {
				Map sm = (Map) list.get(i);
				WorkflowEvent event = fillEventInfo(sm);
				events.add(event);
			}
			return events;
		}
		return null;
	}

	/**
	 * Returns the start step of the in-use workflow with this code, together with its events, or
	 * null when there is none. rownum = 1 is Oracle syntax that keeps a single row, so if several
	 * start steps match, the database picks one.
	 */
	@Override
	public WorkflowActivity findFirstStep(String workflowCode, Map inputs) {
		String sql="select t.*\n" + 
				"  from wf_c_step t, wf_c_type s\n" + 
				" where t.flow_type = s.flow_type\n" + 
				"   and s.flow_code = ?\n" + 
				"   and t.step_type = ?\n" + 
				"   and s.is_use = 'Y'\n" + 
				"   and rownum = 1";
		
		List<Map<String, Object>> list = DBHelper.query(sql,new Object[][]{{workflowCode,WorkflowUtil.WORKFLOW_START_STEP}});
		if (list != null && list.size() > 0) {
			Map<String, Object> sm = list.get(0);
			return fillStep(sm);
		}
		return null;
	}

	/**
	 * Returns the target step of event actionId leaving stepId, within the flow type passed to the
	 * constructor; null when no such event exists.
	 */
	@Override
	public Long getNextStepId(Long stepId, Long actionId) {
		String sql = "select s.STEP_ID\n" + 
				"  from wf_c_event t, wf_c_step s\n" + 
				" where t.flow_type = s.flow_type\n" + 
				"   and t.to_step_id = s.step_id\n" + 
				"   and t.flow_type = ?\n" + 
				"   and t.from_step_id = ?\n" + 
				"   and t.event_id = ? and rownum=1 ";
		
		List list = DBHelper.query(sql, new Object[][] { { workflowType,stepId,actionId } });
		if (list != null && list.size() > 0) {
			Map sm = (Map) list.get(0);
			return ((BigDecimal) sm.get("STEP_ID")).longValue();
		}
		return null;
	}

}
