/*
 * Gives out git repositories kept under one local root directory, one subdirectory per project or
 * name. A repository is reused only if its directory exists and its config matches the expected
 * origin remote, fetch refspec, master tracking and URLs; a mismatch raises a ProgramError. A
 * missing directory is handed to createNew instead.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.StringEx;
import im.common.git.Git;
import im.common.io.Filename;

public class Repositories
{
	public static Repositories create(Filename localRepositoryRoot)
	{
		return new Repositories(localRepositoryRoot);
	}

	///////////////////////////////////////////////////////////////////////////

	private final Filename _localRepositoryRoot;

	private Repositories(Filename localRepositoryRoot)
	{
		// The root is ensured at construction, so every path built from it sits under an existing
		// directory.
		_localRepositoryRoot = localRepositoryRoot.ensureDirectory();
	}

	///////////////////////////////////////////////////////////////////////////

	private Git createNew(Filename localRepositoryDir, String fetchUrl, String pushUrl)
	{
		throw ProgramError.notImplementedYet();
	}

	private Git getExisting(Filename localRepositoryDir, String fetchUrl, String pushUrl)
	{
		Git git = Git.open(localRepositoryDir.ensureDirectory());
		// Each assertConfig call checks that the repository tracks master from origin with the
		// standard fetch refspec.
		git.assertConfig("branch.master.remote", "origin");
		git.assertConfig("branch.master.merge", "refs/heads/master");
		git.assertConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
		git.assertConfig("remote.origin.url", fetchUrl);
		// A missing pushurl is replaced by the expected one, so the check below only fails when a
		// different push URL is configured explicitly.
		String configuredPushUrl = StringEx.denull(git.getConfigNullable("remote.origin.pushurl"), pushUrl);
		if (!pushUrl.equals(configuredPushUrl))
			throw ProgramError.withMessage("pushurl is " + configuredPushUrl + " not " + pushUrl);

		return git;
	}

	///////////////////////////////////////////////////////////////////////////

	public Git getOrCreate(Project project)
	{
		Ensure.notNull("project.id", project.id);
		Ensure.notNull("project.trunk", project.trunk);
		Ensure.notNull("project.trunk.remoteRepository", project.trunk.remoteRepository);
		String fetchUrl = Ensure.notNull("project.trunk.remoteRepository.fetchUrl", project.trunk.remoteRepository.fetchUrl);
		// A null or empty push URL falls back to the fetch URL, so a project with only a fetch URL
		// expects the same address for both.
		String pushUrl = StringEx.deNullOrEmpty(project.trunk.remoteRepository.pushUrl, fetchUrl);
		return getOrCreate(project.id, fetchUrl, pushUrl, project.localRepository(_localRepositoryRoot));
	}

	public Git getOrCreate(String subdirName, String remoteUrl)
	{
		// Uses one URL for fetch and push and places the repository directly under the root at the
		// given name.
		return getOrCreate(subdirName, remoteUrl, remoteUrl, _localRepositoryRoot.slash(subdirName));
	}

	public Git getOrCreate(String subdirName, String fetchUrl, String pushUrl, Filename localRepositoryDir)
	{
		// Existence of the directory alone decides between reuse and creation; an existing
		// directory that fails the config checks is not recreated.
		if (localRepositoryDir.exists())
			return getExisting(localRepositoryDir, fetchUrl, pushUrl);
		return createNew(localRepositoryDir, fetchUrl, pushUrl);
	}
}
