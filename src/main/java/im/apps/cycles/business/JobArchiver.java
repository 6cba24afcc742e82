/*
 * Moves the records of finished jobs from the jobs directory to the archive and leaves records
 * with no finished time where they are. runUsing reads each record through a DataStoreInDirectory
 * with the job extension, skips those with no finished time, and moves each of the others as its
 * <id>.job file. The nested test makes one finished and one running job and checks where each file
 * ends up.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.common.ProgramError;
import im.common.datastore.DataStoreInDirectory;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class JobArchiver
{
	public static class Tests extends TestBase
	{
		@Test
		public void testMovesFinishedJobsOnly()
		{
			Filename root = TemporaryDirectory.create().path();
			JobsList jobs = JobsList.open(GlobalTime.create(), root.slash("jobs"));
			JobsList.Entry finished = jobs.finish(jobs.add("finished", "p"), true);
			JobsList.Entry running = jobs.start(jobs.add("running", "p"));

			runUsing(root.slash("jobs"), root.slash("archive"));

			assertTrue(root.slash("archive").slash(finished.id + ".job").exists());
			assertFalse(root.slash("jobs").slash(finished.id + ".job").exists());
			assertTrue(root.slash("jobs").slash(running.id + ".job").exists());
		}
	}

	///////////////////////////////////////////////////////////////////////////

	/** Moves the records of finished jobs to the archive; unfinished ones stay, to be restarted. */
	public static void runUsing(Filename jobsDir, Filename archiveDir)
	{
		for (JobsList.Entry entry : DataStoreInDirectory.in(jobsDir, "job").valuesAs(JobsList.Entry.class))
		{
			if (entry.finished == null)
				continue;
			String record = entry.id + ".job";
			try
			{
				// The archive directory is passed to ensureDirectory for each move, and a record
				// of the same name already there is replaced.
				Files.move(jobsDir.slash(record).asFile().toPath(), archiveDir.ensureDirectory().slash(record).asFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				throw ProgramError.insteadOf(e);
			}
		}
	}
}
