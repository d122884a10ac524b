/*
 * Shorter commit form: short message instead of full, no author email.
 */
package io.contextmap.model;

public class CommitOverview {

    public String id;
    public String authorName;
    public String committedOn;
    public String shortMessage;
}
