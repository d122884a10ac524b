/*
 * A release's name and creation time, listed in Scan.releaseOverviews.
 */
package io.contextmap.model;

public class ReleaseOverview {

    public String name;
    public String createdOn;
}
