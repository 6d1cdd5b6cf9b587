/*
 * Prints its arguments, requires the native library to have loaded, builds the native singleton
 * and prints its log file name.
 */
package com.alibaba.jboot;

import java.util.Arrays;

public class JbootMainTest {
    public static void main(String args[]) {
        System.out.println("Hello, this is from Jboot main test: " + Arrays.toString(args));
        JbootNative.checkLoaded();
        String logName = JbootNative.instance().getLogName();
        System.out.println("Log file is: " + logName);
    }
}
