/*
 * Loads, stores and announces a collection of projects plus per-branch build status records, each
 * kept in its own DataStore. On construction every stored project moves the shared GlobalTime past
 * its own time and is pushed into _projectSubject; add writes a project and pushes it the same
 * way. Status records use the key projectId + "." + branch, so they are both looked up and written
 * under it and also emitted on _statusSubject for statusFor to filter. Dirty-project notifications
 * use a separate subject that is read on the thread-pool scheduler. Nested Testing and Tests
 * classes build sample lists and check the round trip.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.GlobalTime;
import im.common.Predicate;
import im.common.collections.LinqList;
import im.common.collections.ListEx;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.rx.Observable;
import im.common.rx.ReplaySubject;
import im.common.rx.Scheduler;
import im.common.rx.Subject;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.util.List;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

public class ProjectList {

    public static class Testing {
        /**
         * Both stores are empty in-memory JSON stores, so the list starts with no projects and no
         * status records.
         */
        public static ProjectList createEmpty(GlobalTime time) {
            return new ProjectList(DataStoreInMemoryJson.create(), DataStoreInMemoryJson.create(), time);
        }

        public static ProjectList create() {
            return create(GlobalTime.create());
        }

        /**
         * Writes one sample project with id 1001, time 21 and one shadow into a temporary
         * directory, then reads it through a directory-backed store; status records stay in
         * memory.
         */
        public static ProjectList create(GlobalTime time) {
            final TemporaryDirectory d = TemporaryDirectory.create();
            d.write("1001.project",
                    "{\n" +
                        "    \"id\": \"1001\",\n" +
                        "    \"time\": \"21\",\n" +
                        "    \"displayName\": \"Cycles Test\",\n" +
                        "\n" +
                        "    \"trunk\": {\n" +
                        "        \"remoteRepository\": {\r\n" +
                        "            fetchUrl: \"git://github.com/sampleuser/cyclestest.git\",\n" +
                        "            pushUrl: \"https://github.com/sampleuser/cyclestest.git\"\n" +
                        "        },\n" +
                        "        \"branch\": \"master\",\n" +
                        "        \"buildScript\": \"build.bat\",\n" +
                        "        \"testScript\": \"test.bat\"\n" +
                        "    },\n" +
                        "    shadows: [{\n" +
                        "        \"displayName\": \"Cycles Test - shadow fred\",\n" +
                        "        \"branch\": \"fred\"\n" +
                        "    }]\n" +
                    "}");
            final DataStore store = DataStoreInDirectory.inTemp(d, "project");

            return new ProjectList(store, DataStoreInMemory.create(), time);
        }
    }

    public static class Tests extends TestBase {
        /**
         * Opens two ProjectList instances over the same pair of stores, so the second block only
         * passes if add wrote the project to the store rather than only to the subject.
         */
        @Test public
        void testAdd() {
            final DataStore dataStore = DataStoreInMemory.create();
            final DataStore statusDataStore = DataStoreInMemory.create();
            {
                final ProjectList projects = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
                projects.add(Project.Testing.create());
            }
            {
                final ProjectList projects = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);

                final List<Project> all = projects.getAllProjects().toList();
                assertEquals(1, all.size());

                final Project project = all.get(0);
                assertTrue(project.id.length() > 0);
                assertEquals("Blah", project.displayName);
                assertEquals("git://fetch", project.trunk.remoteRepository.fetchUrl);
                assertEquals("git://push", project.trunk.remoteRepository.pushUrl);
                assertEquals("master", project.trunk.branch);
                assertEquals("build.sh", project.trunk.buildScript);
                assertEquals("test.sh", project.trunk.testScript);
                assertEquals(1, project.shadows.size());

                final Project.Shadow shadow = project.shadows.get(0);
                assertEquals("jane", shadow.branch);
                assertEquals("Jane's branch", shadow.displayName);
            }
        }

        @Ignore("for convenience")
        @Test public
        void testAddLocal() {
            final DataStore dataStore = DataStoreInDirectory.in(Filename.from("D:\\Temp\\cycles\\data\\project"), "project");
            final DataStore statusDataStore = DataStoreInMemory.create();
            final ProjectList projects = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);

            projects.add(new Project("cyclestest",
                    42,
                    "Cycles Test",
                    new Project.Trunk(
                            new Project.Trunk.RemoteRepository(
                                    "https://github.com/SampleOrg/cyclestest.git",
                                    "git@github.com:SampleOrg/cyclestest.git"),
                                    "master",
                                    "build.bat",
                                    "build.sh"),
                    ListEx.<Project.Shadow>empty(),
                    null,
                    "testing@company.example"));
        }

        /**
         * Parses the file written by Testing.create, so every expected value here must match that
         * JSON text.
         */
        @Test public
        void testTestObject() {
            final ProjectList projects = ProjectList.Testing.create();
            final List<Project> all = projects.getAllProjects().toList();
            assertEquals(1, all.size());

            final Project project = all.get(0);
            assertEquals("1001", project.id);
            assertEquals("Cycles Test", project.displayName);
            assertEquals("git://github.com/sampleuser/cyclestest.git", project.trunk.remoteRepository.fetchUrl);
            assertEquals("https://github.com/sampleuser/cyclestest.git", project.trunk.remoteRepository.pushUrl);
            assertEquals("master", project.trunk.branch);
            assertEquals("build.bat", project.trunk.buildScript);
            assertEquals("test.bat", project.trunk.testScript);
            assertEquals(1, project.shadows.size());

            final Project.Shadow shadow = project.shadows.get(0);
            assertEquals("Cycles Test - shadow fred", shadow.displayName);
            assertEquals("fred", shadow.branch);
        }
    }

    public static ProjectList open(GlobalTime time, DataStore dataStore, DataStore statusDataStore) {
        return new ProjectList(dataStore, statusDataStore, time);
    }

    /**
     * Opens directory-backed stores for project definitions and for status records, passing
     * "project" and "status" respectively to DataStoreInDirectory.in.
     */
    public static ProjectList open(GlobalTime time, Filename projectDirWithStores, Filename projectStatusDir) {
        return open(time, DataStoreInDirectory.in(projectDirWithStores, "project"), DataStoreInDirectory.in(projectStatusDir, "status"));
    }

    private ProjectList(DataStore dataStore, DataStore statusDataStore, GlobalTime time) {
        _projectDataStore = dataStore;
        _statusDataStore = statusDataStore;
        _time = time;

        // adjust time before subscribing to the stream
        _projectDataStore.valuesAs(Project.class).touch(new Actions.Action1<Project>() {
            @Override
            public void run(Project project) {
                _time.movePast(project.time);
            }
        }).each(new Actions.Action1<Project>() {
            @Override
            public void run(Project project) {
                _time.movePast(project.time);
                _projectSubject.onNext(project);
            }
        });
    }

    /**
     * The project is stored under its id, so adding a project whose id is already present replaces
     * the stored entry while still emitting the new value.
     */
    public void add(Project project) {
        _projectDataStore.set(project.id, project);
        _projectSubject.onNext(project);
    }

    /**
     * Notifications from markDirty, markDirtyTrunk and markDirtyShadow are delivered to
     * subscribers on Scheduler.threadPool, not on the caller's thread.
     */
    public Observable<ProjectDirtyNotification> dirtyProjects() {
        return _dirtyProjects.observeOn(Scheduler.threadPool);
    }

    /**
     * Reads the store on each call, so the result reflects every add made so far, not just the
     * projects loaded at construction.
     */
    public LinqList<Project> getAllProjects() {
        return _projectDataStore.valuesAs(Project.class);
    }

    @Nullable
    public ProjectBranchStatus getBranchStatus(Project project, String branch) {
        return  _statusDataStore.find(project.id + "." + branch, ProjectBranchStatus.class);
    }

    /**
     * Looks the project up by id and signals a trunk rebuild with an empty git ref.
     */
    public void markDirty(String projectId) {
        final Project project = _projectDataStore.get(projectId, Project.class);
        markDirtyTrunk(project, "");
    }

    public void markDirtyShadow(Project project, String shadowName, String gitRef) {
        _dirtyProjects.onNext(ProjectDirtyNotification.shadow(project, shadowName, gitRef));
    }

    public void markDirtyTrunk(Project project, String gitRef) {
        _dirtyProjects.onNext(ProjectDirtyNotification.trunk(project, gitRef));
    }

    /**
     * The record is timestamped with Clock.now(). It overwrites any earlier status stored under
     * the same "projectId.branch" key, and is then pushed to statusFor subscribers.
     */
    public void setBranchStatus(Project project, String branch, String commitRef, ProjectBranchStatus.Status status) {
        final ProjectBranchStatus newRecord = new ProjectBranchStatus(project.id, branch, commitRef, status, Clock.now());
        _statusDataStore.set(project.id + "." + branch, newRecord);
        _statusSubject.onNext(newRecord);
    }

    /**
     * Matches on both projectId and branch with equals, so a subscriber for project "1001" on
     * branch "master" ignores records for "1001.fred".
     */
    public Observable<ProjectBranchStatus> statusFor(final Project project, final String branch) {
        return _statusSubject.where(new Predicate<ProjectBranchStatus>() {
            @Override
            public boolean apply(ProjectBranchStatus input) {
                return input.projectId.equals(project.id) && input.branch.equals(branch);
            }
        });
    }

    /**
     * Sequence number. Greater than all other times in the dataset.
     */
    public GlobalTime time() {
        return _time;
    }

    /**
     * Updated projects
     */
    public Observable<Project> updatedProjects() {
        return _projectSubject;
    }

    private final DataStore _statusDataStore;
    /**
     * Receives every record written through setBranchStatus; statusFor builds filtered views over
     * it.
     */
    private final ReplaySubject<ProjectBranchStatus> _statusSubject = ReplaySubject.create();
    /**
     * Carries dirty notifications; dirtyProjects exposes it through the thread-pool scheduler.
     */
    private final Subject<ProjectDirtyNotification> _dirtyProjects = Subject.create();
    /**
     * Shared sequence clock; the constructor advances it past every loaded project's time.
     */
    private final GlobalTime _time;
    /**
     * Receives each project loaded at construction and each project passed to add.
     */
    private final ReplaySubject<Project> _projectSubject = ReplaySubject.create();
    private final DataStore _projectDataStore;
}
