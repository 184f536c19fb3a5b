/*
 * Runs started services and the main looper by hand, so tests see Android's delivery order without
 * a real device. deliver() takes each queued start intent, gets a live instance through service()
 * and hands it the next start id from one counter shared by all service classes. service() keeps
 * one controller per class and replaces it once the service has stopped itself for its latest
 * start. runUntil() polls deliver() against a condition. The constructor must run before listen(),
 * so the receiver lands on a fresh broadcast manager.
 */
package com.zenvitia.newoff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as Android does it: each app starts with no local broadcast receivers, each
 * started intent runs on the service it names (one instance a service until it stops itself after
 * its last start), and the main looper is idled so that local broadcasts and posted work arrive.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live controllers by service class; an entry is replaced, never removed.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start id most recently passed to each class, which service() compares with the id given to
     * stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    Host() {
        // Clearing the static singleton drops receivers registered by an earlier test, so listen()
        // only records broadcasts sent after this Host exists.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller != null) {
            ShadowService shadow = shadowOf(controller.get());
            int stopId = shadow.getStopSelfId();
            // A stop id of zero or less means stopSelf() with no id. Otherwise the stop counts
            // only for the latest start: with starts 3 and 4 pending, stopSelf(3) keeps the
            // instance.
            if (shadow.isStoppedBySelf() && (stopId <= 0 || stopId == lastStartIds.get(cls))) {
                controller.destroy();
                controller = null;
            }
        }
        if (controller == null) {
            // Only onCreate runs here; onStartCommand comes from deliver().
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    void deliver() throws ClassNotFoundException {
        Intent intent;
        // Idling first lets work posted earlier run, including startService calls made from
        // handlers, so their intents join this drain.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The explicit component names the class; asSubclass throws if that class is not a
            // Service.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls);
            // Recorded before starting, so a later service() call judges stopSelf against this id.
            // Ids run 1, 2, 3 across all classes.
            lastStartIds.put(cls, ++startId);
            running.get(cls).withIntent(intent).startCommand(0, startId);
            // Idling after each start flushes broadcasts this command sent and queues any services
            // it started for the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers and idles until the condition holds; false after ten seconds. */
    boolean runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Sleeping between polls gives other threads time to post results.
            Thread.sleep(10);
        }
    }

    /** Records the local broadcasts of these actions. */
    List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter with no categories would reject broadcasts that carry CATEGORY_DEFAULT; adding
        // it lets those match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy-on-write, so the test can stream and remove entries while the receiver appends.
        List<Intent> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
