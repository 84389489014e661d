package com.fendaria.johnnysapp.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.fendaria.johnnysapp.store.online.Reader;
import com.fendaria.johnnysapp.store.online.Writer;
import com.fendaria.johnnysapp.store.utils.Pref;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StoreServer;

/**
 * Base of the tests that run the app against the server in stubs/: a fresh server per test on an
 * ephemeral port, with the store.server setting pointing the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected StoreServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StoreServer.start(0);
        System.setProperty("store.server", server.url());
        app = RuntimeEnvironment.getApplication();
        Reader.IS_READING = false;
        Writer.IS_WRITING = false;
        // FileProvider keeps the roots it found (an earlier test's temp dirs) in a static map.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        System.clearProperty("store.server");
        server.stop();
    }

    /** Leaves the seed shop signed in, as Login does. */
    protected void signIn() {
        Pref.setMobile(app, StoreServer.SEED_PHONE);
        Pref.setPassword(app, StoreServer.SEED_PASSWORD);
        Pref.setFullName(app, "Corner Stores");
        Pref.init(app).setBoolean(Pref.IS_LOGGED_IN, true);
    }

    /** Runs the main looper, as a device would, until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
