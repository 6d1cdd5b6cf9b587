/*
 * Exposes one SLF4J logger through static methods and reports its effective level as a number.
 */
package com.alibaba.jboot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JbootLogger {
    private static final Logger log = LoggerFactory.getLogger(JbootLogger.class);
    
    /**
     * Checks from the most to the least verbose level and returns the first one enabled: trace 0,
     * debug 1, info 2, warn 3, error 4, and 5 when all are off. With INFO configured, trace and
     * debug are off, so the result is 2.
     */
    public static int getLogLevel(){
        if(log.isTraceEnabled()){
            return 0;
        }

        if(log.isDebugEnabled()){
            return 1;
        }

        if(log.isInfoEnabled()){
            return 2;
        }

        if(log.isWarnEnabled()){
            return 3;
        }

        if(log.isErrorEnabled()){
            return 4;
        }

        return 5;
    }

    public static void logInfo(String msg) {
        log.info(msg);
    }

    public static void logDebug(String msg) {
        log.debug(msg);
    }

    public static void logError(String msg) {
        log.error(msg);
    }

    public static void logTrace(String msg) {
        log.trace(msg);
    }

    public static void logWarn(String msg) {
        log.warn(msg);
    }
}
