package com.allerio.android.mapping.d2.parsers;

import java.util.concurrent.TimeUnit;

/**
 * Parser helper class to avoid duplicating all functions in all the functions.
 */
class Helper {

    //
    // tryString(String suspectString, String defaultString)
    //
    //    Params:
    //        o suspectString   String that is to be evaluated
    //        o defaultString   String to be used in case suspectString is null or blank
    //
    //    Return:
    //        o String            Either the suspected String after evaluation or the default String
    protected static String tryString(String suspectString, String defaultString) {
        // Whitespace-only input counts as blank, but a value that is not blank is returned
        // untrimmed.
        if ((suspectString == null) || (suspectString.trim().length() <= 0)) {
            return defaultString;
        }

        return suspectString;
    }
    
    protected static String getHumanTime(long timeInMillis) {
        return (String.format("%d sec (%d millis)", 
        TimeUnit.MILLISECONDS.toSeconds(timeInMillis), 
        timeInMillis));
    }
    
    /**
     * With no dot, lastIndexOf returns -1, so the whole name is returned.
     */
    protected static String getFileExtension(String fileName) {
        int mid= fileName.lastIndexOf(".");
        return fileName.substring(mid+1,fileName.length());
    }

    /**
     * Any parse failure, including null input, returns errorValue. A null errorValue would throw
     * when unboxed.
     */
    protected static double tryDouble(String value, Double errorValue) {
        Double dbl = errorValue;
        
        try {
            dbl = Double.parseDouble(value);
        } catch (Exception e) {
            
        }
        
        return dbl; 
    }

    protected static int tryInt(String value, int errorValue) {
        int i = errorValue;
        
        try {
            i = Integer.parseInt(value);
        } catch (Exception e) {
            
        }
        
        return i; 
    }
}
