package com.allerio.android.mapping.d2.parsers;

import android.util.Log;

import com.allerio.android.mapping.d2.containers.MapItem;
import com.allerio.android.navigation.Navigation_AStar;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Class that contains all the logic to parse the supplied navigation data. This class expects
 * an "egn" file. It will store all the retrieved data in a HashMap in the form HashMap<MapId, MapItem>.
 */
class EgNaviParser {

    // Types of line that we may come across in the file
    private static final int LINE_TYPE = 0;
    /**
     * These are field positions within a "::"-separated line. Position 5 onward holds adjacent
     * node ids.
     */
    private static final int NODE_ID = 1;
    private static final int NODE_NAME = 2;
    private static final int NODE_X = 3;
    private static final int NODE_Y = 4;
    
    // used to flag the return value indicating an undetermined coordinate
    private static final double INVALID_COORDINATE = Double.MIN_VALUE;

    // holds all the node information we construct from this file
    private HashMap<String, MapItem> myNodes;
    
    /**
     * Default constructor
     */
    public EgNaviParser() {
        
    }
    
    /**
     * The map passed in is changed in place. If parsing fails the input map is returned, but it
     * may already hold partial updates.
     */
    protected HashMap<String, MapItem> Parse(InputStream naviFile, HashMap<String, MapItem> nodes) {
        Log.i("AlleRio", "^ MAP2D-naviParser: Reading EgNavi file...");
       
        myNodes = nodes;
        
        // parse the navigation file
        parseEgnFile(naviFile);
        
        if (myNodes != null) {
            return myNodes;
        } else {
            return nodes;
        }
    }

    /**
     * Method to parse the provided navigation file
     * 
     * @param naviFile      Navigation file to be parsed
     */
    private void parseEgnFile(InputStream naviFile) {
        // The stream is closed on success, and in the catch on an exception.
        try {

            // Create a DataInputStream to read in the input file 
            DataInputStream in = new DataInputStream(naviFile);
            
            // buffered reader to move through the file
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;

            // read file line by line
            while ((strLine = br.readLine()) != null)   {
                
                // lines starting with an N describe a node
                if (strLine.startsWith("N")) {

                }

                // split this whole line into fields
                String[] lineArray = strLine.split("::");

                // Lines with fewer than five fields are skipped without notice.
                if (lineArray.length >= 5) {

                    // some variables while we find all the data we need in this node
                    double x = INVALID_COORDINATE;
                    double y = INVALID_COORDINATE;
                    String naviId = "";
                    String name = "";
                    Set<String> adjecencies = new HashSet<String>();

                    for (int i = 0; i < lineArray.length; i++) {
                    
                        // this field is the value at the current index
                        String field = Helper.tryString(lineArray[i].trim(), "");
                        
                        switch (i) {

                        case LINE_TYPE:
                            break;
                            
                        case NODE_ID:
                            naviId = field;
                            break;
                            
                        case NODE_NAME:
                            name = field;
                            break;
                            
                        case NODE_X:
                            x = Helper.tryDouble(field, INVALID_COORDINATE);
                            
                            break;
                            
                        case NODE_Y:
                            y = Helper.tryDouble(field, INVALID_COORDINATE);
                            
                            break;
                            
                        default:
                            // all else and we expect to find adjecenct nodes
                            adjecencies.add(field);
                        }
                    }
                    
                    // A node is kept only if it has an id and both coordinates parsed.
                    if (naviId != null && naviId.length() > 0 && x != INVALID_COORDINATE && y != INVALID_COORDINATE) {
                     
                        // if we didn't make it into the 2D import before the navi import was called we'll have to catch the
                        // two most likely options for our initial name from the navi - the name with the booth prefix removed
                        // or the name as is
                        String testName = name;
                        // Shape ids may lack the booth prefix, so the prefix is stripped before
                        // matching against existing shapes.
                        if (testName.startsWith(Navigation_AStar.BOOTH_NAME_PREFIX)) {
                            testName = testName.substring(Navigation_AStar.BOOTH_NAME_PREFIX.length());
                        }
                        
                        // If myNodes is null, which happens when Parse got null, this throws, and
                        // the catch then nulls myNodes.
                        if (myNodes.containsKey(testName)) {
                            
                            // we already have a MapItem for this shape - we can simply update it
                            MapItem node = myNodes.get(testName);
                            node.setNavigationCoordinates(x, y);
                            node.setNaviId(naviId);
                            // This replaces the whole set with raw parsed ids. Unlike
                            // addAdjacency, they are not lowercased here.
                            node.setAdjacencies(adjecencies);
                            
                        } else {
                            
                            // no MapItem for this shape yet, better create one
                            MapItem node = new MapItem(naviId, x, y);
                            node.setAdjacencies(adjecencies);
                            // An unmatched node is keyed by naviId, not by name.
                            myNodes.put(naviId, node);

                        }
                    }
                }
            }
            
            in.close();
            
        } catch (Exception e) {
            Log.e("AlleRio", "^ MAP2D-naviParser: ERROR: " + e.getMessage());

            // reset the node list back to what it was before
            myNodes = null;
            
            try {
                naviFile.close();
            } catch (IOException ioe) {
                // nothing more can be done with it
            }
            
            return;
        }

        Log.d("AlleRio", "^ MAP2D-naviParser: Done! - " + myNodes.size());
    }
}
