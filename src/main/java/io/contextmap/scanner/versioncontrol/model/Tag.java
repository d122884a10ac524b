package io.contextmap.scanner.versioncontrol.model;

import io.contextmap.model.CommitDetail;

import java.util.Date;
import java.util.List;

public class Tag {

    public String name;
    /**
     * The tagger's date of an annotated tag, else the time of the tagged commit.
     */
    public Date createdOn;
    /**
     * The commits reachable from this tag and not from the tag before it, newest first.
     */
    public List<CommitDetail> commits;
}
