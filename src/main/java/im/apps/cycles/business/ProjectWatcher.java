package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Errors;
import im.common.Result;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.logs.Log;
import im.common.time.TimeSpan;

import java.util.Map;

public class ProjectWatcher
{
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
		new Poller().scheduleAfter(TimeSpan.fromSeconds(1.0));
	}

	///////////////////////////////////////////////////////////////////////////

	public class Poller implements Runnable
	{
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
			_projectList.getAllProjects().each(new Actions.Action1<Project>()
			{
				@Override
				public void run(Project project)
				{
					Log.info("Polling for changes to project " + project);
					Git git = _controller.repositories().getOrCreate(project);
					Map<String, String> branchReferences = git.remoteReferences();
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
			});
		}

		public void scheduleAfter(TimeSpan timeSpan)
		{
			Log.info("ProjectWatcher - scheduling run after delay of " + timeSpan);
			ThreadPool.run(this, timeSpan);
		}
	}

	private static final TimeSpan pollingDelay = TimeSpan.fromSeconds(60.0);
}
