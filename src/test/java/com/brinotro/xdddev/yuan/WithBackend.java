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
}
