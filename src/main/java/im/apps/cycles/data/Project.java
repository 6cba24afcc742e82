/*
 * Holds one project's configuration: its id, last update time, display name, a trunk branch with
 * fetch and push URLs plus build and test scripts, extra shadow branches, an optional local
 * repository path and a notify address. The branch types share Branch, which stores only the
 * branch name. localRepository turns the optional path into a Filename, falling back to a folder
 * named after the id. Testing builds sample projects.
 */
package im.apps.cycles.data;

import im.common.NonNullByDefault;
import im.common.StringEx;
import im.common.Unique;
import im.common.collections.ListEx;
import im.common.io.Filename;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Project {

    /**
     * An extra branch listed next to the trunk, carrying its own display name.
     */
    public static class Shadow extends Branch {
        public String displayName;

        public Shadow(String displayName, String branch) {
            super(branch);
            this.displayName = displayName;
            this.branch = branch;
        }

        @Override
        public String toString() {
            return StringEx.defaultToString(this);
        }
    }

    /**
     * Sample projects: each call draws a fresh id from Unique.id and leaves
     * localRepositoryLocation null, so the repository resolves under the default root.
     */
    @NonNullByDefault
    public static class Testing {
        public static Project create() {
            return new Project(Unique.id(),
                    20,
                    "Blah",
                    new Trunk(
                            new Trunk.RemoteRepository("git://fetch", "git://push"),
                            "master",
                            "build.sh",
                            "test.sh"),
                    ListEx.from(new Shadow("Jane's branch", "jane")),
                    null,
                    "testing@company.example");
        }

        /**
         * Has no shadows and a null test script, covering the case where testScript is absent.
         */
        public static Project cyclestest() {
            return new Project(Unique.id(),
                    12,
                    "Cycles test",
                    new Trunk(
                            new Trunk.RemoteRepository("git://github.com/sampleuser/cyclestest.git", "https://github.com/sampleuser/cyclestest.git"),
                            "master",
                            "build.bat",
                            null),
                    new ArrayList<Shadow>(),
                    null,
                    "testing@company.example");
        }
    }

    /**
     * The main branch: where to fetch and push, plus the build script and an optional test script.
     */
    public static class Trunk extends Branch {
        public Trunk(RemoteRepository remoteRepository, String branch, String buildScript, @Nullable String testScript) {
            super(branch);
            this.remoteRepository = remoteRepository;
            this.branch = branch;
            this.buildScript = buildScript;
            this.testScript = testScript;
        }

        public static class RemoteRepository {
            public RemoteRepository(String fetchUrl, String pushUrl) {
                this.fetchUrl = fetchUrl;
                this.pushUrl = pushUrl;
            }

            public String fetchUrl;
            public String pushUrl;
        }
        public RemoteRepository remoteRepository;
        public String buildScript;
        @Nullable public String testScript;

        @Override
        public String toString() {
            return StringEx.defaultToString(this);
        }
    }

    @NonNullByDefault
    public static class Branch {
        public Branch(String branch) {
            this.branch = branch;
        }

        public String branch;
    }

    /**
     * The shadows list is stored as passed, not copied, so later changes by the caller show up
     * here.
     */
    public Project(String id, int time, String displayName, Trunk trunk, List<Shadow> shadows, @Nullable String localRepository, String notify) {
        this.id = id;
        this.time = time;
        this.displayName = displayName;
        this.trunk = trunk;
        this.shadows = shadows;
        this.localRepositoryLocation = localRepository;
        this.notify = notify;
    }

    /**
     * Reads the field once into a local so the null check and the use see the same value. For
     * example, with a null location and id "abc" this returns defaultRoot.slash("abc"); a set
     * location ignores defaultRoot.
     */
    public Filename localRepository(Filename defaultRoot) {
        final  String location = localRepositoryLocation;
        if (location == null) {
            return defaultRoot.slash(id);
        }
        return Filename.from(location);
    }

    public String id;
    /** The last time cycles updated this project */
    public int time;
    public String displayName;
    /** Absolute local repo filename. If null, defaults to the project id under the default root */
    @Nullable public String localRepositoryLocation;
    public Trunk trunk;
    public List<Shadow> shadows;
    public String notify;

    /**
     * Gives "display name (id)", for example "Blah (x1)".
     */
    @Override
    public String toString() {
        return displayName + " (" + id + ")";
    }
}
