/*
 * Holds the list of tech radar entries, bound through the entries parameter, with a plain getter
 * and setter.
 */
package io.contextmap.domain;

import io.contextmap.model.TechRadarEntry;

import java.util.List;

import org.apache.maven.plugins.annotations.Parameter;

public class TechRadar {

	@Parameter(property = "entries")
	private List<TechRadarEntry> entries;

	public List<TechRadarEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<TechRadarEntry> entries) {
		this.entries = entries;
	}

}
