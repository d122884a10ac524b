/*
 * One commit's id, author, formatted committer time and full message.
 */
package io.contextmap.model;

public class CommitDetail {

    public String id;
    public String authorName;
    public String authorEmail;
    public String committedOn;
    public String message;
}
