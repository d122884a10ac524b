/*
 * The component a Scan is about: identity strings, a ComponentType, team and organization text,
 * four URL strings, and lists of CommitOverview, BytesOfCode and Technology entries. Booleans
 * start false and object fields start null until set.
 */
package io.contextmap.model;

import java.util.List;

public class ScannedComponent {

    public String name;
    public String moduleName;
    public boolean rootModule;
    public String version;
    public ComponentType type;
    public List<String> aliases;
    public String systemName;
    public String domainVisionStatement;
    public String team;
    public String teamMail;
    public String organization;
    public String urlBuildPipeline;
    public String urlDocumentation;
    public String urlIssueManagement;
    public String urlVersionControl;
    public List<CommitOverview> recentCommits;
    public List<BytesOfCode> bytesOfCodes;
    public List<Technology> technologies;
}
