package io.contextmap.scanner.versioncontrol;

import io.contextmap.model.CommitDetail;
import io.contextmap.model.CommitOverview;
import io.contextmap.scanner.versioncontrol.model.Tag;

import java.util.List;

public class VersionControlScan {

    /**
     * The commit log, newest first.
     */
    public List<CommitDetail> commitDetailList;
    /**
     * The most recent commits, newest first.
     */
    public List<CommitOverview> commitOverviewList;
    public List<Tag> tagList;
}
