/*
 * Runs a job as a small state machine. run starts at state 1 and calls the subclass's runStep with
 * the current state, moving on to the value each step returns. Output goes to a WorkItemLog. The
 * constructor hooks the JobUpdater into that log, so the updater hears of the start, of each step
 * the log begins, and of the finish.
 */
package im.apps.cycles.jobs;

import im.common.Ensure;
import im.common.Errors;
import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.jobs.Job;
import im.common.jobs.JobManager;

/** A job run in steps: each step's value is the next state, until state 0 (success) or a failed step. */
public abstract class WorkItem implements Job {
    public interface JobUpdater {
        void start();

        void startStep(String stepName);

        void finish(boolean success);
    }

    /** Writes each line of a script's output to the log */
    public class ShellUpdateLogger implements Actions.Action1<String> {
        @Override
        public void run(String line) {
            _log.process(line);
        }
    }

    protected WorkItem(WorkItemLog log, JobUpdater updater) {
        _log = log;
        _updater = updater;
        log.reportStepsTo(updater);
    }

    public abstract String name();

    protected abstract ValueResult<Integer> runStep(int state);

    public boolean active() {
        return _active;
    }

    @Override
    public void run() {
        boolean success = false;
        try {
            _updater.start();
            // States start at 1 because 0 means done. For example, runStep(1) returning 2 and
            // runStep(2) returning 0 is a success after two calls.
            int state = 1;
            while (state != 0) {
                final ValueResult<Integer> result = runStep(state);
                if (result.failed()) {
                    _log.process(result.errorMessage());
                    break;
                }
                state = Ensure.notNull(result.value());
            }
            success = state == 0;
        } catch (Throwable e) {
            Errors.handleSilently(e, "Job " + name() + " failed");
            _log.process("Failed: " + e);
        } finally {
            // Runs on every path, including a thrown exception, so the updater hears the finish
            // and active turns false even when a step blows up.
            _updater.finish(success);
            _active = false;
        }
    }

    public void startOn(JobManager<Job> jobs) {
        jobs.add(this);
    }

    protected final WorkItemLog _log;
    private final JobUpdater _updater;
    private volatile boolean _active = true;
}
