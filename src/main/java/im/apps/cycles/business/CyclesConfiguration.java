/*
 * Resolves every directory, port, name and log host Cycles needs, and runs ensureDirectory on each
 * directory as it is resolved. The private constructor does all the work through directory().
 * Either create method builds one: the first turns a ProgramError into a failed ValueResult, and
 * the second turns that failure back into an exception.
 */
package im.apps.cycles.business;

import im.common.Habitat;
import im.common.ProgramError;
import im.common.Result;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.io.Filename;

import javax.annotation.Nullable;

/** Where Cycles keeps its files, and how it is reached. Each directory is its flag, or its default under the data directory. */
public class CyclesConfiguration
{
	/**
	 * Never throws ProgramError for a bad configuration; the message comes back prefixed with
	 * "Configuration failed: ".
	 */
	public static ValueResult<CyclesConfiguration> create(@Nullable String dataDir, @Nullable String logDir, @Nullable String jobsDir, @Nullable String jobLogsDir, @Nullable String localDir, @Nullable String projectDir, @Nullable String archiveDir, int port, @Nullable String name, @Nullable String publicLogHost)
	{
		try
		{
			return Result.success(new CyclesConfiguration(dataDir, logDir, jobsDir, jobLogsDir, localDir, projectDir, archiveDir, port, name, publicLogHost));
		}
		catch (ProgramError e)
		{
			return Result.failure("Configuration failed: " + e.getMessage());
		}
	}

	/** Everything under root, port 0 */
	public static CyclesConfiguration create(Filename root, String name)
	{
		// Root is passed as the data directory and every other directory as null, so each lands in
		// its default, e.g. root/jobs and root/logs.
		ValueResult<CyclesConfiguration> configuration = create(root.value(), null, null, null, null, null, null, 0, name, null);
		if (configuration.failed())
			throw ProgramError.withMessage(configuration.errorMessage());
		return configuration.value();
	}

	/**
	 * Resolves the log directory by the constructor's rule, without running ensureDirectory on it
	 * or building a configuration.
	 */
	public static Filename calculateLogDirectory(@Nullable String dataDir, @Nullable String logDir)
	{
		return directory(dataDir, logDir, "logs");
	}

	private static Filename directory(@Nullable String dataDir, @Nullable String directory, String defaultName)
	{
		if (!StringEx.isNullOrEmpty(directory))
			return Filename.from(directory);
		// A null or empty data directory becomes the relative path data. So dataDir null and
		// jobsDir null give data/jobs, while dataDir "/srv/c" gives /srv/c/jobs.
		return Filename.from(StringEx.deNullOrEmpty(dataDir, "data")).slash(defaultName);
	}

	///////////////////////////////////////////////////////////////////////////

	public final int port;
	public final String name;
	/** Host (and port) for the links to logs */
	public final String publicLogHost;
	public final Filename logDir;
	public final Filename jobsDir;
	public final Filename jobLogsDir;
	public final Filename localDir;
	public final Filename projectsDir;
	public final Filename projectStatusDir;
	public final Filename archiveDir;

	private CyclesConfiguration(@Nullable String dataDir, @Nullable String logDir, @Nullable String jobsDir, @Nullable String jobLogsDir, @Nullable String localDir, @Nullable String projectDir, @Nullable String archiveDir, int port, @Nullable String name, @Nullable String publicLogHost)
	{
		this.port = port;
		this.name = StringEx.denull(name, "");
		// Without a host, links use this machine's canonical host name and the configured port, so
		// port 0 yields name:0.
		this.publicLogHost = StringEx.isNullOrEmpty(publicLogHost) ? Habitat.fullDomainName() + ":" + port : publicLogHost;
		// Directories are resolved and passed to ensureDirectory in this order; a ProgramError
		// from any of them ends construction, and create(...) reports it as a failure.
		this.logDir = calculateLogDirectory(dataDir, logDir).ensureDirectory();
		this.jobsDir = directory(dataDir, jobsDir, "jobs").ensureDirectory();
		this.jobLogsDir = directory(dataDir, jobLogsDir, "joblogs").ensureDirectory();
		this.localDir = directory(dataDir, localDir, "local").ensureDirectory();
		this.projectsDir = directory(dataDir, projectDir, "projects").ensureDirectory();
		// Null forces the default here, so the status directory is always <dataDir>/status.
		this.projectStatusDir = directory(dataDir, null, "status").ensureDirectory();
		this.archiveDir = directory(dataDir, archiveDir, "archive").ensureDirectory();
	}
}
