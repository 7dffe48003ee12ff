package com.brinotro.xdddev.yuan;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests and runs that talk to the stand-in backend: one backend per class, XddApp.SYSTEM_HOST pointed at it. */
public abstract class WithBackend {

    protected static xddstub.Backend backend;

    @BeforeClass
    public static void startBackend() {
        backend = xddstub.Backend.start();
        System.setProperty("xdd.host", backend.url());
        System.setProperty("xdd.smallapp", backend.url() + "smallApp");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** NewsUrl joins its addresses to the hosts once per class load, and the Robolectric sandbox outlives a
     *  test class: call this (in a @Before) to point them at this class's backend. */
    protected static void pointNewsUrlAtBackend() throws Exception {
        for (java.lang.reflect.Field f : com.brinotro.xdddev.yuan.newadd.NewsUrl.class.getFields()) {
            f.set(null, ((String) f.get(null)).replaceFirst("^http://127\\.0\\.0\\.1:\\d+/", backend.url()));
        }
    }
}
