/*
 * Remote origin URL, branch and two relative paths; Exemplar holds one.
 */
package io.contextmap.model;

public class VersionControlledRemoteLocation {

    public String remoteOriginUrl;
    public String branch;
    public String relativePathToVersionRoot;
    public String relativePathToFile;
}
