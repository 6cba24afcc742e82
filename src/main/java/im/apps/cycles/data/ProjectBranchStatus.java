package im.apps.cycles.data;

public class ProjectBranchStatus {
    public enum Status { Unknown, Succeeded, Failed }

    public ProjectBranchStatus(String projectId, String branch, String commitRef, Status success, long time) {
        this.projectId = projectId;
        this.branch = branch;
        this.commitRef = commitRef;
        this.success = success;
        this.time = time;
    }

    public String projectId;
    public String branch;
    /** The commit that was built, or is being built */
    public String commitRef;
    public Status success;
    /** When the status was recorded, in epoch milliseconds */
    public long time;
}
