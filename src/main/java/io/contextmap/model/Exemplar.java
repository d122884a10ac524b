/*
 * A titled, tagged entry of Scan.exemplars with one VersionControlledRemoteLocation.
 */
package io.contextmap.model;

import java.util.List;

public class Exemplar {

    public String title;
    public String description;
    public List<String> tags;
    public VersionControlledRemoteLocation remoteLocation;
}
