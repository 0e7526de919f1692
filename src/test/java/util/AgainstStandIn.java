/*
 * Starts GameServer on port 9448 once per test class and stops it afterwards. idleUntil drains the
 * main looper repeatedly until a condition holds, and fails after 15 seconds.
 */
package util;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests run against the stand-in game server; the main looper runs as the app's UI thread would. */
public abstract class AgainstStandIn {
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start(9448);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Each round idles the main looper before testing the condition, so work posted from worker
     * threads has run. The 20 ms sleep lets those threads progress. The condition is always
     * checked once more before the timeout fails the test.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
