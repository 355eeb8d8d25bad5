package com.allerio.android.mapping.d2.containers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class representing a node in the 2D mapping system. Each node describes a shape that encompases a room,
 * and/or booth, and/or area of the map. Each shape is represented by multiple CoordinateSet objects that
 * describe the individual edges of the shape. In addition to shape information, there is also navigation
 * infomration that describes each node's location in the possible navigation system.
 */
public class MapItem {

    /**
     * Sentinel fill colour; the database parser stores it when the colour column is blank.
     */
    public static final String INVALID_COLOR = "-1";

    private String mapId = "";
    
    // a string description that may be shown to the user
    private String label = "";

    // the id of the associated node in the navigation system
    private String naviId = "";

    // holds the various shape coordinates that make up this shape
    private ArrayList<CoordinateSet> shapePointList;
    
    /**
     * Cache of the shape's points shifted so the bounding box starts at 0,0. It is built by
     * getZeroBasedPointList and cleared by resetInternalValues.
     */
    private ArrayList<CoordinateSet> zeroBasedShapePointList;

    // the x/y coords of this shape in the navigation plane
    private CoordinateSet navigationPoint;
    
    // colour to fill shape
    private String fillColor = INVALID_COLOR;

    // a set of the ids of all neighbouring nodes in the navigation system
    private Set<String> adjacencies;

    // internal values that describe the bounding box of this shape
    private double MinX = Double.MAX_VALUE;
    /**
     * The max fields start at the most negative double, so any coordinate, zero or negative
     * included, replaces that start value.
     */
    private double MinY = Double.MAX_VALUE;
    private double MaxX = -Double.MAX_VALUE;
    private double MaxY = -Double.MAX_VALUE;
    /**
     * Height and Width stay at Double.MIN_VALUE until calculateBoundingBox runs, and the getters
     * treat that value as "not computed yet".
     */
    private double Height = Double.MIN_VALUE;
    private double Width = Double.MIN_VALUE;
    private boolean favourite = false; // favourites might be drawn differently
    
    // holds information on whether or not this shape is a rectangle (-1 unknown, 0 not, 1 is) - used internally only
    private int isRectangle = -1;

    /**
     * The navigation point starts at Double.MIN_VALUE on both axes, which isValidNavigationPoint
     * reads as "no navigation point".
     */
    public MapItem() {
        adjacencies = new HashSet<String>();
        shapePointList = new ArrayList<CoordinateSet>();
        this.navigationPoint = new CoordinateSet(Double.MIN_VALUE, Double.MIN_VALUE);
    }

    public MapItem(String naviID, double naviX, double naviY) {
        this.naviId = naviID;
        adjacencies = new HashSet<String>();
        shapePointList = new ArrayList<CoordinateSet>();
        this.navigationPoint = new CoordinateSet();
        navigationPoint.setX(naviX);
        navigationPoint.setY(naviY);
    }

    public MapItem(double naviX, double naviY) {
        adjacencies = new HashSet<String>();
        shapePointList = new ArrayList<CoordinateSet>();
        this.navigationPoint = new CoordinateSet();
        navigationPoint.setX(naviX);
        navigationPoint.setY(naviY);
    }

    /**
     * The list is stored as passed, not copied, so later changes by the caller show up in this
     * shape.
     */
    public MapItem(String mapId, String label, ArrayList<CoordinateSet> pointList) {        
        this.mapId = mapId;
        this.label = label;

        this.shapePointList = pointList;
        this.navigationPoint = new CoordinateSet(Double.MIN_VALUE, Double.MIN_VALUE);
        this.adjacencies = new HashSet<String>();
    }
    
    public String getLabel() {
        return label;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor; 
    }

    /**
     * Ids are lowercased on the way in so that isAdjacent, which lowercases its argument too,
     * matches them without regard to case. A null id throws.
     */
    public void addAdjacancies(Set<String> adjacancies) {
        for (String adj : adjacancies) {
            this.adjacencies.add(adj.toLowerCase());
        }
    }
    
    public boolean addAdjacency(String nodeNaviId) {
        return this.adjacencies.add(nodeNaviId.toLowerCase());
    }
    
    /**
     * The list is created lazily because setPointList may have set it to null.
     */
    public void addShapeCoordinates(Double x, Double y) {
        // we need a list to hold all the point data
        if (shapePointList == null) {
            shapePointList = new ArrayList<CoordinateSet>();
        }
        
        // now we create a coord object to hold the points we found
        CoordinateSet set = new CoordinateSet(x, y);
        
        // and finally we add this new coord object to our list
        shapePointList.add(set);
    }

    /**
     * Minimum and maximum are compared against the current field values, so call
     * resetInternalValues before recomputing after the points change. With an empty list the
     * fields keep their start values, and Height and Width become -Double.MAX_VALUE minus
     * Double.MAX_VALUE.
     */
    private void calculateBoundingBox() {
        for (CoordinateSet set : shapePointList) {
            if (set.getX() > MaxX) {
                MaxX = set.getX();
            }
            
            if (set.getX() < MinX) {
                MinX = set.getX();
            }
            
            if (set.getY() > MaxY) {
                MaxY = set.getY();
            }
            
            if (set.getY() < MinY) {
                MinY = set.getY();
            }
        }
        
        Height = MaxY - MinY;
        Width = MaxX - MinX;
    }

    public Set<String> getAdjacencies() {
        return adjacencies;
    }

    public double getHeight() {
        // The box is computed lazily on first use. A shape that really is Double.MIN_VALUE tall
        // recomputes on every call.
        if (Height == Double.MIN_VALUE) {
            calculateBoundingBox();
        }
        return Height;
    }
    
    public String getMapId() {
        return mapId;
    }

    public double getMaxX() {
        if (MaxX == -Double.MAX_VALUE) {
            calculateBoundingBox();
        }
        return MaxX;
    }

    public double getMaxY() {
        if (MaxY == -Double.MAX_VALUE) {
            calculateBoundingBox();
        }
        return MaxY;
    }

    public double getMinX() {
        if (MinX == Double.MAX_VALUE) {
            calculateBoundingBox();
        }
        return MinX;
    }

    public double getMinY() {
        // This checks MinX, not MinY. It still works because one calculateBoundingBox run sets
        // both.
        if (MinX == Double.MAX_VALUE) {
            calculateBoundingBox();
        }
        return MinY;
    }

    public CoordinateSet getNaviCoordinates() {
        return navigationPoint;
    }

    public String getNaviId() {
        return naviId;
    }
    
    /**
     * A coordinate equal to Double.MIN_VALUE means it was never set, or could not be parsed. That
     * is the parsers' INVALID_COORDINATE value.
     */
    public boolean isValidNavigationPoint() {
        if ((navigationPoint == null)
            || (navigationPoint.getX() == Double.MIN_VALUE) 
            || (navigationPoint.getY() == Double.MIN_VALUE)) {
                return false;
        }
        
        return true;
    }
    
    public double getNaviX() {
        return this.navigationPoint.getX();
    }

    public double getNaviY() {
        return this.navigationPoint.getY();
    }

    public ArrayList<CoordinateSet> getShapePointList() {
        return shapePointList;
    }

    public double getWidth() {
        if (Width == Double.MIN_VALUE) {
            calculateBoundingBox();
        }
        return Width;
    }

    public boolean isAdjacent(String navigationId) {
        return this.adjacencies.contains(navigationId.toLowerCase());
    }

    public boolean isFavourite() {
        return favourite;
    }

    /**
     * The result is cached in isRectangle (-1 unknown, 0 no, 1 yes) until resetInternalValues.
     * Coordinates are truncated to int before comparing. For example, points (0,0) (0,5) (4,5)
     * (4,0) give two points sharing the first x and two sharing the first y, so the shape counts
     * as a rectangle.
     */
    public boolean isRegularRectangle() {
        boolean result = false;
        if (isRectangle != -1) {
            result = (isRectangle == 1);
        } else {
            // A quick check for the simplest kind of rectangle.
            // NOT robust can probably be improved by
            // implemented using the cross product!
            if ((shapePointList != null)
                 && (shapePointList.size() == 4)) {
                            
                // known tendencies in the CSV data makes this
                // check truly simple. If a shape is drawn in a
                // given order, we expect:
                //  o to see 2 pairs of x co-ordinates
                //  o see 2 pairs of y co-ordinates
                int cntX = 0;
                int cntY = 0;
                double firstX = shapePointList.get(0).getX();
                double firstY = shapePointList.get(0).getY();
    
                for (int i = 0; i < shapePointList.size(); i++)
                {
                    // Counts include the first point itself, so a count of 2 means exactly one
                    // other vertex shares its truncated x.
                    if ((int) firstX == (int) shapePointList.get(i).getX()) {
                        ++cntX;
                    }
                    if ((int) firstY == (int) shapePointList.get(i).getY()) {
                        ++cntY;
                    }
                }
    
                if ((cntX == cntY) && (cntX == 2))
                {
                    isRectangle = 1;
                    result = true;
                } else {
                    isRectangle = 0;
                }
            } else {
                isRectangle = 0;
            }
        }
        return result;
    }

    public boolean isShape() {
        // An empty or null list is replaced with a new empty list, so this check has a side
        // effect.
        if ((shapePointList == null) || (shapePointList.size() == 0)) {
            shapePointList = new ArrayList<CoordinateSet>();
            return false;
        }
        
        return true;
    }

    /**
     * Even-odd ray casting. A ray is cast from the point toward negative x, and each polygon edge
     * it crosses flips "inside". Edge i runs from vertex j, the previous vertex, to vertex i, and
     * j starts at the last vertex so the polygon closes.
     */
    public boolean pointInPolygon(double x, double y) {
        boolean inside = false;

        if ((shapePointList == null) || (shapePointList.size() < 3)) {
            return false;
        }
        
        int j = shapePointList.size() - 1;

        // build up some useful arrays
        double polyX[] = new double[shapePointList.size()];
        double polyY[] = new double[shapePointList.size()];

        for (int i = 0; i < shapePointList.size(); i++) {
            polyX[i] = shapePointList.get(i).getX();
            polyY[i] = shapePointList.get(i).getY();
        }

        for (int i = 0; i < shapePointList.size(); i++) {
            // The half-open test (< on one end, >= on the other) makes an edge count only once.
            // This also skips horizontal edges, so the division below never divides by zero.
            if ((((polyY[i]< y) && (polyY[j]>=y))
                    ||  (((polyY[j]< y) && (polyY[i]>=y))))
                    &&  ((polyX[i]<=x) || (polyX[j]<=x))) {
                // This is the x where the edge crosses the horizontal line at y. For example, the
                // edge (0,0)-(2,4) at y=2 crosses at x=1.
                if ((polyX[i]+(y-polyY[i])/(polyY[j]-polyY[i])*(polyX[j]-polyX[i])<x)) {
                    inside = !inside;
                }
            }
            j=i;
        }

        return inside;
    }
    
    
    /**
     * Restores the "not computed" sentinels so the next getter recomputes the box, the
     * rectangle test and the zero-based list.
     */
    public void resetInternalValues() {
        MinX = Double.MAX_VALUE;
        MinY = Double.MAX_VALUE;
        MaxX = -Double.MAX_VALUE;
        MaxY = -Double.MAX_VALUE;
        Height = Double.MIN_VALUE;
        Width = Double.MIN_VALUE;
        isRectangle = -1;
        zeroBasedShapePointList = null;
    }

    public void setAdjacencies(Set<String> adjacencies) {
        this.adjacencies = adjacencies;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setMapId(String id) {
        this.mapId = id;
    }

    /**
     * A new CoordinateSet is made rather than changing the old one, so a point returned earlier by
     * getNaviCoordinates keeps its old values.
     */
    public void setNavigationCoordinates(Double naviX, Double naviY) {
        this.navigationPoint = new CoordinateSet();
        navigationPoint.setX(naviX);
        navigationPoint.setY(naviY);
    }

    public void setNaviId(String naviId) {
        this.naviId = naviId;
    }
    
     public void setPointList(ArrayList<CoordinateSet> pointList) {
         this.shapePointList = pointList;
     }
     
     /**
      * Return a nicely formatted String containing all the vital information for this
      * MapItem object. A nice String for humans.
      * 
      * @return   A nice String for humans
      */
     public String toHumanString() {
         StringBuffer sb = new StringBuffer();
         
         sb.append("Shape Details - \n");
         sb.append("  Label   :" + this.getLabel() + "\n");
         sb.append("  MapID   :" + this.getMapId() + "\n");
         sb.append("  NaviID  :" + this.getNaviId() + "\n");
         
         sb.append("  Vertexes:\n");
         for (CoordinateSet coords : this.getShapePointList()) {
             sb.append("   X: " + coords.getX() + "\n");
             sb.append("   Y: " + coords.getY() + "\n");
         }
         
         sb.append("  NavigationPoint:\n");
         sb.append("   X: " + this.navigationPoint.getX() + "\n");
         sb.append("   Y: " + this.navigationPoint.getY() + "\n");
         
         sb.append("  Adjacancies:\n");
         sb.append("   ");
         for (String adj : this.adjacencies) {
             sb.append(adj + " ");
         }
         sb.append("\n.");
         
        return sb.toString();
    }

    /**
     * The cache is reused whenever it is non-empty. For example, with points (10,20) and (15,30)
     * the minimum is (10,20), so the list becomes (0,0) and (5,10).
     */
    public ArrayList<CoordinateSet> getZeroBasedPointList() {
        
        if (shapePointList == null) {
            return null;
        } else {
            
            if (zeroBasedShapePointList != null && zeroBasedShapePointList.size() > 0) {
                return zeroBasedShapePointList;
            } else {
                zeroBasedShapePointList = new ArrayList<CoordinateSet>();
                
                for (int i = 0; i < shapePointList.size(); i++) {
                    zeroBasedShapePointList.add(new CoordinateSet(
                            shapePointList.get(i).getX() - getMinX(),
                            shapePointList.get(i).getY() - getMinY()
                    ));
                }
                
                return zeroBasedShapePointList;
            }
        }
    }

    /**
     * The mapId is used when there is no label. A null label throws.
     */
    public String getDisplayedString() {
        if (this.label.length() > 0) {
            return this.label;
        } else {
            return this.mapId;
        }
    }
}
