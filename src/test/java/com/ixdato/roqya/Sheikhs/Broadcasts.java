package com.ixdato.roqya.Sheikhs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the local broadcasts of the given actions and waits for them on the main looper. */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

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

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
