package com.bramemex.lagureligiuje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: starts the services that the code asks for and delivers
 * the main thread's work, and records the broadcasts.
 */
class Host {
    /**
     * The receiver is never unregistered. The list is synchronized because await iterates it under
     * its lock.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> intents = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for(String action : actions)
            filter.addAction(action);
        // The filter accepts each given action with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    static void await(BooleanSupplier condition) {
        // Allows ten seconds in total before the wait fails.
        long end = System.currentTimeMillis() + 10000;
        while(true) {
            // Idling the main looper on every pass delivers posted work and local broadcasts
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
                return;
            // Fails the test once the deadline has passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the count-th broadcast of the action and returns it.
     */
    static Intent await(final List<Intent> intents, final String action, final int count) {
        final List<Intent> found = new ArrayList<>();
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Rebuilt from scratch on each pass so matches are never counted twice.
                found.clear();
                synchronized (intents) {
                    for(Intent intent : intents)
                        if(action.equals(intent.getAction()))
                            found.add(intent);
                }
                return found.size() >= count;
            }
        });
        // The count is 1-based: a count of 2 returns the second matching broadcast in arrival
        // order.
        return found.get(count - 1);
    }

    static <T extends Service> T runNextStarted(Class<T> serviceClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A request for a different class, or a queue out of the expected order, fails the test
        // here.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers the intent once with start id 1.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /**
     * Makes an empty file at the path the map gives the key, and records the key as cached there.
     */
    static File cachedFile(AudioCacheMap cache, String key) throws Exception {
        File file = new File(cache.generatePath(key));
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.setPath(key, file.getPath());
        cache.setCached(key, true);
        return file;
    }

    /**
     * Only services from startService are kept here. Downloaders from runNextStarted are not
     * destroyed by destroyServices.
     */
    private static final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    static AudioCacheService startService(String action) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, new Intent(action));
        services.add(controller);
        return controller.create().startCommand(0, 1).get();
    }

    /**
     * The broadcast manager outlives a test, so each test's services are destroyed after it.
     */
    static void destroyServices() {
        for(ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        // Cleared so the next test does not destroy these controllers a second time.
        services.clear();
    }
}
