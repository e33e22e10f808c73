/*
 * Test helper shared by the screen, service and downloader tests. Its static running map and
 * delivered list outlive any one receiver, and the constructor clears both, so each test must
 * build a Broadcasts before it starts services. idleFor is the single step the waits use: it idles
 * the looper, runs started services and lets background threads go on. runStartedServices drains
 * Robolectric's started-service queue into one controller per class. startAudioCacheService
 * combines a start with a binder registration for bindService.
 */
package com.ixdato.roqya.Sheikhs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the local broadcasts of the given actions and waits for them on the main looper. While
 * it waits it runs the services that were started, as Android would: one instance a class, started
 * with each intent, and destroyed when it stops itself from onStartCommand.
 */
final class Broadcasts extends BroadcastReceiver {

    /**
     * Copy-on-write lets tests clear or scan the list while receipts are being added, without
     * ConcurrentModificationException.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Keyed by class name; a service stays here until a command stops it, so tests can fetch the
     * live instance.
     */
    static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** Every intent a service was started with, in order. */
    static final List<Intent> delivered = new CopyOnWriteArrayList<>();
    /**
     * Static and never reset, so start ids keep rising across tests as they would within one
     * process.
     */
    private static int startId;

    Broadcasts(Context context, String... actions) {
        // A new application for each test: the singleton must not keep the last test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // These are static, so without clearing they would carry the last test's services and
        // intents into this one.
        running.clear();
        delivered.clear();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // LocalBroadcastManager delivers from the main looper, so receipts only appear when that
        // looper is idled.
        received.add(intent);
    }

    /**
     * Returns the first receipt of the action in arrival order, or null when none has come.
     */
    Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** Idles the main looper until a broadcast of the action has come, at most ten seconds. */
    Intent await(String action) {
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        while ((intent = find(action)) == null) {
            if (System.currentTimeMillis() > end) fail("no broadcast " + action + " in " + received);
            idleFor(10);
        }
        return intent;
    }

    /** Runs each started service that Robolectric recorded; returns the last one run. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T runStartedServices() {
        Service last = null;
        Intent intent;
        // Loops until the queue is empty, so services started by another service's onStartCommand
        // in this pass run as well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Robolectric records bindService intents as started too; AudioCacheService is only
            // ever started with an action, and bound without one.
            if (name.equals(AudioCacheService.class.getName()) && intent.getAction() == null) continue;
            // A class that is already running reuses its instance; only a class with no entry is
            // created.
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, controller);
            }
            ShadowService shadow = shadowOf(controller.get());
            // Resetting selfStopped and noting the stop id makes the check below see only what
            // this command did.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            int stopSelfId = shadow.getStopSelfId();
            delivered.add(intent);
            controller.withIntent(intent).startCommand(0, ++startId);
            // The instance is destroyed and forgotten only when this command set selfStopped and
            // left the stop id unchanged; a stop that records a new id keeps it running.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
                controller.destroy();
                running.remove(name);
            }
            last = controller.get();
        }
        return (T) last;
    }

    /** Starts AudioCacheService as Android would, and has bindService hand out its binder. */
    static AudioCacheService startAudioCacheService(Context context) {
        // The action matters, because intents for this class without one are treated above as bind
        // calls and skipped.
        context.startService(new Intent(context, AudioCacheService.class).setAction("com.ixdato.roqya.Sheikhs.AudioCache.action.START"));
        runStartedServices();
        AudioCacheService service = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
        // From here on, bindService on this component gets the running instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), service.onBind(null));
        return service;
    }

    static void idleFor(long millis) {
        // The first idle delivers pending work and the sleep lets background threads post more;
        // the second idle delivers what they posted.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
