/*
 * Turns each dirty-project notification from the project list into a queued build job. The
 * constructor subscribes to dirty notifications and sends trunk ones to buildProjectTrunk, which
 * registers a job entry, opens a per-job HTML log and the project's local git repository, and
 * starts a TrunkWorkItem on a shared JobManager. An anonymous updater carries the job through
 * start, steps and finish, writing branch status and sending a result mail at the end. close must
 * be called to drop the subscription and stop the manager.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.common.Disposable;
import im.common.ProgramError;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.logs.Log;
import im.common.rx.DeferredDisposer;
import im.common.rx.ObserverBase;

public class JobStarter implements Disposable
{
	public static JobStarter createWith(CyclesConfiguration config, CyclesController controller, ProjectList projectList, JobsList jobs)
	{
		// Job logs and local repositories come from the configuration; the controller is kept only
		// to read the public log host when building mail links.
		return new JobStarter(config.jobLogsDir, config.localDir, controller, projectList, jobs);
	}

	private final Filename _localDir;
	private final ProjectList _projectList;
	private final JobsList _jobList;
	private final JobManager<Job> _jobManager;
	private final CyclesController _controller;
	private final Filename _jobLogDir;
	/**
	 * Holds the dirty-projects subscription so close can dispose it.
	 */
	private final DeferredDisposer _projectSubscription = DeferredDisposer.create();

	private JobStarter(Filename jobLogDir, Filename localDir, CyclesController controller, ProjectList projectList, JobsList jobList)
	{
		_controller = controller;
		_jobLogDir = jobLogDir;
		_localDir = localDir.ensureDirectory();
		_projectList = projectList;
		_jobList = jobList;
		_jobManager = JobManager.start(5);

		_projectSubscription.setTo(projectList.dirtyProjects().subscribe(new ObserverBase<ProjectDirtyNotification>()
		{
			@Override
			public void onNext(ProjectDirtyNotification projectDirty)
			{
				if (projectDirty.isTrunk)
					buildProjectTrunk(projectDirty);
				else
					buildProjectShadow(projectDirty);
			}
		}));
	}

	private void buildProjectShadow(ProjectDirtyNotification projectDirty)
	{
		Log.error("Shadow building is not currently supported!");
	}

	private void buildProjectTrunk(ProjectDirtyNotification projectDirty)
	{
		Project project = projectDirty.project;
		// Marks the branch at the notified ref as Unknown before the job is queued, so the status
		// reflects a build in progress until finish overwrites it.
		_projectList.setBranchStatus(project, project.trunk.branch, projectDirty.gitRef, ProjectBranchStatus.Status.Unknown);

		JobsList.Entry entry = _jobList.add(project.displayName, project.id);
		// The log file is named after the job entry id, matching the path used in the result mail
		// link.
		WorkItemLog workLog = WorkItemLog.create(_jobLogDir.slash(entry.id + ".html"));
		Git git = openOrCreateGit(project.localRepository(_localDir));

		// Callbacks the work item invokes as it runs.
		WorkItem.JobUpdater updater = new WorkItem.JobUpdater()
		{
			// Each JobsList call returns a new entry, so the latest one is kept here and passed to
			// the next call; using the original entry would lose earlier transitions.
			private JobsList.Entry _currentState = entry;

			@Override
			public void finish(boolean success)
			{
				workLog.addResult(success);
				_currentState = _jobList.finish(_currentState, success);
				_projectList.setBranchStatus(project, project.trunk.branch, projectDirty.gitRef, success ? ProjectBranchStatus.Status.Succeeded : ProjectBranchStatus.Status.Failed);
				Mail.from("cycles@builds.example")
					.to(project.notify)
					.subject("Build " + _currentState.id + " - " + project.displayName + (success ? " succeeded" : " failed"))
					.body(
						"<html>" +
							"click <a href='http://" + _controller.configuration.publicLogHost + "/viewer.html?path=/log/" + _currentState.id + ".html&title=" + _currentState.id + " - " + _currentState.name + "'>here</a> to view log" +
							"</html>"
					)
					.sendHtml();
			}

			@Override
			public void start()
			{
				_currentState = _jobList.start(_currentState);
			}

			@Override
			public void startStep(String stepName)
			{
				_currentState = _jobList.startStep(_currentState, stepName);
			}
		};

		TrunkWorkItem item = new TrunkWorkItem(workLog, git, project, updater);
		item.startOn(_jobManager);
	}

	/** Builds the project's trunk again */
	public void restart(String projectId)
	{
		_projectList.markDirty(projectId);
	}

	@Override
	public void close()
	{
		// The subscription is closed first so no new notification can start an item on a manager
		// that is shutting down.
		_projectSubscription.close();
		_jobManager.shutdown();
	}

	private Git openOrCreateGit(Filename localRepositoryDir)
	{
		// Only an existing directory yields a repository; in every other case the method ends in a
		// ProgramError, which propagates out of buildProjectTrunk after the job entry has already
		// been added.
		if (localRepositoryDir.exists())
			return Git.open(localRepositoryDir.ensureDirectory());

		if (!localRepositoryDir.mkdir())
			throw ProgramError.withMessage("Unable to create directory " + localRepositoryDir);
		throw ProgramError.withMessage("Automatic initialization of local git repository is not supported yet");
	}
}
