/*
 * Compiles a graphical designer document into an OSWorkflow descriptor and stores both the source
 * and the result. compileWorkflow drives the work: parseWorkflowXml turns the XML into a Process,
 * a Hashtable of WorkflowActivity steps keyed by step id with their outgoing WorkflowEvent
 * connectors, and lists of router and join ids. createRunXml and its helpers render that model as
 * descriptor text. The workflow type is registered in workflows.xml on disk, and the model is
 * written either as a new version or over an existing one, depending on whether the code and
 * version pair is already in wf_c_type. deleteWorkflow removes a type's rows from the step, event,
 * flow file and type tables.
 */
package com.opensymphony.engineassistant.util;

import com.opensymphony.db.DBHelper;
import com.opensymphony.engineassistant.po.Process;
import com.opensymphony.engineassistant.po.WorkflowActivity;
import com.opensymphony.engineassistant.po.WorkflowEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class CompilerFlowFileImpl implements CompilerFlowFile{
	
	/**
	 * Relative path; updateWorkflowsXML appends it to baseClassRealDir before stripping the
	 * leading prefix.
	 */
	final String WORKFLOWS_XML_PATH = "workflow/instance/workflows.xml";

    /**
     * Returns {Process, steps by id, router ids, join ids}. compileWorkflow casts the entries by
     * position, so this order must stay in step with it. Any failure, including a required node
     * that is missing so that getText is called on null, surfaces as a RuntimeException.
     */
    private Object[] parseWorkflowXml(String strXml){
		Object[] result = new Object[4];
		try {
			SAXReader xmlReader = new SAXReader();
			// the designer XML must not pull in external entities or DTDs
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = xmlReader.read(new StringReader(strXml));
			// Both paths are absolute, so the document root must be autoGraphics; any other root
			// yields empty lists.
			List<Element> states = doc.selectNodes("/autoGraphics/graphic/states/state");
			List<Element> connectors = doc.selectNodes("/autoGraphics/graphic/connectors/connector");
			Element processElm = null;
			Hashtable<Long,WorkflowActivity> steps = new Hashtable<Long,WorkflowActivity>();
			
			WorkflowActivity step = null;
			List<Long> routerSteps = new ArrayList<Long>();
			List<Long> joinSteps = new ArrayList<Long>();
			
			// The first state element carries the process properties rather than a step. An empty
			// state list makes the next() below throw, and the catch wraps that.
			Iterator<Element> it = states.iterator();
			
			//获取工作流程基本信息
			processElm = it.next();
			Process process = new Process();
			// ProcessCode, ProcessName and ProcessVersion are required: a missing value node makes
			// getText run on null.
			process.setCode(processElm.selectSingleNode("./propertyList/property[@name='ProcessCode']/value").getText());
			process.setName(processElm.selectSingleNode("./propertyList/property[@name='ProcessName']/value").getText());
			process.setVersion(processElm.selectSingleNode("./propertyList/property[@name='ProcessVersion']/value").getText());
			// The workflow type keys every wf_c_* table and the workflows.xml entry. For example,
			// code LEAVE with version 3 gives LEAVE-3.
			process.setWorkflowType(process.getCode()+"-"+process.getVersion());
			process.setFlowXml(strXml);
			
			//构造节点
			while(it.hasNext()){
				Element elm = it.next();
				String type = elm.attribute("typeName").getValue();
				// Router and join ids are kept apart here as well as in steps, because
				// createRunXml renders those states as splits and joins instead of steps.
				if("RouterActivity".equals(type)){
					routerSteps.add(Long.parseLong(elm.attribute("id").getValue()));
				}else if("JoinActivity".equals(type)){
					joinSteps.add(Long.parseLong(elm.attribute("id").getValue()));
				}

				step = this.fillStepInfo(elm);
				// Every step starts with an empty action list, so connectors can be added and
				// later iterated without null checks.
				step.setActions(new ArrayList<WorkflowEvent>());
				// A later state with the same id replaces the earlier one in the table.
				steps.put(step.getStepId(), step);
			}

			// to step ids are padded to the widest step id, so that no two connectors share an event id
			int toIdWidth = steps.isEmpty() ? 1 : String.valueOf(Collections.max(steps.keySet())).length();
			it = connectors.iterator();
			WorkflowEvent action = null;
			while(it.hasNext()){
				Element elm = it.next();
				action = this.fillEvent(elm, toIdWidth);
				// Each connector is attached to its source step. The from id must name a parsed
				// state, or the get returns null and the add throws.
				steps.get(action.getFromStepId()).getActions().add(action);
			}

			result[0] = process;
			result[1] = steps;
			result[2] = routerSteps;
			result[3] = joinSteps;
			
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		return result;
	}
	
	private boolean isExistFlow(String flowCode, String flowVersion){
		String sql = "select count(1) from wf_c_type t where t.flow_code=? and t.flow_version=?";
		Object result = DBHelper.getSingal(sql,new Object[][]{{flowCode,flowVersion}});
		// The single value is compared as text, so only a count whose text is exactly 0 means
		// absent; anything else counts as existing.
		if("0".equals(result.toString())){
			return false;
		}else{
			return true;
		}
	}
	
	@Override
	public void deleteWorkflow(String workflowType){
		// A single anonymous PL/SQL block deletes and commits, with the same type bound to all
		// four placeholders. WF_C_FLOWFILE_HIS rows for the type are not touched.
		String sql =	"begin\n" +
						"delete from wf_c_step t where t.flow_type=?;\n" +
						"delete from wf_c_event t where t.flow_type=?;\n" +
						"delete from wf_c_flowfile t where t.flow_type=?;\n" +
						"delete from wf_c_type t where t.flow_type=?;\n" +
						"commit;\n" +
						"end;";
		DBHelper.exeSql(sql,new Object[][]{{workflowType,workflowType,workflowType,workflowType}});
	}
	
	@Override
	public void compileWorkflow(String workerCode, String baseClassRealDir, String strXml){
		
		try {
			// The run XML is built from the parsed model before anything is written. A parse or
			// rendering error therefore leaves both workflows.xml and the database unchanged.
			Object[] xmlObj = this.parseWorkflowXml(strXml);

			Process process = (Process)xmlObj[0];
			Hashtable<Long,WorkflowActivity> steps = (Hashtable)xmlObj[1];
			List<Long> routerSteps = (List)xmlObj[2];
			List<Long> joinSteps = (List)xmlObj[3];
			
			String runXml = createRunXml(process,steps,routerSteps, joinSteps);
			process.setRunXml(runXml);  
			// The file is written before the database. If the database step then fails,
			// workflows.xml keeps the new entry.
			this.updateWorkflowsXML(baseClassRealDir,process.getWorkflowType());
			// An existing code and version pair is overwritten in place. A new pair becomes a new
			// type that takes over as the version in use.
			if(this.isExistFlow(process.getCode(), process.getVersion())){
				this.updateWorkFlowInfoToDb(workerCode, process, steps,routerSteps, joinSteps);
			}else{
				this.addWorkFlowInfoToDb(workerCode, process, steps);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds one event from a connector element. lineName, from, to and description are read
	 * directly and must exist; the other properties fall back to an empty string through
	 * getPropertyText.
	 */
	private WorkflowEvent fillEvent(Element eventElm, int toIdWidth){
		String actionName 		= eventElm.selectSingleNode("./propertyList/property[@name='lineName']/value").getText();
		String from 			= eventElm.selectSingleNode("./from").getText();
		String to 				= eventElm.selectSingleNode("./to").getText();

		String joinType 		= this.getPropertyText(eventElm, "joinType");
		String splitType		= this.getPropertyText(eventElm, "splitType");
		String priLevel			= this.getPropertyText(eventElm, "priority");
		String restrictRule 	= this.getPropertyText(eventElm, "restrict");
		String url 				= this.getPropertyText(eventElm, "url");
		String changeBusiStateTo = this.getPropertyText(eventElm, "changeBusiStateTo");
		String changeStateTo 	= this.getPropertyText(eventElm, "changeStateTo");
		String exeBusiComponent = this.getPropertyText(eventElm, "exeBusiComponent");
		String memo = eventElm.selectSingleNode("./description").getText();
		
		WorkflowEvent action = new WorkflowEvent();
		action.setFromStepId(Long.parseLong(from));
		action.setToStepId(Long.parseLong(to));
		// Concatenates the from id with the to id, zero-padded to toIdWidth. For example, from 5
		// to 7 with width 2 gives 507.
		action.setActionId(Long.parseLong(from+String.format("%0"+toIdWidth+"d", action.getToStepId())));
		action.setActionName(actionName);
		action.setJoinType(joinType);
		action.setSplitType(splitType);
		// An absent or empty priority stays null instead of reaching Integer.parseInt; any other
		// non-numeric text throws.
		action.setPriLevel((priLevel==null||"".equals(priLevel))?null:Integer.parseInt(priLevel));
		action.setMemo(memo);
		action.setRestrictRule(restrictRule);
		action.setUrl(url);
		action.setChangeBusiStateTo(changeBusiStateTo);
		action.setChangeStateTo(changeStateTo);
        action.setExeBusiComponent(exeBusiComponent);
        
		return action;
		
	}
	
	/**
	 * Returns null for a null element. Otherwise only id, typeName and description are required,
	 * and the remaining properties default to an empty string.
	 */
	private WorkflowActivity fillStepInfo(Element stepElm){
		WorkflowActivity step = null;
		
		if(stepElm!=null){
			String type = stepElm.attribute("typeName").getValue();
			String id  = stepElm.attribute("id").getValue();
			String timeLimit = this.getPropertyText(stepElm, "timeLimit");
			String busiStatus = this.getPropertyText(stepElm, "busiStatus");
			String url = this.getPropertyText(stepElm, "url");
			String stepName = this.getPropertyText(stepElm, "ActivityName");
			String joinType = this.getPropertyText(stepElm, "joinType");
			String splitType = this.getPropertyText(stepElm, "splitType");
			// The description child is required, unlike the properties read above.
			String memo = stepElm.selectSingleNode("./description").getText();
			
			step = new WorkflowActivity();
			step.setStepId(Long.parseLong(id));
			step.setStepName(stepName);
			step.setStepType(type);
			step.setUrl(url);
			// An empty time limit is stored as null; non-numeric text throws
			// NumberFormatException.
			step.setTimeLimit((timeLimit!=null&&!"".equals(timeLimit))?Long.parseLong(timeLimit):null);
			step.setBusiStatus(busiStatus);
			step.setSplitType(splitType);
			step.setJoinType(joinType);
			step.setMemo(memo);
		}
		return step;
	}
	
	/**
	 * The property name goes into the XPath predicate as is, so it must not contain a single
	 * quote; the callers here pass fixed names. A missing property yields an empty string.
	 */
	private String getPropertyText(Element stepElm, String property){
		Node node = stepElm.selectSingleNode("./propertyList/property[@name='"+property+"']/value");
		if(node != null){
			return node.getText();
		}else{
			return "";
		}
	}
	
	/**
	 * Adds a workflow element for workflowType only when none with that name exists, then rewrites
	 * the whole file. An existing entry is kept as it is, but the file is still reformatted.
	 */
	private void updateWorkflowsXML(String baseClassRealDir,String workflowType){
		
		try {
			SAXReader reader = new SAXReader();   
			String fileName = baseClassRealDir+WORKFLOWS_XML_PATH;
			// The first six characters of the joined path are dropped, so baseClassRealDir must
			// carry a six-character prefix ahead of the file system path.
			fileName = fileName.substring(6);
			InputStream in = new FileInputStream(fileName);
			Document doc = reader.read(in); 
			// The input stream is closed before the same file is reopened for writing below.
			in.close();
			Element root = doc.getRootElement();
			Node node = root.selectSingleNode("./workflow[@name='"+workflowType+"']");
			
			if(node==null){
				Element elm = root.addElement("workflow");
				elm.addAttribute("name", workflowType);
				// Every new entry gets the same type and location; only the name differs between
				// workflow types.
				elm.addAttribute("type", "URL");
				elm.addAttribute("location", "MAINTWorkflow.do");
			}

			OutputFormat format = OutputFormat.createPrettyPrint();
	        format.setEncoding("UTF-8");
	        format.setIndent(true);
	        format.setIndent("\t");
	        format.setNewlines(true);
	        // FileOutputStream truncates the file on opening, so the document has to be fully read
	        // into memory first, as it is above.
	        XMLWriter writer = new XMLWriter(new FileOutputStream(new File(fileName)),format);
	        writer.write( doc );
	        writer.close();
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Rewrites an existing type. It deletes the type's steps and events, archives the current flow
	 * file row into history, updates that row, then reinserts every step and its events; wf_c_type
	 * is left unchanged. All statements go to DBHelper.exeSqls as one list of {sql, params} pairs,
	 * in this order.
	 */
	private void updateWorkFlowInfoToDb(String workerCode,Process process,Hashtable<Long,WorkflowActivity> steps,List<Long> routerSteps, List<Long> joinSteps){
		String insertStepSql = "insert into wf_c_step(flow_type,step_id,step_name,step_type,url,in_pattern,out_pattern,time_limit,busi_status,memo) values(?,?,?,?,?,?,?,?,?,?) ";
		String insertEventSql = "insert into wf_c_event(flow_type,event_id,event_name,from_step_id,to_step_id,restrict_rule,url,change_busi_state_to,change_state_to,exe_busi_component,in_pattern,out_pattern,pri_level,memo) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

		List<Object[]> list = new ArrayList<Object[]>();
		
		list.add(new Object[]{"delete from wf_c_step t where t.flow_type=?", new Object[]{process.getWorkflowType()}});
		list.add(new Object[]{"delete from wf_c_event t where t.flow_type=?", new Object[]{process.getWorkflowType()}});
		// The history id is max(id)+1, computed inside the statement: 41 when the highest is 40,
		// or 1 on an empty table. This copy must come before the update below, which overwrites
		// flow_xml and run_xml.
		list.add(new Object[]{"insert into WF_C_FLOWFILE_HIS\n" +
							  "  (id, Flow_Type, Flow_Xml, Run_Xml, WORKER_CODE, OPERATE_DATE, Operate_Type)\n" +
							  "  select (select nvl(max(id), 0) + 1 from WF_C_FLOWFILE_HIS),\n" +
							  "         t.flow_type,\n" +
							  "         t.flow_xml,\n" +
							  "         t.run_xml,\n" +
							  "         ?,\n" +
							  "         sysdate,\n" +
							  "         '修改'\n" +
							  "    from WF_C_FLOWFILE t\n" +
							  "   where t.flow_type = ? ", new Object[]{workerCode, process.getWorkflowType()}});
		list.add(new Object[]{"update  wf_c_flowfile set flow_xml=? ,run_xml=? where  flow_type=? ", new Object[]{process.getFlowXml(),process.getRunXml(),process.getWorkflowType()}});

		Enumeration<WorkflowActivity> en = steps.elements();
		while(en.hasMoreElements()){
			WorkflowActivity step = en.nextElement();
			// in_pattern receives the join type and out_pattern the split type. The event insert
			// below maps them the same way.
			list.add(new Object[]{insertStepSql, new Object[]{process.getWorkflowType(),step.getStepId(),step.getStepName(),step.getStepType(),
												   step.getUrl(),step.getJoinType(),step.getSplitType(),
												   step.getTimeLimit(),step.getBusiStatus(),step.getMemo()}});
			List<WorkflowEvent> eventList = step.getActions();
			if(eventList!=null && eventList.size()>0){
				for(WorkflowEvent action:step.getActions()){
					list.add(new Object[]{insertEventSql, new Object[]{process.getWorkflowType(),action.getActionId(),action.getActionName(),
														   action.getFromStepId(),action.getToStepId(),
														   action.getRestrictRule(),action.getUrl(),action.getChangeBusiStateTo(),action.getChangeStateTo(),action.getExeBusiComponent(),
														   action.getJoinType(),action.getSplitType(),action.getPriLevel(),action.getMemo()}});
				}
			}
		}
		try {
			DBHelper.exeSqls(list);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Adds a new version. Every existing row for the flow code is first set to is_use 'N', and
	 * then the new type row is inserted with is_use and is_show 'Y'. As a result, the new version
	 * is the row of that code marked in use.
	 */
	private void addWorkFlowInfoToDb(String workerCode, Process process,Hashtable<Long,WorkflowActivity> steps) {
		String insertStepSql = "insert into wf_c_step(flow_type,step_id,step_name,step_type,url,in_pattern,out_pattern,time_limit,busi_status,memo) values(?,?,?,?,?,?,?,?,?,?) ";
		String insertEventSql = "insert into wf_c_event(flow_type,event_id,event_name,from_step_id,to_step_id,restrict_rule,url,change_busi_state_to,change_state_to,exe_busi_component,in_pattern,out_pattern,pri_level,memo) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

		List<Object[]> list = new ArrayList<Object[]>();
		list.add(new Object[]{"update wf_c_type t set t.is_use='N' where t.flow_code=? ",new Object[]{process.getCode()}});
		list.add(new Object[]{"insert into wf_c_type(flow_type,flow_code,flow_version,flow_name,is_use,is_show) values(?,?,?,?,'Y','Y')", new Object[]{process.getWorkflowType(),process.getCode(),process.getVersion(),process.getName()}});
		list.add(new Object[]{"insert into wf_c_flowfile(flow_type,flow_xml,run_xml) values(?,?,?)", new Object[]{process.getWorkflowType(),process.getFlowXml(),process.getRunXml()}});

		Enumeration<WorkflowActivity> en = steps.elements();
		while(en.hasMoreElements()){
			WorkflowActivity step = en.nextElement();
			list.add(new Object[]{insertStepSql, new Object[]{process.getWorkflowType(),step.getStepId(),step.getStepName(),step.getStepType(),
												   step.getUrl(),step.getJoinType(),step.getSplitType(),
												   step.getTimeLimit(),step.getBusiStatus(),step.getMemo()}});
			List<WorkflowEvent> eventList = step.getActions();
			if(eventList!=null && eventList.size()>0){
				for(WorkflowEvent action : step.getActions()){
					list.add(new Object[]{insertEventSql, new Object[]{process.getWorkflowType(),action.getActionId(),action.getActionName(),
														   action.getFromStepId(),action.getToStepId(),
														   action.getRestrictRule(),action.getUrl(),action.getChangeBusiStateTo(),action.getChangeStateTo(),action.getExeBusiComponent(),
														   action.getJoinType(),action.getSplitType(),action.getPriLevel(),action.getMemo()}});
				}
			}
		}
		// For an addition, the history row records only type, worker, operation and date, with no
		// XML copies. Its id is derived the same way as in the update path.
		list.add(new Object[]{"insert into WF_C_FLOWFILE_HIS\n" +
							  "  (id, Flow_Type, WORKER_CODE, Operate_Type, Operate_Date)\n" +
							  "values\n" +
							  "  ((select nvl(max(id), 0) + 1 from WF_C_FLOWFILE_HIS), ?, ?, '增加', sysdate)", new Object[]{process.getWorkflowType(), workerCode}});
		try {
			DBHelper.exeSqls(list);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Emits a global action that moves the flow straight to stepId. Its id is 100000 plus the step
	 * id; for example, step 7 gives 100007.
	 */
	private void createGlobalAction(Long stepId, String stepName,StringBuffer sb) {
		sb.append("<action id=\"" + (100000+stepId) + "\" name=\"定位到:"+escapeXml(stepName)+"\">\n");
		sb.append(preCallerStr);
		sb.append("  <results>\n");
		sb.append("      <unconditional-result old-status=\"Finished\" status=\"Underway\" step=\""+stepId+"\" owner=\"${caller}\" />\n");
		sb.append("  </results>\n");
		sb.append("</action>\n");
	}

	/**
	 * Each section is built in its own buffer, so the output can follow the section order of the
	 * OSWorkflow descriptor DTD (initial actions, global actions, steps, splits, joins) even
	 * though splits and joins are computed first.
	 */
	private String createRunXml(Process process,Hashtable<Long,WorkflowActivity> steps, List<Long> routerSteps, List<Long> joinSteps) {
		StringBuffer sb = new StringBuffer();

		// The initial action id is 100000 and the entry step is fixed at id 2, so the flow always
		// starts at step 2, which must be a normal step in the model.
		sb.append(getStartStr(new Object[]{"100000","2"}));

		StringBuffer splitsb = null;
		StringBuffer joinsb = null;
		StringBuffer normalsb = null;
		StringBuffer globalsb = null;
		
		if (routerSteps != null && routerSteps.size() > 0) {
			splitsb = new StringBuffer();
			splitsb.append("<splits>\n");
			for (Long routerStepId : routerSteps) {
				// The lookup finds each router, because routerSteps and steps are filled from the
				// same state elements.
				WorkflowActivity router = steps.get(routerStepId);
				splitsb.append(this.createSplitStr(router));
			}
			splitsb.append("</splits>\n");
		}
		
		if (joinSteps != null && joinSteps.size() > 0) {
			joinsb = new StringBuffer();
			joinsb.append("<joins>\n");
			
			// Computed once for all joins by scanning every step's connectors.
			Hashtable<Long,List<Long>> mustCompleteSteps = this.getMustCompleteSteps(steps, joinSteps);
			for(Long joinStepId:joinSteps){
				List<Long> ml = mustCompleteSteps.get(joinStepId);
				WorkflowActivity join = steps.get(joinStepId);
				joinsb.append(this.createJoinStr(ml, join));
			}
			joinsb.append("</joins>\n");
		}
		
		//normal node
		if (steps != null && steps.size() > 0) {
			normalsb = new StringBuffer();
			globalsb = new StringBuffer();
			
			normalsb.append("	<steps>\n");

			Enumeration<WorkflowActivity> en = steps.elements();
			while (en.hasMoreElements()) {
				WorkflowActivity step = en.nextElement();
				// Routers and joins are left out here. They are written only as splits and joins,
				// and they get no global jump action.
				if(!"RouterActivity".equals(step.getStepType()) 
						&& !"JoinActivity".equals(step.getStepType())){
					normalsb.append(this.createStepStr(step, steps));
					this.createGlobalAction(step.getStepId(),step.getStepName(),globalsb);
				}
			}
			normalsb.append("	</steps>\n");
			
		}
		
		// globalsb and normalsb are both non-null only when steps is non-empty.
		if(globalsb != null){
			sb.append("	<global-actions>\n");
			sb.append(globalsb);
			sb.append("	</global-actions>\n");
		}
		
		if (normalsb != null) {
			sb.append(normalsb);
		}

		if(splitsb != null){
			sb.append(splitsb);
		}
		
		if(joinsb != null){
			sb.append(joinsb);
		}
		
		// Closes the workflow element that getStartStr leaves open.
		sb.append("</workflow>");
		return sb.toString();

	}

	/**
	 * 	key: join id,
	 *  value: steps that lead into the join and must complete to activate it
	 */
	private Hashtable<Long, List<Long>> getMustCompleteSteps(Hashtable<Long, WorkflowActivity> steps, List<Long> joinSteps) {
		// Example: if steps 4 and 6 each have a connector to join 9, the result is {9: [4, 6]}, in
		// Hashtable enumeration order. A step with two connectors into the same join is listed
		// twice, and a join with no incoming connector gets no key.
		Hashtable<Long,List<Long>> mustCompleteSteps = new Hashtable<Long,List<Long>>();
		
		Enumeration<WorkflowActivity> en = steps.elements();
		while(en.hasMoreElements()){
			WorkflowActivity step = en.nextElement();
			List<WorkflowEvent> actions = step.getActions();
			for(WorkflowEvent action:actions){
				for(Long l:joinSteps){
					if(l.equals(action.getToStepId())){
						List<Long> temp = mustCompleteSteps.get(l);
						if(temp==null){
							temp = new ArrayList<Long>();
							temp.add(step.getStepId());
							mustCompleteSteps.put(l, temp);
						}else{
							temp.add(step.getStepId());
						}
					}
				}
			}
			
		}
		
		return mustCompleteSteps;
	}

	/**
	 * A router with no outgoing connectors yields an empty string, so no split element is written
	 * for it. Otherwise each connector becomes an unconditional result into its target step.
	 */
	private String createSplitStr(WorkflowActivity router) {
		if(router.getActions()!=null && router.getActions().size()>0){
			StringBuffer sb = new StringBuffer();
			sb.append("	<split id=\""+router.getStepId()+"\">\n");
			for(WorkflowEvent action:router.getActions()){
				sb.append("		<unconditional-result old-status=\"Finished\" status=\"Underway\" owner=\"${someOwner}\" step=\""+action.getToStepId()+"\"/>\n");
			}
			sb.append("	</split>\n");
			return sb.toString();
		}
		
		return "";
	}
	/**
	 * The join fires when its beanshell script is true. XOR builds false || …, and any other join
	 * type builds true && …. Example: AND with inputs [4, 6] gives true &&
	 * "Finished".equals(jn.getStep(4).getStatus()) &&
	 * "Finished".equals(jn.getStep(6).getStatus()). With an empty list the script is just false or
	 * true.
	 */
	private String createJoinStr(List<Long> mustCompleteSteps,WorkflowActivity join){
		StringBuffer sb = new StringBuffer();
		sb.append("	<join id=\""+join.getStepId()+"\">\n");
		sb.append("		<conditions type=\"AND\">\n");
		sb.append("			<condition type=\"beanshell\">");
		sb.append("				<arg name=\"script\"><![CDATA[");
		if("XOR".equals(join.getJoinType())){
			sb.append("false");
			for(Long l :mustCompleteSteps){
				sb.append(" || \"Finished\".equals(jn.getStep("+l+").getStatus())");
			}
		}else{   //AND
			sb.append("true");
			for(Long l :mustCompleteSteps){
				sb.append(" && \"Finished\".equals(jn.getStep("+l+").getStatus())");
			}
		}
		sb.append("\n				]]></arg>");
		sb.append("			</condition>");
		sb.append("		</conditions>\n");
		//一个汇合节点有且只有一个出口
		sb.append("		<unconditional-result old-status=\"Finished\" status=\"Underway\" owner=\"${someOwner}\" step=\""+join.getActions().get(0).getToStepId()+"\"/>\n");
		sb.append("	</join>\n");
		return sb.toString();
	}
	
	/**
	 * Each connector's target must be present in steps. Its type, checked through WorkflowUtil,
	 * decides whether createActionStr points the result at a split, a join or a plain step.
	 */
	private String createStepStr(WorkflowActivity step, Hashtable<Long, WorkflowActivity> steps) {
		StringBuffer sb = new StringBuffer();
		sb.append("		<step id=\""+step.getStepId()+"\" name=\""+escapeXml(step.getStepName())+"\">\n");
		
		if(step.getActions()!=null && step.getActions().size()>0){
			sb.append("			<actions>\n");
			for(WorkflowEvent action : step.getActions()){
				String toStepType = steps.get(action.getToStepId()).getStepType();
				sb.append(this.createActionStr(action, 
						WorkflowUtil.isRouterActivity(toStepType), 
						WorkflowUtil.isJoinActivity(toStepType)));
			}
			sb.append("			</actions>\n");
		}
		
		sb.append("		</step>\n");
		return sb.toString();
	}
	
	/**
	 * Every action is limited by StatusCondition with status Underway, ANDed with the optional
	 * beanshell restrict rule. It runs the Caller pre-function before its single unconditional
	 * result.
	 */
	private String createActionStr(WorkflowEvent action,boolean toStepIsRouter,boolean toStepIsJoin){
		String restrictStr="";
		// A null or empty rule adds no extra condition.
		if(action.getRestrictRule()!=null && !action.getRestrictRule().equals("")){
			restrictStr = createRestrictRule(action.getRestrictRule());
		}

		String actionStr="				<action id=\""+action.getActionId()+"\" name=\""+escapeXml(action.getActionName())+"\">\n"
						+"					<restrict-to>\n"
						+"						<conditions type=\"AND\">\n"
						+"							<condition type=\"class\">\n"
						+"								<arg name=\"class.name\">\n"
						+"									com.opensymphony.workflow.util.StatusCondition\n"
						+"								</arg>\n"
						+"								<arg name=\"status\">Underway</arg>\n"
						+"							</condition>\n"
						+restrictStr
						+"						</conditions>\n"
						+"					</restrict-to>\n"
						+preCallerStr
						+"					<results>\n";
		// Router targets go to the split with that id, join targets to the join, and all others to
		// the step with status Underway. If both flags were true, the split branch would win.
		if(toStepIsRouter){
			actionStr += "						<unconditional-result old-status=\"Finished\" split=\""+action.getToStepId()+"\"  owner=\"${caller}\"/>\n";
		}else if(toStepIsJoin){
			//一个汇合节点有且只有一个出口
			actionStr += "						<unconditional-result old-status=\"Finished\" join=\""+action.getToStepId()+"\"  owner=\"${caller}\"/>\n";
		}else{
			actionStr += "						<unconditional-result old-status=\"Finished\"\n"
					  +  "							status=\"Underway\" step=\""+action.getToStepId()+"\" owner=\"${caller}\" />\n"; 
		}
		actionStr += "					</results>\n"
				  +  "				</action>\n";
		return actionStr;
	}

	private String escapeXml(String text) {
		// & is replaced first so the entities added by the later replacements are not escaped a
		// second time; for example, A&B<C becomes A&amp;B&lt;C. Single quotes stay as they are,
		// which fits the double-quoted attributes this feeds.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The rule text is inserted verbatim, inside CDATA, as a boolean expression in a try block.
	 * Any Exception it throws is printed, and the condition then returns false, which blocks the
	 * action.
	 */
	private String createRestrictRule(String restrictRule) {
		String rs="					<condition type=\"beanshell\">\n"
				 +"						<arg name=\"script\"><![CDATA[try{ \n"
				 +"							 return ("+restrictRule+");\n"
				 +"						}catch(Exception exc){System.out.println(\"取得工作流当前状态时没有传递相应参数:\"+exc.getMessage()); return false;}]]></arg>\n"
				 +"					</condition>\n";
		return rs;
	}
	/**
	 * Shared pre-function block for the initial, global and step actions. It runs OSWorkflow's
	 * Caller function, which supplies the ${caller} value used as owner in the results.
	 */
	private final String preCallerStr="				<pre-functions>\n" +
									"				<function type=\"class\">\n" +
									"					<arg name=\"class.name\">\n"+
									"						com.opensymphony.workflow.util.Caller\n"+
									"					</arg>\n"+
									"				</function>\n" +
									"			</pre-functions>\n";

	/**
	 * @param o start action id, first step id
	 */
	private String getStartStr(Object[] o){
		// Returns only the header and the initial-actions block, leaving the workflow element open
		// for createRunXml to fill and close. The initial action's post-function stores the
		// starting caller under the propertySet key startup.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			  +"<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.6//EN\" \"http://www.opensymphony.com/osworkflow/workflow_2_8.dtd\">\n"
			  +"<workflow>\n"
			  +"	<initial-actions>\n"
			  +"		<action id=\""+o[0]+"\" name=\"启动流程\">\n"
			  +preCallerStr
			  +"			<results>\n"
			  +"				<unconditional-result old-status=\"Finished\"\n"
			  +"					status=\"Underway\" step=\""+o[1]+"\" owner=\"${caller}\">\n" 
			  +"					<post-functions>\n"
			  +"						<function type=\"beanshell\">\n"
			  +"							<arg name=\"script\">\n"
			  +"								String startup = context.getCaller();\n"
			  +"								propertySet.setString(\"startup\", startup);\n"
			  +"							</arg>\n"
			  +"						</function>\n"
			  +"					</post-functions>\n"
			  +"				</unconditional-result>\n"
			  +"			</results>\n"
			  +"		</action>\n"
			  +"	</initial-actions>\n";
	}
	
	private String getGlobal(){
		return null;
	}
}
