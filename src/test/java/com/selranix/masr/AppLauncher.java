/*
 * setup() runs onCreate, which starts the server on port 8080; joining the current thread never
 * returns, so the process and server stay up until killed.
 */
package com.selranix.masr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone does (MainActivity under Robolectric) and keeps it serving on port 8080
 * until it is stopped. Left out of the test run; started by: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void serve() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.currentThread().join();
    }
}
