package im.common.jobs;

/** Work that a {@link JobManager} runs. */
public interface Job extends Runnable {
}
