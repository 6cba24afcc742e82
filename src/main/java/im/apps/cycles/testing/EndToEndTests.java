/*
 * End-to-end tests that start a complete test build system, register a project with two script
 * bodies, run a build and wait for it to finish. Each build test then checks the final status, the
 * latest job entry, the job log fetched over the system's own web server and the notification
 * emails it recorded. The last test stops the running system with a web request sent from a
 * separate thread.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ThreadPool;
import im.common.io.Web;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import org.junit.Ignore;
import org.junit.Test;

public class EndToEndTests extends TestBase {

  @Test
  public void testBuildHelloWorld() {
    // The working directory is chosen from the platform check, and this instance is not opened in
    // a try-with-resources block, unlike the one in testFailingBuild.
    CyclesTestSystem system = CyclesTestSystem.Testing.createIn(Habitat.isWindows()? "D:/Temp/cyclesplay/latest":"/Users/tester/play/latest");
    // The two script texts are a shell form and a plain form; testFailingBuild passes CRLF line
    // endings and "exit /b" in the second slot, which is Windows batch syntax.
    Project project = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", null);
    ProjectBranchStatus result = system.buildAndWait(project);
    
    assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
    
    JobsList.Entry job = system.jobs().latest();
    assertEquals("helloworld", job.name);
    assertNotNull("check it's finished", job.finished);
    
    // The log page is looked up by job id, so this checks that the script's output reached the
    // served log.
    String log = Web.readUrlSync(system.url("/log/"+job.id+".html"));
    assertContains("hello world", log);
    
    // One email per finished build is expected, addressed to the project's contact.
    assertEquals(1, system.emails.count());
    assertContains("elvis", Ensure.notNull(system.emails.first().target));
  }
  
  
  @Ignore("Shadow building is not currently supported (JobStarter)")
  @Test
  public void testBuildWithShadow() {
    CyclesTestSystem system = CyclesTestSystem.Testing.createIn(Habitat.isWindows()? "D:/Temp/cyclesplay/latest":"/Users/tester/play/latest");
    Project project = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", "fred");
    ProjectBranchStatus result = system.buildAndWait(project);
    
    assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
    
    JobsList.Entry job = system.jobs().latest();
    assertEquals("trunk of hello world", job.name);
    assertNotNull("check it's finished", job.finished);
    
    String log = Web.readUrlSync(system.url("/log/"+job.id+".html"));
    assertContains("hello world", log);
    
    assertEquals(1, system.emails.count());
    assertContains("elvis", Ensure.notNull(system.emails.first().target));
  }
  
  
  /**
   * The 120000 ms (two minute) timeout keeps the test from hanging if buildAndWait never returns.
   */
  @Test(timeout = 120000)
  public void testFailingBuild() {
    // try-with-resources closes the system even when an assertion fails.
    try (CyclesTestSystem system = CyclesTestSystem.Testing.create()) {
      Project project = system.add("failing", "echo about to fail\nexit 1\n", "echo about to fail\r\nexit /b 1\r\n", "elvis@in.heaven", null);
      ProjectBranchStatus result = system.buildAndWait(project);

      assertEquals(ProjectBranchStatus.Status.Failed, result.success);

      JobsList.Entry job = system.jobs().latest();
      assertNotNull("check it's finished", job.finished);
      // The job's success field is a Boolean object, so it is compared against Boolean.FALSE.
      assertEquals(Boolean.FALSE, job.success);
      assertContains("about to fail", Web.readUrlSync(system.url("/log/" + job.id + ".html")));

      assertEquals(1, system.emails.count());
      assertTrue(system.emails.first().subject.endsWith("failed"));
    }
  }


  @Test
  public void testShuttingDownTheSystem() {
    try (final CyclesSystem system = CyclesTestSystem.Testing.create()) {
      // The stop request goes out on a pool thread because system.run occupies the test thread;
      // the test passes once run returns, within the ten seconds given.
      ThreadPool.run(new Runnable() {
        @Override
        public void run() {
          Web.readUrlSync(system.url("/stopServer"));
        }
      });
      system.run(TimeSpan.fromSeconds(10.0));
    }
  }
}
