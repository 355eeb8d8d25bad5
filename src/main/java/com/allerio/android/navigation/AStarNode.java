/*
 * Holds one search-graph entry: a map item, its accumulated path cost g, its estimated remaining
 * cost h, and the node it was reached from; following cameFrom links from the goal back to null
 * rebuilds the path.
 */
package com.allerio.android.navigation;

import com.allerio.android.mapping.d2.containers.MapItem;

public class AStarNode {

	private AStarNode cameFrom;
	private MapItem node;
	private double g;
	private double h;
	
	public AStarNode(MapItem f_node, double f_g, double f_h) {
		node = f_node;
		g = f_g;
		h = f_h;
	}
	
	public AStarNode getCameFrom() {
		return cameFrom;
	}
	
	public double getG() {
		return g;
	}
	
	public void setG(double f_g) {
		g = f_g;
	}
	
	public double getH() {
		return h;
	}
	
	public void setH(double f_h) {
		h = f_h;
	}
	
	public void setCameFrom(AStarNode f_cameFrom) {
		cameFrom = f_cameFrom;
	}
	
	public MapItem getNode() {
		return node;
	}
	
	public void setNode(MapItem f_node) {
		node = f_node;
	}
	
	public String getId() {
		return node.getNaviId();
	}
}
