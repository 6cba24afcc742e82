/*
 * Polls every project's remote git references and marks trunk or shadow branches dirty when their
 * remote ref differs from the last recorded build. Construction schedules a Poller on the thread
 * pool after one second; each run checks all projects and reschedules itself sixty seconds later.
 * Per-project failures are caught so one broken project does not stop the others, and failures of
 * the whole pass are caught so polling continues. The embedded test builds a local origin, one
 * good clone and one directory without a repository, and expects the good project to be reported
 * dirty.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Errors;
import im.common.Result;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.datastore.DataStoreInMemory;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

public class ProjectWatcher
{
	public static class Tests extends TestBase
	{
		@Test(timeout = 30000)
		public void testBrokenProjectDoesNotStopPolling()
		{
			Filename root = TemporaryDirectory.create().path();
			Filename remote = root.slash("origin");
			Git.init(remote);
			remote.slash("build.sh").write("echo hi\n");
			Git.open(remote).submitEverything("first");
			Git.clone(remote.value(), root.slash("local").slash("good"));
			// This directory has no repository, so polling the "0broken" project fails inside its
			// own try block.
			root.slash("local").slash("0broken").ensureDirectory();

			ProjectList projects = ProjectList.open(GlobalTime.create(), DataStoreInMemory.create(), DataStoreInMemory.create());
			for (String id : new String[] { "0broken", "good" })
				projects.add(new Project(id, 1, id, new Project.Trunk(new Project.Trunk.RemoteRepository(remote.value(), remote.value()), "master", "build.sh", null), new ArrayList<Project.Shadow>(), null, "testing@sample.example"));
			ProjectWatcher.watch(CyclesController.create(GlobalTime.create(), CyclesConfiguration.create(root, "test")), projects);

			// Only passes if the failure for "0broken" was contained and "good" was still checked
			// and marked dirty.
			assertEquals("good", projects.dirtyProjects().first().project.id);
		}
	}

	public static ProjectWatcher watch(CyclesController controller, ProjectList projectList)
	{
		return new ProjectWatcher(controller, projectList);
	}

	///////////////////////////////////////////////////////////////////////////

	private final CyclesController _controller;
	private final ProjectList _projectList;

	private ProjectWatcher(CyclesController controller, ProjectList projectList)
	{
		_controller = controller;
		_projectList = projectList;
		// The first pass runs shortly after construction instead of waiting a full polling
		// interval.
		new Poller().scheduleAfter(TimeSpan.fromSeconds(1.0));
	}

	///////////////////////////////////////////////////////////////////////////

	public class Poller implements Runnable
	{
		/**
		 * Returns the remote ref to build on success; failure means there is nothing to build,
		 * either because the remote has no such branch or because the recorded status is at the
		 * same ref. With no recorded status the branch is always built. Example: recorded "a1",
		 * remote "b2" gives success with "b2"; recorded "b2", remote "b2" gives failure.
		 */
		private ValueResult<String> checkBranch(Project project, Project.Branch branch, Map<String, String> branchReferences)
		{
			String ref = branchReferences.get(branch.branch);
			if (ref == null)
				return Result.failureWithLog("Project " + project + " branch " + branch.branch + " has no remote gif reference");

			Log.info("Project " + project + " branch " + branch.branch + " is at ref " + ref);
			ProjectBranchStatus status = _projectList.getBranchStatus(project, branch.branch);
			if (status == null)
			{
				Log.info("Project " + project + " has no recorded status, so building it");
				return Result.success(ref);
			}

			Log.info("Project " + project + " branch " + branch.branch + " was last built at ref " + status.commitRef);
			if (status.commitRef.equals(ref))
				return Result.failureWithLog("Project " + project + " trunk is up to date (" + ref + ")");

			Log.info("Project " + project + " trunk is out of date (" + status.commitRef + "; " + ref + ")");
			return Result.success(ref);
		}

		@Override
		public void run()
		{
			try
			{
				runUnsafe();
			}
			catch (Throwable e)
			{
				Errors.handleSilently(e, "Exception in polling loop");
			}

			scheduleAfter(pollingDelay);
		}

		public void runUnsafe()
		{
			Log.info("ProjectWatcher - polling project repositories");
			// Each project has its own try block, so an error in one does not skip the projects
			// after it.
			_projectList.getAllProjects().each(new Actions.Action1<Project>()
			{
				@Override
				public void run(Project project)
				{
					Log.info("Polling for changes to project " + project);
					try
					{
						Git git = _controller.repositories().getOrCreate(project);
						// One fetch of remote references per project is shared by all its shadow
						// checks and the trunk check.
						Map<String, String> branchReferences = git.remoteReferences();
						// Shadows are checked before the trunk on every pass.
						for (Project.Shadow shadowN : project.shadows)
						{
							Project.Shadow shadow = Ensure.notNull(shadowN);
							ValueResult<String> check = checkBranch(project, shadow, branchReferences);
							if (check.wasSuccessful())
							{
								_projectList.markDirtyShadow(project, shadow.branch, check.value());
							}
						}

						ValueResult<String> check = checkBranch(project, project.trunk, branchReferences);
						if (check.wasSuccessful())
						{
							_projectList.markDirtyTrunk(project, check.value());
						}
					}
					catch (Throwable e)
					{
						Errors.handleSilently(e, "Exception polling project " + project);
					}
				}
			});
		}

		/**
		 * Each run reschedules after it finishes, so the gap is measured from the end of one pass,
		 * not its start.
		 */
		public void scheduleAfter(TimeSpan timeSpan)
		{
			Log.info("ProjectWatcher - scheduling run after delay of " + timeSpan);
			ThreadPool.run(this, timeSpan);
		}
	}

	private static final TimeSpan pollingDelay = TimeSpan.fromSeconds(60.0);
}
