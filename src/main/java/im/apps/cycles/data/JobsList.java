/*
 * Keeps one record per job in a directory-backed DataStore, keyed by id, where the id is the job's
 * GlobalTime number as text. open feeds every stored time into the shared GlobalTime before any
 * add, so new ids skip past those left by earlier runs. Each mutator changes the Entry it is given
 * and writes it back whole. restartAnythingThatWasInProgress runs after open with a JobStarter, as
 * the nested test does.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.common.collections.LinqList;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;

import javax.annotation.Nullable;

import org.junit.Test;

/** The jobs, one record a job: {@code <jobsDir>/<id>.job}. */
public class JobsList {

    public static class Entry {
        Entry(String id, String name, String projectId, int time) {
            this.id = id;
            this.name = name;
            this.projectId = projectId;
            this.time = time;
        }

        public String id;
        public String name;
        public String projectId;
        public int time;
        /** Epoch milliseconds */
        @Nullable public Long started;
        @Nullable public String step;
        /** Epoch milliseconds */
        @Nullable public Long finished;
        @Nullable public Boolean success;
    }

    public static class Tests extends TestBase {
        @Test(timeout = 10000) public
        void testRestartFinishesUnfinishedJobsAndBuildsAgain() {
            final CyclesConfiguration config = CyclesConfiguration.create(TemporaryDirectory.create().path(), "restart test");
            final GlobalTime time = GlobalTime.create();
            final ProjectList projects = ProjectList.open(time, config.projectsDir, config.projectStatusDir);
            final Project project = Project.Testing.create();
            projects.add(project);
            // earlierRun leaves a started but unfinished record in the jobs directory, as a
            // process killed mid-job would.
            final JobsList earlierRun = JobsList.open(time, config.jobsDir);
            final Entry killed = earlierRun.start(earlierRun.add("killed", project.id));

            final JobsList jobs = JobsList.open(time, config.jobsDir);
            final JobStarter starter = JobStarter.createWith(config, CyclesController.create(time, config), projects, jobs);
            jobs.restartAnythingThatWasInProgress(starter);

            final ProjectBranchStatus building = projects.statusFor(project, "master").first();
            assertEquals(ProjectBranchStatus.Status.Unknown, building.success);
            // Reads the record from a fresh store, so the test checks what was written to disk
            // rather than the in-memory entry.
            final Entry restarted = DataStoreInDirectory.in(config.jobsDir, "job").get(killed.id, Entry.class);
            assertNotNull(restarted.finished);
            assertEquals(Boolean.FALSE, restarted.success);
            starter.close();
        }
    }

    public static JobsList open(GlobalTime time, Filename jobsDir) {
        final DataStore store = DataStoreInDirectory.in(jobsDir, "job");
        for (final Entry entry : store.valuesAs(Entry.class)) {
            // Example: records with times 100 and 105 leave GlobalTime at 105, so the next add
            // gets 106, or the current Unix second if that is larger.
            time.movePast(entry.time);
        }
        return new JobsList(time, store);
    }

    private JobsList(GlobalTime time, DataStore store) {
        _time = time;
        _store = store;
    }

    public Entry add(String name, String projectId) {
        final int time = _time.next();
        // Id and time hold the same number, so the record file is <time>.job.
        return store(new Entry(String.valueOf(time), name, projectId, time));
    }

    public LinqList<Entry> all() {
        return _store.valuesAs(Entry.class);
    }

    /**
     * Sets a new finished time even if the entry was already finished.
     */
    public Entry finish(Entry entry, boolean success) {
        entry.finished = Clock.now();
        entry.success = success;
        return store(entry);
    }

    /** The newest job */
    @Nullable
    public Entry latest() {
        // Scans every record: it returns null when the store is empty, and on equal times the
        // first one met wins.
        Entry latest = null;
        for (final Entry entry : all()) {
            if (latest == null || entry.time > latest.time) {
                latest = entry;
            }
        }
        return latest;
    }

    /** Finishes, as failed, every job that an earlier run left unfinished, and builds its project again. */
    public void restartAnythingThatWasInProgress(JobStarter jobStarter) {
        for (final Entry entry : all()) {
            if (entry.finished == null) {
                // The record is marked finished and failed first, so a later call will not pick
                // the same job up again.
                finish(entry, false);
                // Only the project id is passed on, so the project is built again rather than the
                // old job being resumed.
                jobStarter.restart(entry.projectId);
            }
        }
    }

    public Entry start(Entry entry) {
        entry.started = Clock.now();
        return store(entry);
    }

    public Entry startStep(Entry entry, String stepName) {
        entry.step = stepName;
        return store(entry);
    }

    /**
     * Replaces any earlier record under the same id; every mutator ends here, so each change is
     * written at once.
     */
    private Entry store(Entry entry) {
        _store.set(entry.id, entry);
        return entry;
    }

    private final GlobalTime _time;
    private final DataStore _store;
}
