/*
 * The library's example; it plays the web application's part. It deploys the design file named
 * on its command line into the application's class folder (the folder holding
 * workflow/instance/workflows.xml on the classpath) and prints what the library then reads back:
 * the workflow list and each type's run XML. The database is the Oracle stand-in beside it.
 */
package standin;

import com.opensymphony.engineassistant.po.Process;
import com.opensymphony.engineassistant.util.WorkflowFileControllImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DeployExample {

    public static void main(String[] args) throws Exception {
        String design = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        File classes = new File(DeployExample.class.getResource("/workflow/instance/workflows.xml").toURI())
                .getParentFile().getParentFile().getParentFile();

        WorkflowFileControllImpl control = new WorkflowFileControllImpl();
        control.addFlowFile("admin", "file:/" + classes.getAbsolutePath() + "/", design);

        for (Process process : control.getWorkflowList()) {
            System.out.println("== " + process.getWorkflowType() + " (" + process.getName() + ", version "
                    + process.getVersion() + ", is_use " + process.getIsRunning() + ")");
            System.out.println(control.loadFlowRunFile(process.getWorkflowType()));
        }
    }
}
