/*
 * Loads the native library once, when the class loads, and keeps one lazily built native instance
 * that all callers share. instance() fails fast if loading failed, then creates and initializes
 * the singleton under a lock before publishing it. initOnceNativeClass calls instance() first,
 * then runs a given class's static init method until it succeeds once.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class JbootNative extends NativeClass {
    /**
     * Fixed in the static block: true when NativeCodeLoader reported no error.
     */
    private static boolean loadSucceeded;
    private static Object initLock = new Object();
    /**
     * Volatile, so a thread that skips the lock still sees a fully initialized object; it is
     * assigned only after init succeeds.
     */
    private static volatile JbootNative _instance = null;
    static Set<Class> classInitSet;

    static {
        NativeCodeLoader.load();
        loadSucceeded = NativeCodeLoader.getError() == null;
        classInitSet = new CopyOnWriteArraySet<Class>();
    }

    public static void checkLoaded() {
        if (!loadSucceeded) {
            throw new RuntimeException("JbootNative loading failed: " + NativeCodeLoader.getError());
        }
    }

    public static JbootNative instance() {
        checkLoaded();
        initialize();
        return _instance;
    }

    private static void initialize() {
        if (_instance == null) {
            synchronized (initLock) {
                if (_instance == null) {
                    // Built in a local variable first, so a failing init leaves _instance null and
                    // a later call tries again.
                    JbootNative tmpNative = new JbootNative();
                    tmpNative.init();
                    _instance = tmpNative;
                }
            }
        }
    }

    private JbootNative() {
    }

    synchronized private void init() {
        if (!loadSucceeded) {
            throw new RuntimeException("unable to init because NativeCodeLoader is not loaded, error:"
                    + NativeCodeLoader.getError());
        }
        try {
            initNative();
            String err = checkLibjbootState();
            // A non-null string from the native state check means initialization failed, and its
            // text goes into the exception.
            if (err != null) {
                throw new RuntimeException(
                        "detect LibjbootMainImpl initialization failure. " + err +
                                " please check safe log /tmp/b2safelog_*.log");
            }
        } catch (Throwable e) {
            // Any failure, including the exception thrown just above, is passed to dumpAnalysisLog
            // and then rethrown unchanged.
            NativeCodeLoader.dumpAnalysisLog(null, e);
            throw e;
        }
    }

    @SuppressWarnings("rawtypes")
    public static void initOnceNativeClass(Class javaClass) {
        instance();
        // The copy-on-write set lets this check run without the lock; the second check inside the
        // lock stops two threads from both running init.
        if (!classInitSet.contains(javaClass)) {
            synchronized (JbootNative.class) {
                if (!classInitSet.contains(javaClass)) {
                    try {
                        Method initMethod = javaClass.getDeclaredMethod("init");
                        initMethod.setAccessible(true);
                        // The null target means init must be a static, no-argument method declared
                        // on that class itself.
                        initMethod.invoke(null);
                        classInitSet.add(javaClass);
                    } catch (Throwable e) {
                        // a failed static init is thrown and the class stays unmarked, so the next call tries again
                        throw new RuntimeException("init of " + javaClass.getName() + " failed", e);
                    }
                }
            }
        }
    }

    synchronized public native void setConfDir(String confDir);

    synchronized public native void setOption(String key, String value);

    synchronized public native void loadConfig(String confPath);

    public native String checkLibjbootState();

    @Override
    synchronized public native void destroy();

    synchronized private native void initNative();

    synchronized public native void initNativeClass(String className);

    public native String getLogName();
}
