/*
 * Describes a processes widget as a block count plus lists of platform, process and app entries,
 * bound to XML in that order. The three list getters create their lists lazily and return them
 * live, so the object is filled by adding to those lists.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessesWidget", propOrder = { "blocks", "platforms", "processes", "apps" })
public class ProcessesWidget {

	// This is a primitive int, left at 0 when unset or when the element is absent.
	protected int blocks;
	@XmlElement(required = true)
	protected List<PlatformProcessesWidget> platforms;
	@XmlElement(required = true)
	protected List<ProcessProcessesWidget> processes;
	@XmlElement(required = true)
	protected List<AppProcessesWidget> apps;

	public int getBlocks() {
		return blocks;
	}

	public void setBlocks(int value) {
		this.blocks = value;
	}

	public List<PlatformProcessesWidget> getPlatforms() {
		if (platforms == null) {
			platforms = new ArrayList<PlatformProcessesWidget>();
		}
		return this.platforms;
	}

	public List<ProcessProcessesWidget> getProcesses() {
		if (processes == null) {
			processes = new ArrayList<ProcessProcessesWidget>();
		}
		return this.processes;
	}

	public List<AppProcessesWidget> getApps() {
		if (apps == null) {
			apps = new ArrayList<AppProcessesWidget>();
		}
		return this.apps;
	}

}
