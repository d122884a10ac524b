/*
 * Opens the git repository around the process working directory once, in the constructor, and
 * every later call uses it. scan reads up to 100 commits from HEAD as details, takes the first
 * five again as overviews, and lists all tags with the commits each one adds. The remote, branch
 * and path lookups read the same repository. With no repository, or when reading fails, methods
 * log and return empty values instead of throwing.
 */
package io.contextmap.scanner.versioncontrol;

import io.contextmap.model.CommitDetail;
import io.contextmap.model.CommitOverview;
import io.contextmap.scanner.versioncontrol.model.Tag;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Reads the git repository that holds the working directory, searched upwards from it. Outside a
 * repository every answer is empty.
 */
public class VersionControlScanner {

    /**
     * Caps both the log read by scan and the commit list stored for each tag.
     */
    private static final int MAX_NR_OF_COMMITS = 100;
    /**
     * The log comes newest first, so these are the five most recent commits.
     */
    private static final int MAX_NR_OF_RECENT_COMMITS = 5;

    private final VersionControlLogger logger;
    private final Repository repository;

    public VersionControlScanner(VersionControlLogger logger) {
        this.logger = logger;
        // user.dir is the JVM's start directory. It is read once here, so changing it later has no
        // effect.
        this.repository = findRepository(new File(System.getProperty("user.dir")));
    }

    private Repository findRepository(File workingDirectory) {
        try {
            // readEnvironment first applies git's environment variables such as GIT_DIR.
            // findGitDir then searches the absolute folder and its parents for a repository.
            FileRepositoryBuilder builder = new FileRepositoryBuilder().readEnvironment().findGitDir(workingDirectory.getAbsoluteFile());
            // When no repository is found, findGitDir leaves the git dir unset rather than
            // throwing.
            if (builder.getGitDir() == null) {
                logger.info("No git repository found in " + workingDirectory + " or above, version control is skipped");
                return null;
            }
            logger.debug("Using git repository " + builder.getGitDir());
            return builder.build();
        } catch (Exception e) {
            logger.warn("Unable to open git repository: " + e.getMessage());
            return null;
        }
    }

    public VersionControlScan scan() {
        VersionControlScan scan = new VersionControlScan();
        // Start with empty lists so callers never get null, even without a repository. After a
        // failure part way, lists already filled keep their values.
        scan.commitDetailList = Collections.emptyList();
        scan.commitOverviewList = Collections.emptyList();
        scan.tagList = Collections.emptyList();
        if (repository == null) {
            return scan;
        }
        // This walk is shared with scanTags and closed here; the log command uses its own walk.
        try (RevWalk walk = new RevWalk(repository)) {
            List<RevCommit> log = new ArrayList<>();
            // The log starts at HEAD and stops after 100 commits. A repository without HEAD makes
            // call throw, so every list stays empty.
            new Git(repository).log().setMaxCount(MAX_NR_OF_COMMITS).call().forEach(log::add);
            scan.commitDetailList = log.stream().map(this::toCommitDetail).collect(Collectors.toList());
            // Both lists come from the same log, so 100 commits give 100 details and 5 overviews,
            // and 3 commits give 3 and 3.
            scan.commitOverviewList = log.stream().limit(MAX_NR_OF_RECENT_COMMITS).map(this::toCommitOverview).collect(Collectors.toList());
            scan.tagList = scanTags(walk);
        } catch (Exception e) {
            logger.warn("Unable to read the git history: " + e.getMessage());
        }
        return scan;
    }

    /**
     * Tags are ordered by the place of their commit in the history; each holds the commits that are reachable from
     * it and not from the tag before it. The newest tag comes first.
     */
    private List<Tag> scanTags(RevWalk walk) throws Exception {
        List<TaggedCommit> taggedCommits = new ArrayList<>();
        // Lists lightweight tags, which name a commit directly, as well as annotated tags, which
        // name a tag object.
        for (Ref ref : repository.getRefDatabase().getRefsByPrefix("refs/tags/")) {
            RevObject tagged = walk.parseAny(ref.getObjectId());
            Date taggerDate = null;
            // Only an annotated tag has a tagger. Lightweight tags, or annotated tags without a
            // tagger, fall back to the committer time below.
            if (tagged instanceof RevTag && ((RevTag) tagged).getTaggerIdent() != null) {
                taggerDate = ((RevTag) tagged).getTaggerIdent().getWhen();
            }
            // peel follows tag objects down to their target, and the check below drops tags that
            // end on something other than a commit.
            RevObject peeled = walk.peel(tagged);
            if (peeled instanceof RevCommit) {
                RevCommit commit = (RevCommit) peeled;
                Tag tag = new Tag();
                tag.name = Repository.shortenRefName(ref.getName());
                tag.createdOn = taggerDate != null ? taggerDate : commit.getCommitterIdent().getWhen();
                taggedCommits.add(new TaggedCommit(tag, commit));
            }
        }
        // A walk in topological order puts every commit before its ancestors, also where commit
        // times are equal, so the tags are ordered by their place in the history
        Map<RevCommit, Integer> placeInHistory = new HashMap<>();
        walk.sort(RevSort.TOPO);
        for (TaggedCommit taggedCommit : taggedCommits) {
            walk.markStart(taggedCommit.commit);
        }
        // size() before the put is the commit's index, so the first emitted commit gets 0, the
        // next 1, and an old tagged commit gets a large number.
        walk.forEach(commit -> placeInHistory.put(commit, placeInHistory.size()));
        walk.reset();
        // reset clears the start points and marks but keeps the sort, so NONE is set explicitly
        // for the per-tag walks.
        walk.sort(RevSort.NONE);
        // Negating the place puts the oldest first, so with v2 at 0 and v1 at 4, v1 sorts first.
        // Tags on one commit share a place and keep their listing order, because the sort is
        // stable.
        taggedCommits.sort(Comparator.comparing((TaggedCommit taggedCommit) -> -placeInHistory.get(taggedCommit.commit)));

        List<Tag> tags = new ArrayList<>();
        RevCommit previous = null;
        for (TaggedCommit taggedCommit : taggedCommits) {
            // Each tag gets a fresh walk. It starts at the tag's commit and hides everything the
            // previous, older tag reaches, so only the commits added since remain.
            walk.reset();
            walk.markStart(walk.parseCommit(taggedCommit.commit));
            // The oldest tag has no predecessor and gets its whole history, up to the cap.
            if (previous != null) {
                walk.markUninteresting(walk.parseCommit(previous));
            }
            // Walk order is newest commit time first, and the list is cut at 100, so a first tag
            // over 250 commits keeps 100.
            taggedCommit.tag.commits = StreamSupport.stream(walk.spliterator(), false)
                    .limit(MAX_NR_OF_COMMITS)
                    .map(this::toCommitDetail)
                    .collect(Collectors.toList());
            // Inserting at the front reverses the oldest-first loop, so the result is newest
            // first.
            tags.add(0, taggedCommit.tag);
            // A second tag on the same commit hides exactly its own start, so it gets an empty
            // commit list.
            previous = taggedCommit.commit;
        }
        return tags;
    }

    public Optional<String> getRemoteOriginUrl() {
        if (repository == null) {
            return Optional.empty();
        }
        // Reads the url key of the origin remote from the repository config; empty when none is
        // set.
        return Optional.ofNullable(repository.getConfig().getString("remote", "origin", "url"));
    }

    public Optional<String> getBranch() {
        if (repository == null) {
            return Optional.empty();
        }
        try {
            // The short branch name, or a commit id when HEAD is detached.
            return Optional.ofNullable(repository.getBranch());
        } catch (Exception e) {
            logger.warn("Unable to read the current branch: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * The folder relative to the root of the work tree, with '/' between its parts; "" for the
     * root itself.
     */
    public Optional<String> getRelativePathToVersionRoot(File currentDir) {
        // A bare repository has no work tree, and getWorkTree would throw on it.
        if (repository == null || repository.isBare()) {
            return Optional.empty();
        }
        try {
            // Canonical paths resolve links and ".." before relativize. A work tree /repo and
            // currentDir /repo/services/api give services/api, and a folder outside gives ".."
            // parts.
            String relativePath = repository.getWorkTree().getCanonicalFile().toPath()
                    .relativize(currentDir.getCanonicalFile().toPath())
                    .toString();
            // On Windows, services\api becomes services/api. Paths on different drives make
            // relativize throw, which gives empty.
            return Optional.of(relativePath.replace(File.separatorChar, '/'));
        } catch (Exception e) {
            logger.warn("Unable to determine the path relative to the git repository: " + e.getMessage());
            return Optional.empty();
        }
    }

    private CommitDetail toCommitDetail(RevCommit commit) {
        CommitDetail detail = new CommitDetail();
        detail.id = commit.getName();
        detail.authorName = commit.getAuthorIdent().getName();
        detail.authorEmail = commit.getAuthorIdent().getEmailAddress();
        // Uses the committer's time, not the author's; the two can differ after a rebase or
        // cherry-pick.
        detail.committedOn = format(commit.getCommitterIdent().getWhen());
        detail.message = commit.getFullMessage();
        return detail;
    }

    private CommitOverview toCommitOverview(RevCommit commit) {
        CommitOverview overview = new CommitOverview();
        overview.id = commit.getName();
        overview.authorName = commit.getAuthorIdent().getName();
        overview.committedOn = format(commit.getCommitterIdent().getWhen());
        overview.shortMessage = commit.getShortMessage();
        return overview;
    }

    /**
     * Written like the release dates of the scan.
     */
    private String format(Date date) {
        // A new formatter on each call, because SimpleDateFormat instances cannot be shared across
        // threads. The pattern has no zone, so the JVM default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Pairs a Tag with its peeled commit, so tags can be sorted and walked by commit while the Tag
     * is being filled.
     */
    private static class TaggedCommit {
        private final Tag tag;
        private final RevCommit commit;

        private TaggedCommit(Tag tag, RevCommit commit) {
            this.tag = tag;
            this.commit = commit;
        }
    }
}
