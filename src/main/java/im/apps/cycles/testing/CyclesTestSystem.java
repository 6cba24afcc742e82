/*
 * A CyclesSystem built over a temporary directory for tests, reached through the nested Testing
 * factory, which assembles shared time, configuration, project and job lists and a controller on a
 * free port. Construction installs a mail trap that close releases after the base system shuts
 * down. add builds a local git remote holding a build script, clones it, pushes a small edit back,
 * and registers a Project pointing at both checkouts. buildAndWait then reads that project's
 * master status until a definite result appears.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Predicate;
import im.common.StringEx;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TemporaryDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public class CyclesTestSystem extends CyclesSystem {
  private final ProjectList _projects;
  private final TemporaryDirectory _root;
  public final Mail.MailTrap emails;
  
  
  
  public static class Testing {
    public static CyclesTestSystem create() {
      return createIn(TemporaryDirectory.create());
    }
    
    public static CyclesTestSystem createIn(String directory) {
      return createIn(TemporaryDirectory.use(directory));
    }
    
    /**
     * Every part shares the one GlobalTime and the configuration rooted at the given directory, so
     * projects, jobs and the controller all work under that directory.
     */
    public static CyclesTestSystem createIn(TemporaryDirectory directory) {
      System.out.println("Setting up in directory " + directory.toString());
      GlobalTime time           = GlobalTime.create();
      CyclesConfiguration config  = CyclesConfiguration.create(directory.path(), "test server");
      ProjectList projects      = ProjectList.open(time, config.projectsDir, config.projectStatusDir);
      JobsList jobs             = JobsList.open(time, config.jobsDir);
      CyclesController controller = CyclesController.create(time, config);
      return new CyclesTestSystem(Sockets.freePort(), "cycles system test", controller, projects, jobs, directory);
    }
  }
  
  
  
  
  public CyclesTestSystem(int port, 
                          String name, 
                          CyclesController controller, 
                          ProjectList projects, 
                          JobsList jobs,
                          TemporaryDirectory root) {
    super(port, name, controller, projects, jobs);
    _projects = projects;
    _root = root;
    // The trap is created per instance and must be released through close, which the tests are
    // expected to call.
    emails = Mail.trap();
  }
  
  
  
  /**
   * Null arguments take defaults: the name "test project", a one-line echo script for the current
   * platform, and a fixed notify address. Only the script matching Habitat.isWindows is used; the
   * other is ignored. Directories are named after the project, e.g. "test project_origin" for the
   * remote and "test project" for the clone.
   */
  public Project add(@Nullable String rawName, @Nullable String buildUnix, @Nullable String buildWindows, @Nullable String rawNotify, @Nullable String shadowBranch) {
    String name = (rawName == null) ? "test project" : rawName; 
    
    String scriptText = null; 
    String buildScriptName;
    if (Habitat.isWindows()) {
      scriptText = (buildWindows == null)              ? "echo hi!\n" : buildWindows;
      buildScriptName = "build.bat";
    } else {
      scriptText = (buildUnix == null)               ? "#!/bin/ksh\necho hi\n" : buildUnix;
      buildScriptName = "build.ksh";
    }
    
    // make the "remote"
    Filename gitRemoteDir  = _root.path().slash(name + "_origin");
    Git gitRemote  = Git.init(gitRemoteDir);
    gitRemoteDir.slash(buildScriptName).write(scriptText);
    gitRemote.submitEverything("setting up test remote");
    // The branch has to exist on the remote before cloning so that the clone can check it out.
    if (shadowBranch != null) gitRemote.createBranch(shadowBranch);
    
    // then clone it
    Filename gitLocalDir   = _root.path().slash(name);
    Git gitLocal   = Git.clone(gitRemoteDir.value(), gitLocalDir);
    if (shadowBranch != null) gitLocal.checkoutBranch(shadowBranch);
    Filename localbuildScript = gitLocalDir.slash(buildScriptName);
    // Appending a space guarantees a real change, so the push gives the remote a second commit on
    // the clone's current branch: the shadow branch when one is given, otherwise the default
    // branch.
    localbuildScript.write(localbuildScript.read() + " ");
    gitLocal.submitEverythingAndPush("added a space to file", null);      // push it out to remote
    
    
    String projectId = Ensure.notNull(UUID.randomUUID().toString());
    String notify = StringEx.denull(rawNotify, "testing@sample.example");
    List<Project.Shadow> shadows = new ArrayList<>();
    if (shadowBranch != null) {
      shadows.add(new Project.Shadow("Shadow "+shadowBranch, shadowBranch));
    }
    
    // The remote directory serves as both repository locations, and the trunk builds master with
    // the script chosen above.
    Project.Trunk trunk = new Project.Trunk(new Project.Trunk.RemoteRepository(gitRemoteDir.toString(), gitRemoteDir.toString()), "master", buildScriptName, null);
    Project newProject = new Project(projectId, 34, name, trunk, shadows, gitLocalDir.toString(), notify);
    _projects.add(newProject);
    
    return newProject;
  }
  
  
  
  /**
   * Filters the project's master status entries down to those whose success is not Unknown and
   * returns the first, so callers get a finished result rather than a pending one.
   */
  public ProjectBranchStatus buildAndWait(Project project) {
    return _projects.statusFor(project, "master")
                    .where(new Predicate<ProjectBranchStatus>() {
                      @Override
                      public boolean apply(ProjectBranchStatus input) {
                        return input.success != ProjectBranchStatus.Status.Unknown;
                      }
                    })
                    .first();
  }
  
  
  
  @Override
  public void close() {
    // The base system is closed before the mail trap is released.
    super.close();
    emails.releaseTrap();
  }
}
