/*
 * Immutable holder for a track's name, priority and colour, all fixed by the constructor.
 */
package com.allerio.android.utils;

public class Track {
	private int priority;
	private String colour;
	private String name;

	public Track(String name, int priority, String colour) {
		this.priority = priority;
		this.colour = colour;
		this.name = name;
	}
	
	public int getPriority() {
		return priority;
	}

	public String getColour() {
		return colour;
	}
	
	public String getName() {
		return name;
	}
}
