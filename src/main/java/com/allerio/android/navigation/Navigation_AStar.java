/*
 * Finds a route between two booths over a graph of map items and returns the navigation
 * coordinates of each item along it, start first. Items are looked up by map id, and neighbours by
 * navi id with a fallback translation map. calculatePath keeps an open map and a priority queue in
 * step, a closed map of expanded nodes, and cameFrom links that it walks back from the target.
 */
package com.allerio.android.navigation;

import android.util.Log;

import com.allerio.android.mapping.d2.containers.CoordinateSet;
import com.allerio.android.mapping.d2.containers.MapItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;

public class Navigation_AStar {

	public static String BOOTH_NAME_PREFIX = "b.";
	
	/**
	 * 
     * Manhattan distance (d1 = |x1-x2| +|y1 - y2|)
 	 */
	public final int HEURISTIC_MANHATTAN = 0;
	
	/**
	 * 
     * Euclidian distance = sqrt( (x1-x2)^2 +(y1 - y2)^2)
     */
	public final int HEURISTIC_EUCLIDIAN = 1;
	
    // Default
	private int USED_HEURISTIC = HEURISTIC_EUCLIDIAN;

	/**
	 * source and target are set for each search and read by getAdjacencies, so one instance must
	 * not run two searches at once.
	 */
	MapItem source;
    MapItem target;

    /**
     * openSet and pQueue hold the same frontier nodes: the map gives lookup by navi id, and the
     * queue gives the lowest-g node.
     */
    Map<String, AStarNode> openSet = new HashMap<String, AStarNode>();
    PriorityQueue<AStarNode> pQueue = new PriorityQueue<AStarNode>(20, new AStarNodeComparator());
    Map<String, AStarNode> closeSet = new HashMap<String, AStarNode>();

    private HashMap<String,MapItem> graphNodes = null;
    /**
     * Translates navi ids to map ids for adjacency entries that are not themselves keys of
     * graphNodes.
     */
    private HashMap<String,String> navIdToMapIdCollection = null;
    
    public Navigation_AStar(HashMap<String,MapItem> f_graphNodes, HashMap<String,String> f_navIdToMapIdCollection) {
    	graphNodes = f_graphNodes;
    	navIdToMapIdCollection = f_navIdToMapIdCollection;
    }
    
    public ArrayList<CoordinateSet> calculatePath(String startBoothName, String targetBoothName) {
    	ArrayList<CoordinateSet> path = null;
    	AStarNode goal = null;

    	
    	Log.i("AlleRio", "^ NAVA*: Calculating Path (A*) ('"+startBoothName+"','"+targetBoothName+"'):");

    	if( (startBoothName != null) && (targetBoothName != null)) {
    	
    		source = getByMapId(startBoothName.trim());
    		target = getByMapId(targetBoothName.trim());
    		
	    	if ( (source != null) && (target != null) ) {
	    		
	    		Log.i("AlleRio", "^ NAVA*:                       ("+source.getNaviId()+","+target.getNaviId()+")");

				// State left by an earlier call is discarded, so each search starts with only the
				// source node.
				openSet.clear();
				closeSet.clear();
				pQueue.clear();
	    		
	    		AStarNode start = new AStarNode( source, 0, calcHeuristic(source, target) );
	    		openSet.put( source.getNaviId(), start );
				pQueue.add(start);

	    		while(openSet.size() > 0) {

    				// Never null here, because every open-map insert is paired with a queue insert
    				// and every poll with a map removal.
    				AStarNode smallestFCostAStarNode = pQueue.poll();
		    		openSet.remove(smallestFCostAStarNode.getId());

		    		// The target is accepted when it is popped, not when it is first seen, so a
		    		// cheaper route found later can still replace its g and predecessor.
		    		if (smallestFCostAStarNode.getId().equals(target.getNaviId()) ) {
                        goal = smallestFCostAStarNode;
                        Log.i("AlleRio", "^ NAVA*: ---->                 Route found.");
		    			break;
		    		}

		    		closeSet.put( smallestFCostAStarNode.getId(), smallestFCostAStarNode );
		    		
		    		Set<MapItem> adjSet = getAdjacencies( smallestFCostAStarNode.getNode() );

	    			for( MapItem adj : adjSet ) {
	    				AStarNode adjAStarNode = closeSet.get(adj.getNaviId());
	    				if ( adjAStarNode == null ) {
	    					
	    					// The step cost is the distance between the two items; with the
	    					// Euclidean setting, a neighbour 3 across and 4 down adds 5 to g.
	    					double g = smallestFCostAStarNode.getG() + calcHeuristic( smallestFCostAStarNode.getNode(), adj );
				    		adjAStarNode = openSet.get(adj.getNaviId());

		    				if ( adjAStarNode == null ) {
		    					adjAStarNode = new AStarNode( adj, g, calcHeuristic( adj, target ) );
		    					adjAStarNode.setCameFrom(smallestFCostAStarNode);
		    					openSet.put( adj.getNaviId(), adjAStarNode );
								pQueue.add(adjAStarNode);
		    				}
		    				else if( g < adjAStarNode.getG() ) {
		    					// The queue orders by g, so the node leaves it before g changes and
		    					// goes back in after.
		    					pQueue.remove(adjAStarNode);
		    					adjAStarNode.setCameFrom(smallestFCostAStarNode);
		    					adjAStarNode.setG(g);
		    					adjAStarNode.setH( calcHeuristic(adj,target) );
		    					pQueue.add(adjAStarNode);
		    				}
	    				} 
	    				
	    			} // End of adjacencies loop
	    			
	    		} // End of openList loop
	    		
	    		
	    		if( goal != null ) {
	    			// Following cameFrom runs from target to source; pushing onto a stack and
	    			// popping reverses that order, so the list starts at the source and ends at
	    			// the target, both included.
	    			Stack<MapItem> revPath = new Stack<MapItem>();
	    			path = new ArrayList<CoordinateSet>();
					AStarNode p = goal;
		    		revPath.push(p.getNode());
		    		p = p.getCameFrom();

		    		while( p != null ) {
		   				revPath.push(p.getNode());
		    			p = p.getCameFrom();
		    		}
		    		
		    		while( revPath.size() > 0 ) {
		    			path.add(revPath.pop().getNaviCoordinates());
		    		}
	    			
	    		}
	    		else {
	                Log.w("AlleRio", "^ NAVA*: ---->                 Route NOT found.");
	                // A null result means no route; null is also returned when either name is null
	                // or is not a key of graphNodes.
	                path = null;
	    		}

	    	} else {
	    		
	    		Log.e("AlleRio", "^ NAVA*: Start and/or Goal node is null...");

	    	}

    	} else {

    		Log.e("AlleRio", "^ NAVA*: Start and/or Goal node strings is null...");
    		
    	}
    	
    	return path;
    }

    
    /**
     * Resolves the node's adjacency ids to items, dropping ids that resolve to nothing and any
     * shape other than this search's source or target.
     */
    private Set<MapItem> getAdjacencies(MapItem node) {
		Set<String> strAdjSet = node.getAdjacencies();
		Set<MapItem> nodeAdjSet = new HashSet<MapItem>();
		
		MapItem tmpNode;
		for( String adj : strAdjSet) {
			tmpNode = getByNavId(adj);
			if( tmpNode != null ) {
				if( tmpNode.isShape() ) {
					// A shape is only passable if it is the start or goal node
					if ( tmpNode.getNaviId().equals(source.getNaviId()) 
							|| tmpNode.getNaviId().equals(target.getNaviId()) ) {
						nodeAdjSet.add(tmpNode);
					}
				} else {
					nodeAdjSet.add(tmpNode);
				}
			} else {
				// Adjacent node could not be resolved
				Log.w("AlleRio", "^ NAVA*: Node '"+adj+"'is null...");
			}
		}
		
		return nodeAdjSet;
	}

    private MapItem getByMapId(String mapID) {
    	return mapID == null ? null : graphNodes.get( mapID );
    }

    private MapItem getByNavId(String navId) {
    	MapItem node = null;
    	// Null or empty ids resolve to null; otherwise the id is tried as a map id first, then
    	// through the translation map.
    	if ( navId != null && navId.length()!=0) {
    	    node = getByMapId(navId);
    		if( node == null ) {
    			node = getByMapId( navIdToMapIdCollection.get(navId));
    		}
    	}
    	return node;
    }

    
    /**
     * USED_HEURISTIC picks the formula, and this value also supplies step costs. For example,
     * items at (0,0) and (3,4) give 5 with Euclidean and 7 with Manhattan.
     */
    public double calcHeuristic(MapItem pathStartNode, MapItem pathGoalNode) {
    	double h = 0.0;

    	if( USED_HEURISTIC == HEURISTIC_EUCLIDIAN ) {
	    	double dx = pathStartNode.getNaviX() - pathGoalNode.getNaviX();
	    	double dy = pathStartNode.getNaviY() - pathGoalNode.getNaviY();

	    	h = Math.sqrt((dx*dx) + (dy*dy));
    	} else {
	    	double dx = Math.abs( pathStartNode.getNaviX() - pathGoalNode.getNaviX() );
	    	double dy = Math.abs( pathStartNode.getNaviY() - pathGoalNode.getNaviY() );

	    	h = dx + dy;
    	}
    			    	
    	return h;
    }

    /**
     * Compares g only and returns 0 on ties, so h never influences which frontier node is expanded
     * next.
     */
    public class AStarNodeComparator implements Comparator<AStarNode> {

		@Override
        public int compare(AStarNode x, AStarNode y)
        {
            if (x.getG() < y.getG())
            {
                return -1;
            }
            if (x.getG() > y.getG())
            {
                return 1;
            }
            return 0;
        }
    }    
    

}
