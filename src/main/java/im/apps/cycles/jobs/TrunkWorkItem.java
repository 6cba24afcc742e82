/*
 * Builds a project's trunk branch as a five-step state machine run by the WorkItem base class.
 * runStep is called with states 1 to 5, for clean, build, tests, promote and deploy. Each call
 * returns the next state inside the step's Result, with 0 after deploy. Clean resets and pulls the
 * trunk branch, then build and tests run the configured scripts from that checkout. Promote and
 * deploy only log their step and succeed.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.Threads;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.logs.Log;
import im.common.process.Shell;
import im.common.process.ShellOutput;
import im.common.testing.TestBase;

import org.junit.Ignore;
import org.junit.Test;

public class TrunkWorkItem extends WorkItem {
    public static class Testing {

    }

    public static class Tests extends TestBase {
        @Ignore("Just for local testing")
        @Test
        public void testStuff() {
            final JobUpdater updater = new JobUpdater() {
                @Override
                public void finish(boolean success) {
                }

                @Override
                public void start() {
                }

                @Override
                public void startStep(String name) {
                }
            };

            final JobManager<Job> jobs = JobManager.start(5);
            final Git git = Git.open(Filename.fromExistingDirectory("D:\\dev\\cyclestest"));
            final TrunkWorkItem item = new TrunkWorkItem(WorkItemLog.Testing.create(), git, Project.Testing.cyclestest(), updater);

            item.startOn(jobs);

            while (item.active()) {
                Threads.sleep(200);
            }

            jobs.shutdownWhenAllDone();
        }
    }

    public TrunkWorkItem(WorkItemLog log, Git git, Project project, JobUpdater jobUpdater) {
        super(log, jobUpdater);

        _git = git;
        _project = project;
    }

    protected Result doBuild() {
        _log.beginStep("Build");
        return runScript(_project.trunk.buildScript);
    }

    protected Result doClean() {
        _log.beginStep("Clean build");

        // Resets and pulls the configured trunk branch. A failure stops here with the git error
        // message, and build is never reached through state 2.
        final ValueResult<Git.BranchRef> result = _git.resetAndPull(_project.trunk.branch);
        if (result.failed()) {
            return Result.failure("git pull failed: " + result.errorMessage());
        }
        Log.info("git pull " + result);
        return Result.success();
    }

    protected Result doDeploy() {
        _log.beginStep("Deploy");
        return Result.success();
    }

    private Result doPromote() {
        _log.beginStep("Promote");
        return Result.success();
    }

    /**
     * Skips with success when no test script is set.
     */
    private Result doTests() {
        _log.beginStep("Tests");
        final String testScript = _project.trunk.testScript;
        if (StringEx.isNullOrEmpty(testScript)) {
            _log.process("No test script configured (OK)");
            return Result.success();
        }
        return runScript(Ensure.notNull(testScript));
    }

    @Override
    public String name() {
        return _project.displayName;
    }

    /**
     * The script path is relative to the git root. An exception during the run, or any non-zero
     * exit code, makes the step fail.
     */
    private Result runScript(String localScriptName) {
        final Filename script = _git.root().slash(localScriptName);
        _log.process("Running script " + script);
        final ShellOutput output = Shell.execute(script.value());
        int exitCode = output.waitForCompletion(new ShellUpdateLogger());

        if (output.wasException()) {
            return Result.failure("Script " + script.value() + " failed with exception " + output.toString());
        }

        return exitCode == 0 ? Result.success() : Result.failure ("Script failed ");
    }

    @Override
    protected ValueResult<Integer> runStep(int state) {
        Result result = Result.failure("Unknown state");
        int newState = 0;

        switch (state) {
            case 1: {
                newState = 2;
                result = doClean();
                break;
            }
            case 2: {
                newState = 3;
                result = doBuild();
                break;
            }
            case 3: {
                newState = 4;
                result = doTests();
                break;
            }
            case 4: {
                newState = 5;
                result = doPromote();
                break;
            }
            case 5: {
                newState = 0;
                result = doDeploy();
                break;
            }
        }
        return result.withValue(newState);
    }

    private final Git _git;
    private final Project _project;
}
