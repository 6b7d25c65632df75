/*
 * JUnit tests that insert one workflow event row and one step row through DBHelper in a single
 * call, and print how two Long values compare.
 */
package com.opensymphony.engineassistant.util.test;

import com.opensymphony.db.DBHelper;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

public class CompilerFlowFileImplTest extends TestCase {
	public final void test()
    {
		String event_insert="insert into wf_c_event(flow_type,event_id,event_name,from_step_id,to_step_id,in_pattern,out_pattern,pri_level,memo) values('sun-null',43,'结束吧',4,3,'AND','AND','17','结束吧')";
		String step_insert="insert into wf_c_step(flow_type,step_id,step_name,step_type,url,in_pattern,out_pattern,time_limit,memo) values('sun-null',4,'管理审批','ManualActivity','power/index.jsp','XOR','OR',89,?)";
		try {
			// Each row pairs SQL with its parameters: the step insert's one placeholder takes the
			// memo, and the event insert takes none.
			DBHelper.exeSqls(new Object[][] {{event_insert, null}, {step_insert, new Object[] {"wang da ma"}}});		
		} catch (SQLException e) {
			fail(e.toString());
		}
    }
	public final void testDeleteWorkflow()
    {
		Long lb1=new Long("8");
		Long lb2=8L;
		System.out.println(lb1.equals(lb2));
		// new Long always creates a separate object, so this prints false while equals prints
		// true.
		System.out.println(lb1==lb2);
    }
	public final boolean isNumeric(String str)
	{
		// matches needs the whole string to be digits, so "123" passes, "12a" fails and "" passes.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if( !isNum.matches() )
		{
			return false;
		} 
		return true;
	}
}
