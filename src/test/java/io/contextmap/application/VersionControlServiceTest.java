/*
 * Checks VersionControlService against a real JGit repository built in a temp folder: commit
 * lists, tags as releases, remote URL, branch and relative path. The service is constructed while
 * user.dir points at a nested folder of the repository, so it has to find the repository above the
 * working directory. repository() must run first, because it fills the commits list and
 * testProject that the expectations and the full scan rely on. The last test covers URL rewriting
 * and a folder with no repository.
 */
package io.contextmap.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.contextmap.TestProject;
import io.contextmap.scanner.versioncontrol.VersionControlScan;
import io.contextmap.scanner.versioncontrol.model.Tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionControlServiceTest {

    /**
     * Base commit time in epoch milliseconds, and one hour in milliseconds; commit i is dated T0
     * plus i hours.
     */
    private static final long T0 = 1_700_000_000_000L, HOUR = 3_600_000L;

    @TempDir
    Path dir;

    private TestProject testProject;
    /**
     * Commits in creation order, so index i is the commit made with message "change i".
     */
    private final List<RevCommit> commits = new ArrayList<>();

    /**
     * Even indexes are alice and odd ones bob, in UTC. Authors get offset -HOUR/2 and committers
     * 0, so the expectations built with time(i) show that the committer time is reported. For
     * example, i=3 is bob committing at T0+3h.
     */
    private PersonIdent ident(int i, long offset) {
        String name = i % 2 == 0 ? "alice" : "bob";
        return new PersonIdent(name, name + "@example.com", new Date(T0 + i * HOUR + offset), TimeZone.getTimeZone("UTC"));
    }

    /**
     * Formats commit time i in the system default zone, the same pattern the scan output is
     * compared with.
     */
    private String time(int i) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(T0 + i * HOUR), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Makes six empty commits on main. It puts lightweight tag v1 on commit 1 and annotated tag v2
     * on commit 4, tagged at the i=9 time. It then checks out a new branch feature/x and sets the
     * origin URL, and returns the nested folder sub/dir.
     */
    private Path repository() throws Exception {
        testProject = new TestProject(dir);
        try (Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()) {
            for (int i = 0; i < 6; i++) {
                commits.add(git.commit().setAllowEmpty(true).setMessage("change " + i + "\n\nbody " + i)
                        .setAuthor(ident(i, -HOUR / 2)).setCommitter(ident(i, 0)).call());
            }
            git.tag().setName("v1").setObjectId(commits.get(1)).setAnnotated(false).call();
            git.tag().setName("v2").setObjectId(commits.get(4)).setTagger(ident(9, 0)).setMessage("release 2").call();
            git.checkout().setCreateBranch(true).setName("feature/x").call();
            StoredConfig config = git.getRepository().getConfig();
            config.setString("remote", "origin", "url", "git@host.example:group/project.git");
            config.save();
        }
        return Files.createDirectories(dir.resolve("sub/dir"));
    }

    /**
     * Temporarily points user.dir at the given folder. The finally block restores it even if the
     * action throws, so other tests keep the real working directory.
     */
    private static <T> T inDir(Path workingDir, Callable<T> action) throws Exception {
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", workingDir.toString());
        try {
            return action.call();
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    /**
     * Commit ids from index "from" down to "to" inclusive, newest first; ids(4, 2) gives commits
     * 4, 3 and 2.
     */
    private List<String> ids(int from, int to) {
        List<String> ids = new ArrayList<>();
        for (int i = from; i >= to; i--) {
            ids.add(commits.get(i).getName());
        }
        return ids;
    }

    @Test
    void scanReadsTheRepositoryAboveTheWorkingDirectory() throws Exception {
        Path sub = repository();
        VersionControlService service = inDir(sub, VersionControlService::new);
        VersionControlScan scan = service.scan();

        List<String> details = new ArrayList<>(), overviews = new ArrayList<>();
        // Details cover all six commits, newest first, with the full message. Overviews skip
        // commit 0 and keep only the first message line, giving five entries.
        for (int i = 5; i >= 0; i--) {
            String name = ident(i, 0).getName();
            details.add(commits.get(i).getName() + " " + name + " " + name + "@example.com " + time(i) + " change " + i + "\n\nbody " + i);
            if (i > 0) {
                overviews.add(commits.get(i).getName() + " " + name + " " + time(i) + " change " + i);
            }
        }
        assertEquals(details, scan.commitDetailList.stream().map(d -> d.id + " " + d.authorName + " " + d.authorEmail + " " + d.committedOn + " " + d.message).toList());
        assertEquals(overviews, scan.commitOverviewList.stream().map(o -> o.id + " " + o.authorName + " " + o.committedOn + " " + o.shortMessage).toList());
        assertEquals(Optional.of("git@host.example:group/project.git"), service.getRemoteOriginUrl());
        assertEquals(Optional.of("feature/x"), service.getBranch());
        // The path of the working folder relative to the repository root.
        assertEquals(Optional.of("sub/dir"), service.getRelativePathToVersionRoot(sub.toFile()));
    }

    @Test
    void eachTagHoldsTheCommitsSinceThePreviousTagAndBecomesARelease() throws Exception {
        Path sub = repository();
        List<Tag> tags = inDir(sub, VersionControlService::new).scan().tagList;

        assertEquals(List.of("v2", "v1"), tags.stream().map(tag -> tag.name).toList());
        // The annotated v2 takes its tagger time, T0+9h. The lightweight v1 takes the time of
        // commit 1, T0+1h.
        assertEquals(new Date(T0 + 9 * HOUR), tags.get(0).createdOn);
        assertEquals(new Date(T0 + HOUR), tags.get(1).createdOn);
        // v2 holds the commits after v1 up to itself (4, 3, 2), and v1 holds everything up to
        // itself (1, 0).
        assertEquals(ids(4, 2), tags.get(0).commits.stream().map(c -> c.id).toList());
        assertEquals(ids(1, 0), tags.get(1).commits.stream().map(c -> c.id).toList());

        // The full scan also runs inside the nested folder so the same repository is found.
        JsonNode scan = inDir(sub, testProject::scan);
        assertEquals("[{\"name\":\"v2\",\"createdOn\":\"" + time(9) + "\"},{\"name\":\"v1\",\"createdOn\":\"" + time(1) + "\"}]",
                scan.at("/releaseOverviews").toString());
        assertEquals(ids(5, 0).get(0), scan.at("/commitDetails/0/id").asText());
        assertEquals(6, scan.at("/commitDetails").size());
        assertEquals(5, scan.at("/scannedComponent/recentCommits").size());
        // The ssh origin URL is reported as an https address.
        assertEquals("https://host.example/group/project", scan.at("/scannedComponent/urlVersionControl").asText());
    }

    @Test
    void remoteUrlsBecomeHttpsAndNoRepositoryGivesEmptyAnswers(@TempDir Path empty) throws Exception {
        // The project is created before the log is cleared, so only the service's own log lines
        // remain.
        new TestProject(dir);
        TestProject.LOG.clear();
        VersionControlService service = inDir(empty, VersionControlService::new);

        // An ssh form becomes https and loses ".git". An https or http URL is returned unchanged,
        // even with an upper-case scheme or ".git". Null stays null.
        assertEquals("https://host.example/group/project", service.gitUrlToHttp("git@host.example:group/project.git"));
        assertEquals("https://host.example/group/project", service.gitUrlToHttp("git@host.example:group/project"));
        assertEquals("HTTPS://host.example/group/project.git", service.gitUrlToHttp("HTTPS://host.example/group/project.git"));
        assertEquals("http://host.example:8080/project", service.gitUrlToHttp("http://host.example:8080/project"));
        assertNull(service.gitUrlToHttp(null));

        // With no repository every list and Optional is empty, and an INFO line names the folder.
        VersionControlScan scan = service.scan();
        assertEquals(List.of(), scan.commitDetailList);
        assertEquals(List.of(), scan.commitOverviewList);
        assertEquals(List.of(), scan.tagList);
        assertEquals(Optional.empty(), service.getRemoteOriginUrl());
        assertEquals(Optional.empty(), service.getBranch());
        assertEquals(Optional.empty(), service.getRelativePathToVersionRoot(empty.toFile()));
        assertTrue(TestProject.LOG.stream().anyMatch(line -> line.startsWith("INFO No git repository found in " + empty)), TestProject.LOG.toString());
    }
}
