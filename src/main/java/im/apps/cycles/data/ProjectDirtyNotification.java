/*
 * Tells that a project has work at a git ref, either on its trunk or on a named shadow branch. The
 * two factories fix the pairing: trunk gives isTrunk true with a null shadowName, and shadow gives
 * false with a name.
 */
package im.apps.cycles.data;

import javax.annotation.Nullable;

public class ProjectDirtyNotification {
    public static ProjectDirtyNotification trunk(Project project, String gitRef) {
        return new ProjectDirtyNotification(project, true, null, gitRef);
    }

    public static ProjectDirtyNotification shadow(Project project, String shadowName, String gitRef) {
        return new ProjectDirtyNotification(project, false, shadowName, gitRef);
    }

    private ProjectDirtyNotification(Project project, boolean isTrunk, @Nullable String shadowName, String gitRef) {
        this.project = project;
        this.isTrunk = isTrunk;
        this.shadowName = shadowName;
        this.gitRef = gitRef;
    }

    public final Project project;
    public final boolean isTrunk;
    /** The shadow branch, when not the trunk */
    @Nullable public final String shadowName;
    public final String gitRef;
}
