/*
 * Resolves a list of HDFS path patterns into file statuses, optionally with block locations, as
 * one page of a resumable listing. glob walks the patterns from patternIndex under the directory
 * read lock. An empty pattern yields the root, and a pattern without wildcards is looked up
 * directly. Any other pattern is walked one component at a time by applyFilters, which keeps a
 * sorted frontier of matching directory paths and expands it through matchForPattern or
 * matchForLiteral. The fields startAfter, limitReached, updateAccessTime and fsOperationCount are
 * shared across these calls, so a second glob on the same instance starts from the state the first
 * call left.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.fs.GlobPattern;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.UnresolvedLinkException;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.hdfs.protocol.BlockLocatedFileStatus;
import org.apache.hadoop.hdfs.protocol.BlockLocatedStatusListing;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.protocol.UnresolvedPathException;
import org.apache.hadoop.hdfs.util.ReadOnlyList;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.util.Time;

/**
 * Glob resolves a pattern that might contain glob characters into a set of
 * existing path names.
 */
@InterfaceAudience.Private
@InterfaceStability.Unstable
public class FSGlobber {
  public static final Log LOG = LogFactory.getLog(FSGlobber.class.getName());

  private final FSDirectory fsd;
  private final FSNamesystem fsn;
  private final String[] pathPatterns;
  /**
   * Index of the first pattern to resolve; glob reports back the index where it stopped, so a
   * later call can resume at that pattern.
   */
  private int patternIndex =0;
  /**
   * Full path of the last entry of an earlier page; at the last component, entries up to it are
   * skipped, and it is set to null once it has been passed.
   */
  private String startAfter = null;
  private boolean excludeDirs = false;
  private boolean needLocation = true;
  /**
   * A page is complete when a result list's size equals this value exactly.
   */
  private final int lsLimit; // partial listing limit
  /**
   * Number of counted operations after which yield may release the locks; zero or less disables
   * yielding.
   */
  private final int limitPerRun;
  private long sleepMilliSec = 0;
  private int sleepNanoSec = 0;
  /**
   * Incremented per lookup and per child examined, and reset only after the locks were actually
   * released in yield.
   */
  private long fsOperationCount = 0;

  /**
   * Set when a result list reaches lsLimit; every loop breaks on it, and it is returned in the
   * listing.
   */
  private boolean limitReached = false;

  private FSPermissionChecker pc = null;
  /**
   * Only superusers see real storage policy IDs; for everyone else the policy byte is forced to 0.
   */
  private boolean isSuperUser = true;
  /**
   * Sticky flag returned with the listing; it becomes true once any returned entry's access time
   * is older than the configured precision.
   */
  private boolean updateAccessTime = false;

  public FSGlobber(FSNamesystem fsNamesystem, FSDirectory fsd,
                   String[] pathPatterns, String startAfter, int patternIndex,
      boolean excludeDirs, boolean needLocation) throws AccessControlException {
    this.fsd = fsd;
    this.fsn = fsNamesystem;
    this.pathPatterns = pathPatterns;
    this.patternIndex = patternIndex;

    this.lsLimit = fsd.getLsLimit();
    this.limitPerRun = fsd.getGlobCountLimit();
    // The configured sleep is in microseconds, split for Thread.sleep; for example, 2500 gives 2
    // ms and 500000 ns.
    this.sleepMilliSec = fsd.getGlobSleepMicroSec() / 1000;
    this.sleepNanoSec = (int)((fsd.getGlobSleepMicroSec() % 1000) * 1000);
    this.startAfter = startAfter;
    this.excludeDirs = excludeDirs;
    this.needLocation = needLocation;
    // The caller's permission checker is captured once and reused for the listing-wide access
    // checks.
    pc = fsd.getPermissionChecker();
    isSuperUser = pc.isSuperUser();
  }

  /**
   * @return The list of path components in the defined order.
   */
  private static List<String> getPathComponents(String path)
    throws IOException {
    ArrayList<String> ret = new ArrayList<String>();
    // Empty pieces from leading, doubled or trailing slashes are dropped, so "/a//b/" gives [a, b]
    // and "/" gives an empty list, which glob treats as the root.
    for (String component : path.split("/")) {
      if (!component.isEmpty()) {
        ret.add(component);
      }
    }

    return ret;
  }

  /**
   * Resolves the path patterns, starting at @patternIndex, into a listing of
   * the matching file statuses along with locations. Stops early once the
   * listing limit is reached.
   */
  public BlockLocatedStatusListing glob() throws IOException {
    try {
      // The unlock in the finally block pairs with this read lock, and yield may release and
      // retake it in between.
      fsd.readLock();
      List<BlockLocatedFileStatus> fileStatus = new ArrayList<>();
      int i;
      // i is declared outside the loop so that, after a break on limitReached, it still names the
      // pattern that filled the page; after a full run it equals pathPatterns.length.
      for (i = patternIndex; i < pathPatterns.length; i++){
        List<String> components = getPathComponents(pathPatterns[i]);
        GlobPattern[] patterns = null;
        boolean hasWildcard = false;

        // No components means the pattern named only the root; the root's own status is returned
        // unless directories are excluded.
        if (components.isEmpty()) {
          INodesInPath iip = fsd.getINodesInPath("/", FSDirectory.DirOp.READ);
          INode lastINode = iip.getLastINode();
          HdfsFileStatus status = getFileStatus(iip,
              lastINode.getStoragePolicyID(),
              FSDirectory.isReservedRawName(pathPatterns[i]));
          // Each pattern's entries are appended to those of the earlier patterns.
          if (!excludeDirs) {
            fileStatus.add(new BlockLocatedFileStatus(status, "/"));
          }
        } else {
          // Verifies if the components have wild card pattern.
          fileStatus = updateWildCard(fileStatus, i, components, hasWildcard);
        }

        // Stops before the next pattern once the page is full, so that the returned index points
        // at the unfinished pattern.
        if (limitReached) {
          break;
        }
      }
      return new BlockLocatedStatusListing(fileStatus
          .toArray(new BlockLocatedFileStatus[fileStatus.size()]),
          limitReached, i, updateAccessTime);
    } finally {
      fsd.readUnlock();
    }
  }

  /**
   * Applies the filters if any component of the pattern has a wild card,
   * otherwise looks up the path directly.
   */
  private List<BlockLocatedFileStatus> updateWildCard(
      List<BlockLocatedFileStatus> fileStatus, int i, List<String> components,
      boolean hasWildcard)
      throws IOException, UnresolvedLinkException, AccessControlException,
      ParentNotDirectoryException {
    // Each component is compiled to a GlobPattern; a wildcard in any one component sends the whole
    // pattern through the component-by-component filter.
    GlobPattern[] patterns = new GlobPattern[components.size()];

    for (int j=0; j<components.size(); j++) {
      patterns[j] = new GlobPattern(components.get(j));
      hasWildcard |= patterns[j].hasWildcard();
    }

    if (hasWildcard) {
      // Applies the filter component by component and appends the result.
      fileStatus.addAll(applyFilters(components, patterns));
    } else {
      // No wild cards, so the path is looked up directly.
      checkPattern(fileStatus, i);
    }
    return fileStatus;
  }

  /**
   * Looks up the wild card free pattern at index i and, if it exists, adds
   * its status to the @fileStatus list.
   */
  private void checkPattern(List<BlockLocatedFileStatus> fileStatus, int i)
      throws UnresolvedLinkException, AccessControlException,
      ParentNotDirectoryException, IOException {
    INodesInPath iip = fsd.getINodesInPath(pathPatterns[i],
        FSDirectory.DirOp.READ);
    INode lastINode = iip.getLastINode();
    // A missing path adds nothing and raises no error.
    if (lastINode != null) {
      HdfsFileStatus status = getFileStatus(iip,
          lastINode.getStoragePolicyID(),
          FSDirectory.isReservedRawName(pathPatterns[i]));
      // The parent is the text before the last slash: "/a/b" gives "/a", and "/a" gives "", which
      // is mapped to "/".
      String parent = StringUtils.substringBeforeLast(pathPatterns[i], "/");
      fileStatus.add(new BlockLocatedFileStatus(status,
          parent.isEmpty() ? "/" : parent));
    }
    else if (LOG.isDebugEnabled()) {
      LOG.debug("Given pattern not found : "+ pathPatterns[i]);
    }
  }

  private HdfsFileStatus getFileStatus(INodesInPath iip,
      byte parentStoragePolicy, boolean isRawPath) throws IOException {

    INode child = iip.getLastINode();
    // Symlinks and non-superusers get 0 here, which getStoragePolicyID replaces with the parent's
    // policy.
    final byte curPolicy = isSuperUser && !child.isSymlink() ?
        child.getLocalStoragePolicyID() : (byte)0;
    HdfsFileStatus status = null;
    if (needLocation) {
      long now = Time.now();
      // Update the atime of file after listing status operation.
      updateAccessTime = updateAccessTime
          || fsd.isAccessTimeSupported() && !iip.isSnapshot()
          && now > child.getAccessTime() + fsd.getAccessTimePrecision();

      // Check permission.
      if (fsd.isPermissionEnabled()) {
        fsd.checkPathAccess(pc, iip, FsAction.READ);
      }
    }
    // The status is built with the entry's own policy if it is nonzero, otherwise the parent's.
    status = FSDirStatAndListingOp.createFileStatus(fsd,
        iip,
        null,
        getStoragePolicyID(curPolicy, parentStoragePolicy),
        needLocation,
        true,
        true);
    return status;
  }

  /**
   * Applies the given filter patterns containing wildcard char.
   */
  private List<BlockLocatedFileStatus> applyFilters(List<String> components,
      GlobPattern[] patterns) throws IOException {
    List<BlockLocatedFileStatus> fileStatus =
        new ArrayList<BlockLocatedFileStatus>();
    // The frontier starts at the root, and each component replaces it with the matching child
    // paths; the loop ends early once no path matches.
    List<String> matches = Arrays.asList("/");

    // Iterate over the each components of each patterns.
    for (int i=0; i<patterns.length && !matches.isEmpty(); i++) {
      // The frontier is sorted so that the comparisons against startAfter's parent in the match
      // loops visit paths in lexicographic order.
      Collections.sort(matches);
      List<String> newMatches = new ArrayList<String>();

      // Is this the last component of the pattern?
      boolean isLast = (i == (patterns.length -1));
      String startAfterParent = null;
      GlobPattern globFilter = patterns[i];
      // There is a wild card pattern is available in any component
      if (globFilter.hasWildcard()) {
        matchForPattern(fileStatus, matches, newMatches, isLast, globFilter);
      } else {
        String literal = components.get(i);
        matchForLiteral(fileStatus, matches, newMatches, isLast, literal);
      }
      matches = newMatches;
    }
    return fileStatus;
  }

  /**
   * Match the literal component for each current inode path.
   */
  private void matchForLiteral(List<BlockLocatedFileStatus> fileStatus,
      List<String> matches, List<String> newMatches, boolean isLast,
      String literal) throws IOException {
    for (String prevMatch : matches) {
      // At the last component, a frontier path sorting before startAfter's parent was listed on an
      // earlier page and is skipped. An equal path is where the listing resumes, and a greater one
      // means startAfter has been passed. For example, with startAfter "/a/b/x", the path "/a/a"
      // is skipped, "/a/b" is resumed, and "/a/c" clears startAfter.
      if (startAfter != null && isLast) {
        String startAfterParent = StringUtils.substringBeforeLast(
            startAfter, "/");
        int compareTo = prevMatch.compareTo(startAfterParent);
        if (compareTo < 0) {
          // prevMatch will miss the startAfter hence skip.
          continue;
        }
        if (compareTo > 0) {
          // prevMatch exceeded startAfter so startAfter is not needed.
          startAfter = null;
        }
      }
      matchLiteral(literal, prevMatch, newMatches, isLast, fileStatus);
      if (limitReached) {
        break;
      }
    }
  }

  /**
   * Match the pattern(eg:1 or *) for each current inode path.
   */
  private void matchForPattern(List<BlockLocatedFileStatus> fileStatus,
      List<String> matches, List<String> newMatches, boolean isLast,
      GlobPattern globFilter) throws IOException {
    for (String prevsMatch : matches) {
      if (startAfter != null && isLast) {
        String startAfterParent = StringUtils.substringBeforeLast(
            startAfter, "/");
        // A startAfter directly under the root, such as "/x", leaves an empty parent, which is
        // mapped to "/" so that it compares equal to the root frontier entry.
        if (startAfterParent.isEmpty()) {
          startAfterParent = "/";
        }
        int compareTo = prevsMatch.compareTo(startAfterParent);
        if (compareTo < 0) {
          // prevMatch will miss the startAfter hence skip.
          continue;
        }
        if (compareTo > 0) {
          // prevMatch exceeded startAfter so startAfter is not needed.
          startAfter = null;
        }
      }
      matchPattern(globFilter, prevsMatch, newMatches, isLast, fileStatus);
      if (limitReached) {
        break;
      }
    }
  }

  private void matchPattern(GlobPattern globPattern, String parent,
      List<String> newMatches, boolean isLastFilter,
      List<BlockLocatedFileStatus> fileStatus) throws IOException {
    final INodesInPath iip = fsd.getINodesInPath(parent,
        FSDirectory.DirOp.READ);
    // A frontier path that no longer exists is skipped before any operation is counted.
    if (iip.getLastINode() == null) {
      return; // Directory doesn't exist
    }
    increaseOpCount();
    boolean isRawPath = FSDirectory.isReservedRawName(parent);
    // A directory needs READ_EXECUTE to be listed; any other inode only needs to be traversable.
    permissionCheck(iip);

    final INode targetNode = iip.getLastINode();
    final INodeDirectory dirInode = targetNode.asDirectory();
    final ReadOnlyList<INode> contents = dirInode
        .getChildrenList(iip.getLatestSnapshotId());
    increaseOpCount();
    final byte parentStoragePolicy = isSuperUser ?
        targetNode.getStoragePolicyID() : (byte)0;
    int startChild = 0;
    // When resuming at the last component, the scan starts past startAfter's entry, and startAfter
    // is cleared so that the remaining matches are emitted.
    startChild = getStartChild(isLastFilter, contents, startChild);

    for (int i = startChild; i < contents.size(); i++) {
      INode child = contents.get(i);
      // Before the last component, files are skipped, because they cannot contain further matches.
      if ((!isLastFilter) && child.isFile()){
        continue;
      }
      String fullPath = parent + (parent.endsWith("/")?"":"/")
          + child.getLocalName();
      if (globPattern.matches(child.getLocalName())) {
        if (isLastFilter && startAfter == null) {
          if (excludeDirs && child.isDirectory()) {
            continue;
          }
          INodesInPath childIIp = INodesInPath.append(iip, child, child.getLocalNameBytes());
          HdfsFileStatus status = getFileStatus(childIIp, parentStoragePolicy,
              isRawPath);
          fileStatus.add(new BlockLocatedFileStatus(status, parent));
          // The page fills in the middle of a directory, so the method returns at once, skipping
          // the yield.
          if (lsLimit == fileStatus.size()){
            limitReached = true;
            return;
          }
        } else {
          newMatches.add(fullPath);
        }
        // Clears startAfter once the scan reaches the exact path it names.
        isLastReturnedPath(fullPath);
      }
      // Each child examined counts toward the yield threshold, whether or not it matched.
      increaseOpCount();
    }
    // checking the operation count and sleep
    this.yield();
  }

  private int getStartChild(boolean isLastFilter,
      final ReadOnlyList<INode> contents, int startChild) throws IOException {
    if (startAfter != null && isLastFilter) {
      // INodeDirectory.nextChild gives the index of the first child whose name sorts after
      // startAfter's final name, encoded as UTF-8.
      startChild = INodeDirectory.nextChild(contents,
          StringUtils.substringAfterLast(startAfter, "/").getBytes("UTF-8"));
      startAfter = null;
    }
    return startChild;
  }

  private void permissionCheck(final INodesInPath iip)
      throws AccessControlException, UnresolvedPathException,
      ParentNotDirectoryException {
    // Same rule as in permissionEnabled: READ_EXECUTE on a directory, traverse access otherwise.
    if (fsd.isPermissionEnabled()) {
      if (iip.getLastINode() != null && iip.getLastINode().isDirectory()) {
        fsd.checkPathAccess(pc, iip, FsAction.READ_EXECUTE);
      } else {
        fsd.checkTraverse(pc, iip, false);
      }
    }
  }

  private void increaseOpCount() {
    fsOperationCount += 1;
  }

  private void isLastReturnedPath(String fullPath) {
    // Only an exact match clears startAfter.
    if (startAfter != null && startAfter.equals(fullPath)) {
      startAfter = null;
    }
  }

  private void matchLiteral(String literal, String parent,
      List<String> newMatches, boolean isLastFilter,
      List<BlockLocatedFileStatus> fileStatus) throws IOException {
    final INodesInPath iip = fsd.getINodesInPath(parent, FSDirectory.DirOp.READ);
    increaseOpCount();

    // A frontier path that has disappeared contributes nothing.
    if (iip.getLastINode() == null) {
      return; // Directory doesn't exist
    }

    boolean isRawPath = FSDirectory.isReservedRawName(parent);
    final FSPermissionChecker fsPC = fsd.getPermissionChecker();
    permissionEnabled(iip, fsPC);

    increaseOpCount();
    INode parentInode = iip.getLastINode();
    byte parentStoragePolicy = isSuperUser ? parentInode.getStoragePolicyID() :
        (byte)0;

    INodeDirectory dirInode = parentInode.asDirectory();
    // The child is found by its UTF-8 name as of the latest snapshot ID in the resolved path.
    INode child = dirInode.getChild(literal.getBytes("UTF-8"), iip.getLatestSnapshotId());
    increaseOpCount();
    if (child == null) {
      return;
    }
    // A file cannot have further components below it, so it ends this branch.
    if (!isLastFilter && child.isFile()) {
      return;
    }
    String fullPath = parent + (parent.endsWith("/")?"":"/") + literal;
    // At the last component with no pending startAfter, the child becomes a result entry;
    // otherwise its path joins the next frontier.
    if (isLastFilter && startAfter == null) {
      if (excludeDirs && child.isDirectory()) {
        return;
      }
      INodesInPath childIip = INodesInPath.append(iip, child, child.getLocalNameBytes());
      HdfsFileStatus status = getFileStatus(childIip,
          parentStoragePolicy,
          isRawPath);
      fileStatus.add(new BlockLocatedFileStatus(status, parent));
      if (lsLimit == fileStatus.size()){
        limitReached = true;
        return;
      }
    } else {
      newMatches.add(fullPath);
    }
    isLastReturnedPath(fullPath);
    // checking the operation count and sleep
    this.yield();
  }

  private void permissionEnabled(final INodesInPath iip,
      final FSPermissionChecker fsPC) throws AccessControlException,
          UnresolvedPathException, ParentNotDirectoryException {
    if (fsd.isPermissionEnabled()) {
      if (iip.getLastINode() != null && iip.getLastINode().isDirectory()) {
        fsd.checkPathAccess(fsPC, iip, FsAction.READ_EXECUTE);
      } else {
        fsd.checkTraverse(fsPC, iip, false);
      }
    }
  }

  private byte getStoragePolicyID(byte inodePolicy, byte parentPolicy) {
    // A policy of 0 counts as unset and falls back to the parent's; for example, inode 0 with
    // parent 7 gives 7.
    return inodePolicy != 0 ?
        inodePolicy : parentPolicy;
  }

  /**
   * yield to give other operations to use the global and directory locks
   */
  private void yield() {
    // Yielding is skipped entirely when the limit is zero or less, or when either lock holder is
    // absent.
    if (!(limitPerRun <= 0 || fsd == null || fsn == null)) {
      // Below the threshold the locks are kept and the counter keeps growing.
      if (fsOperationCount <= limitPerRun) {
        return;
      }

      boolean hadDirReadLock = fsd.hasReadLock();
      boolean hadDirWriteLock = fsd.hasWriteLock();
      boolean hadFsnReadLock = fsn.hasReadLock();
      boolean hadFsnWriteLock = fsn.hasWriteLock();

      // The locks are released only if this thread holds exactly one read hold on each lock and no
      // write lock. Otherwise unlocking once would leave a hold in place or drop a lock the caller
      // still expects to hold.
      if (!(hadDirReadLock && hadFsnReadLock) || hadDirWriteLock
          || hadFsnWriteLock || fsd.getReadHoldCount() != 1 || fsn
          .getReadHoldCount() != 1) {
        // cannot release lock
        return;
      }

      // unlock, sleep and re-lock; only done when this thread holds exactly
      // one read lock on each and no write lock.

      fsd.readUnlock();
      // The locks are released directory first and then namesystem, and retaken in the reverse
      // order.
      fsn.readUnlock();

      try {
        // An interrupt only shortens the pause; the locks are retaken in every case before the
        // glob continues.
        Thread.sleep(sleepMilliSec, sleepNanoSec);
      } catch (InterruptedException interruptedException) {
        // nothing
      } finally {
        // re-acquire the locks
        fsn.readLock();
        fsd.readLock();
      }
      // The count restarts only after a real release, so a blocked yield is retried on every later
      // call.
      fsOperationCount = 0; // reset op count
    }
  }
}
