/*
 * Checks whether a string parses as a float or an int, and treats a NumberFormatException from the
 * parse as false.
 */
package com.dorledor.global.utils;

public class NumberUtils {

    public static boolean isFloat(String str){
        try{
            Float.parseFloat(str);
            return true;
        } catch (NumberFormatException e) { }
        return false;
    }

    /**
     * Rejects "5.0" and values outside int range.
     */
    public static boolean isInteger(String str){
        try{
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) { }
        return false;
    }

}
