/*
 * A name, its definition and aliases, listed in Scan.glossaryTerms.
 */
package io.contextmap.model;

import java.util.List;

public class GlossaryTerm {

    public String name;
    public String definition;
    public List<String> aliases;
}
