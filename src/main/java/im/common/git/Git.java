/*
 * Wraps a JGit repository handle together with its working directory. The clone, init and open
 * factories build instances, and the operations on them convert checked JGit and IO exceptions
 * into ProgramError. Configuration keys are dot-separated strings split into a section and name,
 * or a section, subsection and name. resetAndPull chains cleanAndReset, checkoutBranch and pull,
 * and makeResult turns a PullResult into a success or failure carrying a BranchRef.
 */
package im.common.git;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.Safe;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.collections.IterableEx;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.io.Streams;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.Ignore;
import org.junit.Test;

public class Git {
	private final org.eclipse.jgit.api.Git _jgit;
	private final Filename _root;
	
	
	/**
	 * Pairs a ref name with a commit id in hex. The Ref constructor stores the full ref name, such
	 * as refs/heads/master, while callers of the string constructor pass whatever name they hold.
	 */
	public static class BranchRef {
	  public final String branch;
	  public final String ref;
    
	  public BranchRef(Ref ref) {
	    this.branch = Ensure.notNull(ref.getName());
	    this.ref = Ensure.notNull(ref.getObjectId().name());
	  }
	  
	  public BranchRef(String branch, String ref) {
	    this.branch = branch;
	    this.ref = ref;
	  }
	  
	  @Override
	  public String toString() {
	    return StringEx.defaultToString(this);
	  }
	}
	
	
	public static class Tests extends TestBase {
	  @Ignore("Just for local testing")
    @Test public void real() {
	    Git git = Git.open(Filename.from("D:\\dev\\cyclestest"));
	    Map<String, String> map = git.remoteReferences();
	    for (Map.Entry<String, String> entry : map.entrySet()) {
	      System.out.println(entry.getKey()+ " -> "+entry.getValue());
	    }
	    
	    git.assertConfig("user.name", "Tester");
	    git.assertConfig("branch.master.remote", "origin");
	    git.assertConfig("branch.master.merge", "refs/heads/master");
	    git.assertConfig("remote.origin.url", "https://git.sample.example/team/cyclestest.git");
	    git.assertConfig("remote.origin.pushurl", "git@git.sample.example:team/cyclestest.git");
	    git.assertConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
	  }

	  /**
	   * init writes the default core section, so the dump holds core.repositoryformatversion=0
	   * next to the key set here.
	   */
	  @Test public void testDumpConfig() {
	    Git git = Git.init(TemporaryDirectory.create().path());
	    git.setConfig("remote.origin.url", "/srv/git/hello.git");
	    String dump = git.dumpConfig();
	    assertContains("core.repositoryformatversion=0", dump);
	    assertContains("remote.origin.url=/srv/git/hello.git", dump);
	  }
	}
	
	
	// GIT specific tools
  public static Git clone(String repositoryUri, final Filename directory) {
    // The target directory is created before cloning. All remote branches are fetched, not just
    // the default one.
    directory.ensureDirectory();
    try {
      return new Git(directory, Ensure.notNull(org.eclipse.jgit.api.Git.cloneRepository()
                                                                       .setURI(repositoryUri)
      	                                                               .setCloneAllBranches(true)
                                                                       .setDirectory(directory.asFile())
                                                                       .call()));
    } catch (GitAPIException theException) {
      // JGit's checked exception is rethrown as a ProgramError, so callers never see
      // GitAPIException.
      throw ProgramError.insteadOf(theException);
    }
  }
	
  
  public static Git init(Filename directory) {
    try {
      org.eclipse.jgit.api.Git.init()
                              .setDirectory(directory.ensureDirectory().asFile())
                              .call();
    } catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
    
    // After init, the repository is reopened through open, so every instance is built the same
    // way.
    return Git.open(directory);
  }


  /**
   * On failure, the message joins the fetch messages with the merge status. Without a branch, the
   * first non-symbolic advertised ref is returned in the collection's order, or unknown/unknown if
   * none exists. With a branch such as "master", "refs/heads/master" is looked up; if the remote
   * did not advertise it, the result still succeeds with ref "unknown".
   */
  private static ValueResult<BranchRef> makeResult(PullResult result, @Nullable String branch) {
    if (!result.isSuccessful()) {
      StringBuilder message = new StringBuilder();
      message.append("Fetch: ");
      message.append(result.getFetchResult().getMessages());
      message.append("\nMerge: ").append(result.getMergeResult().getMergeStatus());
      return Result.failure(Ensure.notNull(message.toString()));
    }

    if (branch == null) {
      for (Ref other : result.getFetchResult().getAdvertisedRefs()) {
        if (other.isSymbolic()) continue;
        return Result.success(new BranchRef(other));
      }  

      return Result.success(new BranchRef("unknown", "unknown"));
    }

    Ref ref = result.getFetchResult().getAdvertisedRef("refs/heads/"+branch);
    if (ref != null) {
      return Result.success(new BranchRef(ref));
    }

    return Result.success(new BranchRef(branch, "unknown"));
  }
	
  
  public static Git open(Filename directory) {
    directory.ensureDirectory();
		try {
			return new Git(directory, Ensure.notNull(org.eclipse.jgit.api.Git.open(directory.asFile())));
		} catch (IOException e) {
			throw ProgramError.insteadOf(e);
		}
	}
  
  
  private Git(Filename root, org.eclipse.jgit.api.Git jgit) {
    _root = root;
    _jgit = jgit;
  }
  

  
  public void assertConfig(String key, String expectedValue) {
    String actualValue = getConfig(key);
    if (!expectedValue.equals(actualValue)) {
      throw ProgramError.withMessage("Git configuration not correct. Expected "+key+"="+expectedValue+" but got "+actualValue);
    }
  }


  public void checkoutBranch(String branchName) {
    try {
      _jgit.checkout()
           .setName(branchName)
           .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
           .setCreateBranch(_jgit.getRepository().exactRef("refs/heads/" + branchName) == null)
           .setForce(true)
           .call();
    } catch (GitAPIException | IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }
	
	/**
	 * Untracked files and directories are removed first, then a hard reset to HEAD restores
	 * tracked files. A checkout conflict becomes a failure Result listing the conflicting paths;
	 * any other JGit error is thrown.
	 */
	public Result cleanAndReset() {
	  try {
      _jgit.clean().setCleanDirectories(true).call();
      _jgit.reset().setMode(ResetCommand.ResetType.HARD).setRef("HEAD").call();
      return Result.success();
    } catch (CheckoutConflictException e) {
      return Result.failure("Unresolved conflicts in branch: " + IterableEx.toString(e.getConflictingPaths()));
    } catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
	}
	
  public Result createBranch(String branchName) {
    try {
      _jgit.branchCreate().setName(branchName).call();
      return Result.success();
    } catch (GitAPIException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }
	
  public String currentBranch() {
    try {
      // getFullBranch gives e.g. "refs/heads/master", which yields "master". A detached HEAD gives
      // a commit id, so the prefix check throws.
      String fullBranch = _jgit.getRepository().getFullBranch();
      if (fullBranch == null) {
        throw ProgramError.withMessage("HEAD reference not set");
      } else if (!fullBranch.startsWith("refs/heads/")) {
        throw ProgramError.withMessage("HEAD reference not in form refs/heads/?");
      } else {
        return Ensure.notNull(fullBranch.substring("refs/heads/".length()));
      }
    } catch (Exception ex) {
      throw ProgramError.insteadOf(ex);
    }
    
  }
	
  public String dumpConfig() {
    // Runs the PrintStream overload and captures what it prints as a string.
    return Streams.printToString(new Actions.Action1<PrintStream>() { @Override public void run(PrintStream ps) { dumpConfig(ps); }});
  }
	
	public void dumpConfig(PrintStream out) {
	  StoredConfig config = _jgit.getRepository().getConfig();
	  // Top-level names print as section.name=value, and names under subsections as
	  // section.subsection.name=value, e.g. remote.origin.url=/srv/git/hello.git.
	  for (String section : config.getSections()) {
	    for (String name : config.getNames(section)) {
	      out.println(section+"."+name+"="+config.getString(section, null, name));
	    }
	    for (String subsection : config.getSubsections(section)) {
	      for (String name : config.getNames(section, subsection)) {
	        String value = config.getString(section, subsection, name);
	        out.println(section +"."+subsection+"."+name+"="+value);
	      }
	    }
	  }
	}
	
	
	
	public String getConfig(String key) {
    StoredConfig config = _jgit.getRepository().getConfig();
    // "user.name" splits into section "user" and name "name"; "remote.origin.url" splits into
    // section "remote", subsection "origin" and name "url". Any other count of parts is rejected.
    String[] keyParts = StringEx.split(key, ".");
    if (keyParts.length == 2) {
      return Ensure.notNull(config.getString(keyParts[0], null, keyParts[1]));
    } else if (keyParts.length == 3) {
      return Ensure.notNull(key, config.getString(keyParts[0], keyParts[1], keyParts[2]));
    } else {
      throw ProgramError.withMessage("Don't know how to handle keys with "+keyParts.length+" parts");      
    }
  }
	
	
	
	
	
	@Nullable
	public String getConfigNullable(String key) {
    StoredConfig config = _jgit.getRepository().getConfig();
    String[] keyParts = StringEx.split(key, ".");
    if (keyParts.length == 2) {
      return config.getString(keyParts[0], null, keyParts[1]);
    } else if (keyParts.length == 3) {
      return config.getString(keyParts[0], keyParts[1], keyParts[2]);
    } else {
      throw ProgramError.withMessage("Don't know how to handle keys with "+keyParts.length+" parts");      
    }
  }
	
	
	public ValueResult<BranchRef> pull() {
	  return pullInternal(null);
	}
	
	public ValueResult<BranchRef> pull(String assertBranchName) {
	  return pullInternal(assertBranchName);
	}
	
	/**
	 * When a branch name is given, the current branch must match it before anything is fetched; a
	 * mismatch throws rather than returning a failure. The name is then passed to makeResult so
	 * the returned ref is the remote head of that branch.
	 */
	public ValueResult<BranchRef> pullInternal(@Nullable String assertBranchName) {
		try {
		  if (assertBranchName != null) {
        String currentBranch = currentBranch();
		    if (!assertBranchName.equals(currentBranch)) {
          throw ProgramError.withMessage("Expected to be on branch "+assertBranchName+" but we are on "+Safe.string(currentBranch));
		    }
		  }
		  
			PullResult result = Ensure.notNull(_jgit.pull().call());
			return makeResult(result, assertBranchName);
			
		} catch (GitAPIException e) {
			throw ProgramError.insteadOf(e);
		}
	}
	
	/**
	 * Asks the remote for its refs and keeps only branch heads, keyed by short name, e.g.
	 * refs/heads/master maps to master; tags and other refs are skipped.
	 */
	public Map<String, String> remoteReferences() {
	  try {
      Collection<Ref> refs = _jgit.lsRemote().call();
      Map<String, String> map = new HashMap<>(refs.size());
      for (Ref ref : refs) {
        String refName = ref.getName();
        if (!refName.startsWith("refs/heads/")) continue;
        map.put(refName.substring("refs/heads/".length()), ref.getObjectId().name());
      }
      return map;
    } catch (GitAPIException theException) {
      throw ProgramError.insteadOf(theException);
    }
	}
	
	/**
	 * Cleaning and resetting come first so the forced checkout starts from HEAD's tracked content.
	 */
	public void resetAndCheckout(String branchName) {
	  cleanAndReset();
    checkoutBranch(branchName);
	}
	
	/**
	 * After the checkout, the branch assertion inside pull holds for the requested branch.
	 */
	public ValueResult<BranchRef> resetAndPull(String branchName) {
	  resetAndCheckout(branchName);
	  return pull(branchName);
	}
	
	public Filename root() {
    return _root;
  }
	
	
	
	
  
  
  
  // misc functions
	public void setConfig(String key, String value) {
	  StoredConfig config = _jgit.getRepository().getConfig();
    String[] keyParts = StringEx.split(key, ".");
    if (keyParts.length == 2) {
      config.setString(keyParts[0], null, keyParts[1], value);
    } else if (keyParts.length == 3) {
      config.setString(keyParts[0], keyParts[1], keyParts[2], value);
    } else {
      throw ProgramError.withMessage("Don't know how to handle "+key+" - we expect a 2 or 3 part key (dot delimited");      
    }
    
    try {
      // Every call saves the config file at once, so each key is persisted separately.
      config.save();
    } catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
	}
  
  
  /**
   * Points this repository's origin at another repository's root, for both fetch and push, and
   * makes master track origin/master so that pull and push work between the two directories.
   */
  public void setRemoteAs(Git gitTo) {
    try {
      setConfig("branch.master.remote", "origin");
      setConfig("branch.master.merge", "refs/heads/master");
      setConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
      setConfig("remote.origin.url", gitTo._root.asUrlString());
      setConfig("remote.origin.pushurl", gitTo._root.asUrlString());
    } catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  
	
	
	// "clean" if there are no changed files etc, otherwise "not clean"
	public String status() {
	  try {
      Status status = _jgit.status().call();
      // isClean is false for any modified, staged or untracked file.
      return status.isClean()? "clean" : "not clean";
    } catch (Exception e) {
      throw ProgramError.insteadOf(e);
    }
	}
	
	
	public void submitEverything(String message) {
	  try {
	    // Stages everything under the working directory using the "." pattern, then commits it
	    // with the given message.
	    _jgit.add().addFilepattern(".").call();
      _jgit.commit().setMessage(message).call();
	  } catch (Exception theException) {
	    throw ProgramError.insteadOf(theException);
	  }
	}
	
	
	public void submitEverythingAndPush(String message, @Nullable String pushToRemote) {
	  try {
	    submitEverything(message);
  	  PushCommand push = _jgit.push();
  	  // With no remote given, PushCommand's default remote is used.
  	  if (pushToRemote != null) push.setRemote(pushToRemote);
      push.call();
    } catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
	}
}
