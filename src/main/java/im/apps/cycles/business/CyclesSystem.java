package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Disposable;
import im.common.ProgramError;
import im.common.time.TimeSpan;

/** The parts of Cycles joined as Cycles.execute joins them: job starter, project watcher and server. */
public class CyclesSystem implements Disposable
{
	private final int _port;
	private final CyclesController _controller;
	private final JobsList _jobs;
	private final JobStarter _jobStarter;
	private final CyclesServer _server;

	public CyclesSystem(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs)
	{
		_port = port;
		_controller = controller;
		_jobs = jobs;
		_jobStarter = JobStarter.createWith(controller.configuration, controller, projects, jobs);
		ProjectWatcher.watch(controller, projects);
		_server = CyclesServer.start(port, name, controller, projects, jobs);
	}

	///////////////////////////////////////////////////////////////////////////

	public JobsList jobs()
	{
		return _jobs;
	}

	public String url(String path)
	{
		return "http://localhost:" + _port + path;
	}

	/** Waits until the system is stopped; throws when that takes longer than timeSpan */
	public void run(TimeSpan timeSpan)
	{
		if (!_controller.waitForFinish(timeSpan))
			throw ProgramError.withMessage("Not stopped within " + timeSpan);
	}

	@Override
	public void close()
	{
		_server.close();
		_jobStarter.close();
	}
}
