package com.allerio.android.mapping.d2.parsers;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.mapping.d2.containers.MapItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Parses mapping data from the AlleRio database and/or from provided EG files. This class is constructed
 * in such a way that it is capable of fully working on its own without external files by constructing node
 * descriptions simply from the point lists that describe the shapes OR by being fed two files describing 
 * the shapes and the navigation systems respectively.
 * <p>
 * Once "parse" returns, it will provide a fully initialized HashMap of nodes and their associated information.
 */
public class Map2dFileParser {
    
    // ==================================================================================
    //
    // CONSTANTS
    //
    // ==================================================================================
    
    private static final boolean DEBUG = true;
    
    
    // ==================================================================================
    //
    // DEFINES
    //
    // ==================================================================================

    private static final String MAP2D_DIR = "map2D/";
    
    // ==================================================================================
    //
    // LOCAL VARIABLES AND OBJECTS
    //
    // ==================================================================================
    
    // Context used by this class
    private Context context;
    
    // ==================================================================================
    //
    // PUBLIC METHODS
    //
    // ==================================================================================
    
    /**
     * Constructor where we initialize our private members with the passed in arguments
     * 
     * @param ctx
     */
    public Map2dFileParser(Context ctx) {  
        this.context = ctx;
    }
    
    /**
     * Returns an initialized HashMap of mapping nodes (and their information) that were loaded. The parser
     * looks for shapes in the app's data directory first, then in the database and finally in the assets
     * directory
     * 
     * @param db
     * @param namespace
     * @return
     */
    public HashMap<String, MapItem> parse(AlleRioDatabase db, String namespace)  {
        // Returns null when no source has shapes.
        HashMap<String, MapItem> result = new HashMap<String, MapItem>();

        // start creating node descriptions
        result = getShapes(db, namespace);
        
        // make sure we actually got some results
        if (result != null && result.size() != 0) {
            
            // now we just have to decide if we'll load additional navigation information
            result = addNavi(result, db, namespace);

        } else {
            Log.e("AlleRio", "^ MAP2D: Could not load any shapes. Aborting...");
        }

        return result;
    }
    
    
    // ==================================================================================
    //
    // HIDDEN METHODS
    //
    // ==================================================================================

    /**
     * Method to fill the internal map of nodes with shape information
     * 
     * @param db
     * @param namespace
     * @return
     */
    private HashMap<String, MapItem> getShapes(AlleRioDatabase db, String namespace) {
        HashMap<String, MapItem> nodes = new HashMap<String, MapItem>();
        InputStream shapesStream;
        EgShapesParser shapesParser = new EgShapesParser();
        
        // if the asset directory exists, we can try to load map data from a file inside it
        AssetManager assetManager = context.getAssets();
        
        // we look for shapes in this order:
        // 1. a shapes file in the data dir
        // 2. data from the the database
        // 3. a shapes file in the assets dir
        
        //
        // file - look in ${data-dir}/map2D/${namespace}.shapes 
        //
        String shapesFileName = namespace + ".shapes";
        String assetsShapesFile = MAP2D_DIR + shapesFileName;
        String dataShapesFile = context.getApplicationInfo().dataDir + "/" + MAP2D_DIR + shapesFileName ;
        long startTime; 

        Log.i("AlleRio", "^ MAP2D: getShapes() Try 1 - Data file (" + dataShapesFile + ").");
        
        // store the starting time so we can measure the import process
        startTime = System.currentTimeMillis();
        
        // making sure we can find this file we're looking for
        File f = new File(dataShapesFile);
        // An open failure is only printed, and the code falls through to the database.
        if (f.exists()) {
            
            // yup, file found...
            try {
                shapesStream = new FileInputStream(f);
                
                // call the special shapes parser to open this file and retrieve the nodes
                nodes = shapesParser.ParseFile(shapesStream, nodes);
                
            } catch (FileNotFoundException e) {
                // just in case...
                e.printStackTrace();
            } 
        }
        
        // if we got some results, we can simply return them
        if ((nodes != null) && (nodes.size() > 0)) {
            
            Log.i("AlleRio", "^ MAP2D: getShapes() Try 1 - Got them!.");
            printRunTime(startTime);
            
            return nodes;
        }
        
        //
        // database - try retrieving the nodes from the EG database
        //

        Log.i("AlleRio", "^ MAP2D: getShapes() Try 2 - DB.");
        
        // store the starting time so we can measure the import process
        startTime = System.currentTimeMillis();
        
        // nodes may already be a map the file parse returned empty. A failed file parse has
        // returned that same empty map, and it is reused here.
        nodes = shapesParser.parseDb(db, nodes);
        
        // if we got some results, we can simply return them
        if ((nodes != null) && (nodes.size() > 0)) {
            
            Log.i("AlleRio", "^ MAP2D: getShapes() Try 2 - Got them!.");
            printRunTime(startTime);

            return nodes;
        }
        
        //
        // asset - look in ${assets-dir}/map2D/${namespace}.shapes 
        //
        
        Log.i("AlleRio", "^ MAP2D: getShapes() Try 3 - Asset file (" + assetsShapesFile + ").");

        // store the starting time so we can measure the import process
        startTime = System.currentTimeMillis();
        
        try {
            // The data-dir file takes precedence, and assets are the last fallback.
            shapesStream = assetManager.open(assetsShapesFile);
            
            nodes = shapesParser.ParseFile(shapesStream, nodes);

        } catch (IOException e) {
            Log.w("AlleRio", "^ MAP2D: getShapes() Try 3 - Could not open shapes file in assets");
        }
        
        // if we got some results, we can simply return them
        if ((nodes != null) && (nodes.size() > 0)) {
            
            Log.i("AlleRio", "^ MAP2D: getShapes() Try 3 - Got them!.");
            printRunTime(startTime);
            
            return nodes;
        }
        
        Log.w("AlleRio", "^ MAP2D: getShapes() Could not get any shapes.");
        return null;
    }
    

    /**
     * Method to fill the internal map of nodes with additional navigation information
     * 
     * @param nodes
     * @param db
     * @param namespace
     */
    private HashMap<String, MapItem> addNavi(HashMap<String, MapItem> nodes, AlleRioDatabase db, String namespace) {
        InputStream naviStream;
        AssetManager assetManager = context.getAssets();
        EgNaviParser naviParser = new EgNaviParser();
        
        // we'll call this a try multi-try method
        //
        // try 1 - file
        //       2 - assets
        String naviFileName = namespace + ".navi";
        String assetsNaviFile = MAP2D_DIR + naviFileName;
        String dataNaviFile = context.getApplicationInfo().dataDir + "/" + MAP2D_DIR + naviFileName ;
        
        // variable that is used in all the conditionals to measure run time
        long startTime;
        
        Log.i("AlleRio", "^ MAP2D: addNavi() Try 1 - Data file (" + dataNaviFile + ").");

        // store the starting time so we can measure the import process
        startTime = System.currentTimeMillis();

        // making sure we can find this file we're looking for
        File f = new File(dataNaviFile);
        // If a data file exists it is used even when parsing it fails. The asset file is then not
        // tried.
        if (f.exists()) {
            
            // yup, file found...
            try {
                naviStream = new FileInputStream(f);
                
                // call the navi parser to open this file and add the navigation data to the nodes
                nodes = naviParser.Parse(naviStream, nodes);
                
                Log.i("AlleRio", "^ MAP2D: addNavi() Try 1 - Got them!.");
                printRunTime(startTime);
                
                return nodes;
                
            } catch (FileNotFoundException e) {
                // just in case...
                e.printStackTrace();
            } 
        }
        
        // if that didn't work, we'll simple try the asset file
        
        Log.i("AlleRio", "^ MAP2D: addNavi() Try 2 - Asset file (" + assetsNaviFile + ").");

        // store the starting time so we can measure the import process
        startTime = System.currentTimeMillis();
        
        try {
            naviStream = assetManager.open(assetsNaviFile);
            
            nodes = naviParser.Parse(naviStream, nodes);
            
            Log.i("AlleRio", "^ MAP2D: addNavi() Try 2 - Got them!.");
            printRunTime(startTime);
            
            return nodes;

        } catch (IOException e) {
            Log.w("AlleRio", "^ MAP2D: addNavi() Try 2 - Could not open shapes file in assets");
        }
        
        
        // if everything else failed - we obviously cannot get any navi data
        Log.w("AlleRio", "^ MAP2D: addNavi() Could not get any navi data...");
        // The shapes are returned without navigation data.
        return nodes;
    }    
    
    /**
     * Small method to print the time statistic in a standardized format to the log output
     * 
     * @param startTime
     */
    private void printRunTime(long startTime) {
        // For example, 2500 ms logs as "2 sec (2500 millis)".
        Log.d("AlleRio", "^ MAP2D: Time elapsed:" + Helper.getHumanTime((System.currentTimeMillis() - startTime)));
    }
}
