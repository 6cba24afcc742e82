/*
 * Starts the cycles service from command-line flags. The annotated config fields receive the flag
 * values. initializeLog sends logs to a directory worked out from the data and log flags. execute
 * builds a configuration and runs the job archiver. It then opens the project and job lists on one
 * shared GlobalTime, restarts unfinished jobs and watches projects. Finally it serves until the
 * controller finishes. The nested tests check how flags are parsed and how bad input is refused.
 */
package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobArchiver;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.ProjectWatcher;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Result;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

public class Cycles extends Application
{
	public static void main(String[] args)
	{
		Application.start(new Cycles(), Ensure.notNull(args));
	}

	public static class Tests extends TestBase
	{
		@Test
		public void testFlagsReachTheFields()
		{
			Cycles cycles = new Cycles();
			// Each flag is followed by its value as the next separate argument.
			assertTrue(cycles.parseArguments(new String[] { "--port", "8080", "--data", "somewhere" }).wasSuccessful());
			assertEquals(8080, cycles.configPort);
			assertEquals("somewhere", cycles.configDataDirectory);
			// logdir was not passed, so it keeps its annotated default, the empty string.
			assertEquals("", cycles.configLogDirectory);
		}

		@Test
		public void testMistakesAreRefusedWithTheUsage()
		{
			// The refusal names the unknown flag and also carries the usage text, which lists the
			// other flags such as --port.
			Result unknown = new Cycles().parseArguments(new String[] { "--nosuch", "x" });
			assertContains("Unknown flag --nosuch", unknown.errorMessage());
			assertContains("--port", unknown.errorMessage());
			// An int field refuses a value that is not a number, and a flag given last with
			// nothing after it has no value.
			assertContains("needs a number", new Cycles().parseArguments(new String[] { "--port", "abc" }).errorMessage());
			assertContains("No value for --data", new Cycles().parseArguments(new String[] { "--data" }).errorMessage());
		}
	}

	///////////////////////////////////////////////////////////////////////////

	@Optional(flag = "name", description = "the instance name", defaultValue = "")
	@Nullable
	public String configServerName;

	@Optional(flag = "port", description = "the port to listen on", defaultValue = "0")
	public int configPort;

	@Optional(flag = "data", description = "where all output files should be stored", defaultValue = "data")
	@Nullable
	public String configDataDirectory;

	@Optional(flag = "localDir", description = "the root for local git repositories", defaultValue = "")
	@Nullable
	public String configLocalDirectory;

	@Optional(flag = "jobsdir", description = "the directory where jobs are stored", defaultValue = "")
	@Nullable
	public String configJobsDirectory;

	@Optional(flag = "jobslogdir", description = "the directory where job logs are stored", defaultValue = "")
	@Nullable
	public String configJobLogsDirectory;

	@Optional(flag = "projectdir", description = "the directory where project files are written ", defaultValue = "")
	@Nullable
	public String configProjectDirectory;

	@Optional(flag = "publicLogHost", description = "the external host and domain name for log URLs. can include a :port number", defaultValue = "")
	@Nullable
	public String configPublicLogHost;

	@Optional(flag = "logdir", description = "the directory where program logs are written ", defaultValue = "")
	@Nullable
	public String configLogDirectory;

	@Optional(flag = "archivedir", description = "the archive directory", defaultValue = "")
	@Nullable
	public String configArchiveDirectory;

	@Override
	public Result execute()
	{
		// Any failure from create is returned unchanged, so nothing is archived, opened or served
		// with a bad configuration.
		ValueResult<CyclesConfiguration> configuration = CyclesConfiguration.create(configDataDirectory, configLogDirectory, configJobsDirectory, configJobLogsDirectory, configLocalDirectory, configProjectDirectory, configArchiveDirectory, configPort, configServerName, configPublicLogHost);
		if (configuration.failed())
			return configuration;

		// Here the result has succeeded, so its value is expected to be present.
		CyclesConfiguration conf = Ensure.notNull(configuration.value());
		Log.info("host and domain name is " + Habitat.fullDomainName());
		JobArchiver.runUsing(conf.jobsDir, conf.archiveDir);
		// The project list, the job list and the controller all share this one clock.
		GlobalTime time = GlobalTime.create();
		ProjectList projects = ProjectList.open(time, conf.projectsDir, conf.projectStatusDir);
		JobsList jobs = JobsList.open(time, conf.jobsDir);
		CyclesController controller = CyclesController.create(time, conf);
		// The starter needs the controller and both lists, so it can only be built after them.
		JobStarter jobStarter = JobStarter.createWith(conf, controller, projects, jobs);
		// This must come after the starter exists, because in-progress jobs are handed back to it.
		jobs.restartAnythingThatWasInProgress(jobStarter);
		ProjectWatcher.watch(controller, projects);
		// The server is closed when waitForFinish returns or throws, because try-with-resources
		// closes it on both paths.
		try (CyclesServer server = CyclesServer.start(conf.port, conf.name, controller, projects, jobs))
		{
			controller.waitForFinish();
		}
		// This runs only after the server block completes normally.
		jobStarter.close();

		return Result.success();
	}

	@Override
	protected void initializeLog()
	{
		// This reads the data and log fields, so flags must be parsed before the log is set up.
		Filename logDir = CyclesConfiguration.calculateLogDirectory(configDataDirectory, configLogDirectory);
		Log.toDirectory(logDir);
		// A second log named "rest" is written into the same directory as the main log.
		Log.toDirectory("rest", logDir);
	}
}
