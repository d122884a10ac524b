/*
 * Body of addRelease: a named release with its creation time and commits.
 */
package io.contextmap.model;

import java.util.List;

public class ReleaseDetail {

    public String componentId;
    public String parentComponentId;
    public String name;
    public String createdOn;
    public List<CommitDetail> commitDetails;
}
