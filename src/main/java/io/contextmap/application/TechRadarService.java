/*
 * Returns the tech radar entries configured in the mojo parameters, with an empty list in place of
 * a missing radar or entry list, so callers never receive null.
 */
package io.contextmap.application;

import io.contextmap.domain.TechRadar;
import io.contextmap.infrastructure.MojoParameters;
import io.contextmap.model.TechRadarEntry;

import java.util.Collections;
import java.util.List;

public class TechRadarService {

    private final MojoParameters mojoParameters;

    public TechRadarService(MojoParameters mojoParameters) {
        this.mojoParameters = mojoParameters;
    }

    public List<TechRadarEntry> scan() {
        TechRadar techRadar = mojoParameters.getTechRadar();
        if (techRadar == null) {
            return Collections.emptyList();
        }
        List<TechRadarEntry> entries = techRadar.getEntries();
        if (entries == null) {
            return Collections.emptyList();
        }
        // The radar's own list is returned as is.
        return entries;
    }

}
