package com.allerio.android.mapping.d2.parsers;

import android.database.Cursor;
import android.util.Log;

import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.mapping.d2.containers.CoordinateSet;
import com.allerio.android.mapping.d2.containers.MapItem;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that contains all the logic to parse the supplied shape definitions. This class expects
 * an "egn" file. It will store all the retrieved data in a HashMap in the form HashMap<MapId, MapItem>.
 */
class EgShapesParser {

    /**
     * Field 0 is the map id. After it, odd indexes are x and even indexes are y.
     */
    private static final int SHAPE_MAP_ID = 0;
    
    private static final double INVALID_COORDINATE = Double.MIN_VALUE;
    
    /**
     * Result object. Holds all the nodes retrieved from the shapes file.
     */
    private HashMap<String, MapItem> myNodes;
    
    
    /**
     * Default constructor
     */
    public EgShapesParser() {
        
    }

    /**
     * With a null map a new one is made. Entries with a repeated map id overwrite earlier ones.
     */
    protected HashMap<String, MapItem> ParseFile(InputStream shapesFile, HashMap<String, MapItem> abstractNodeSet) {
        Log.i("AlleRio", "^ MAP2D-ShapesParser: Reading EgShapes file...");

        if (abstractNodeSet != null) {
            myNodes = abstractNodeSet;
        } else {
            myNodes = new HashMap<String, MapItem>();
        }
        
        // Parse egn shape file
        parseEgnFile(shapesFile);
        
        if (myNodes != null) {
            return myNodes;
        } else {
            return abstractNodeSet;
        }
    }
    
    protected HashMap<String, MapItem> parseDb(AlleRioDatabase db, HashMap<String, MapItem> abstractNodeSet) {
        Log.i("AlleRio", "^ MAP2D-ShapesParser: Parsing EG database for locations...");
        
        // Unlike ParseFile, this does not replace a null map, so a null map would throw on put.
        myNodes = abstractNodeSet;
        
        // Parse shapes from the database
        parseEgDatabase(db);
        
        if (myNodes != null) {
            return myNodes;
        } else {
            return abstractNodeSet;
        }
    }

    /**
     * Method to parse the provided shapes file
     * 
     * @param shapesFile    Shapes file to be parsed
     */
    private void parseEgnFile(InputStream shapesFile) {
        try {
            // Create a DataInputStream to read in the input file 
            DataInputStream in = new DataInputStream(shapesFile);
            
            // buffered reader to move through the file
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;

            // read file line by line
            while ((strLine = br.readLine()) != null)   {

                // split this whole line into fields
                String[] lineArray = strLine.split("::");
                
                // x carries across iterations into the following y. A trailing lone x is dropped.
                double x = INVALID_COORDINATE;
                String mapId = "";
                ArrayList<CoordinateSet> pointList = new ArrayList<CoordinateSet>();
                
                for (int i = 0; i < lineArray.length; i++) {
                
                    // this field is the value at the current index
                    String field = lineArray[i].trim();
                    
                    if (i == SHAPE_MAP_ID) {
                        
                        // this is the map ID of the shape
                        mapId = field;
                        
                    } else {
                        
                        if (i % 2 == 1) {
                            
                            // this is an X value in a pair of co-ordinates
                            x = Helper.tryDouble(field, INVALID_COORDINATE);
                                                    
                        } else {
                            
                            // this is a Y value in a pair of co-ordinates
                            double y = Helper.tryDouble(field, INVALID_COORDINATE);
                            // Unparseable values become INVALID_COORDINATE rather than skipping
                            // the point.
                            pointList.add(new CoordinateSet(x, y));
                            
                        }
                    }
                }
                	
                
                if (mapId != null && mapId.length() > 0) {
                    // The map id also serves as the label.
                    MapItem node = new MapItem(mapId, mapId, pointList);
                    
                    myNodes.put(mapId, node);
                }
            }
            
            in.close();
        } catch (Exception e) {
            Log.e("AlleRio", "^ MAP2D-ShapesParser: ERROR: " + e.getMessage());
            
            myNodes = null;
            
            try {
                shapesFile.close();
            } catch (IOException ioe) {
                // nothing more can be done with it
            }
            
            return;
        }
        
        Log.d("AlleRio", "^ MAP2D-ShapesParser: Done - " + myNodes.size());
    }

    /**
     * Method to create nodes from the AlleRio database
     * 
     * @param db            Database holding the map locations
     */
    private void parseEgDatabase(AlleRioDatabase db) {
        Cursor locs;
        
        // lets get all the data we have on map locations available in the database
        locs = db.getMapLocations();

        //
        // for each node in the database, we need to process the point lists we were given
        //
        for (boolean hasData = locs.moveToFirst(); hasData; hasData = locs.moveToNext()) {

            ArrayList<CoordinateSet> pointList = new ArrayList<CoordinateSet>();
            
            //
            // lets retrieve all the relevant data from the cursor
            //
            
            // favourite flag for this node
            int isFav = locs.getInt(locs.getColumnIndex("isFavourite"));

            // colour for this node
            String fillColor = Helper.tryString(locs.getString(locs.getColumnIndex("mapPosition_colour")), "").trim();
            
            // human readable label for this node
            String label = Helper.tryString(locs.getString(locs.getColumnIndex("mapPosition_label")), "").trim();
            
            // the points that make up this shape
            String points = Helper.tryString(locs.getString(locs.getColumnIndex("mapPosition_vectors")), "").trim();

            // retrieve the ID of this shape
            String shapeId = Helper.tryString(locs.getString(locs.getColumnIndex("name")), "").trim();

            // try to split the points string into pairs of coordinates
            String[] pointArr = points.split(",");
            
            // only an even number of values can be read as x/y pairs
            
            double x = INVALID_COORDINATE;
            
            // An odd count of values, or an empty string, gives a shape with no points. It is
            // still stored if it has an id.
            if (pointArr.length > 0 && (pointArr.length % 2 == 0)) {
                
                for (int i =0; i < pointArr.length; i++) {
                    
                    // current single coordinate
                    String point = pointArr[i].trim();
                    
                    if (i % 2 == 0) {
                        
                        // this is an X value in a pair of co-ordinates
                        x = Helper.tryDouble(point, INVALID_COORDINATE);
                                                
                    } else {
                        
                        // this is a Y value in a pair of co-ordinates
                        double y = Helper.tryDouble(point, INVALID_COORDINATE);
                        pointList.add(new CoordinateSet(x, y));
                        
                    }
                }
            }

            
            // finally try to create a new node for this shape and store it so it can be displayed
            if (shapeId != null && shapeId.length() > 0) {
                MapItem node = new MapItem(shapeId, label, pointList);
                
                // A blank colour has already become "" and gets replaced here with INVALID_COLOR.
                node.setFillColor(Helper.tryString(fillColor, MapItem.INVALID_COLOR));
                node.setFavourite(isFav == 1);
                
                myNodes.put(shapeId, node);
            }            
        }
        
        locs.close();
        
        Log.d("AlleRio", "^ MAP2D-ShapesParser: Done - " + myNodes.size());
    }
}
