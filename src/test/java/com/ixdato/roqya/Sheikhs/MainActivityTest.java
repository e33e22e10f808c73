/*
 * Robolectric tests of MainActivity's grid. The grid holds one cell per entry of
 * MainActivity.SCREENS plus a store cell after them. The tests check that a click opens the
 * matching screen or a store link, that the column count follows the screen width, and how Glide
 * decodes the icons. setUp gives each test a freshly built activity. tearDown puts back the
 * MarketUtils static fields that some tests change by reflection. The store tests first register a
 * resolver through handle() for the URI they expect, then read the started intent through
 * storeCellOpens().
 */
package com.ixdato.roqya.Sheikhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Calls Glide's non-public static tearDown by reflection, so that Glide state left by an
        // earlier test's application is not reused by this one.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        // With this set, Robolectric makes startActivity throw ActivityNotFoundException for an
        // intent that no activity resolves, so a store URI opens only after handle() has
        // registered it.
        shadowOf(app).checkActivities(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Broadcasts.idleFor(10);
    }

    @After
    public void tearDown() {
        // Static fields outlive a test, so the defaults, "google" and an empty link, are restored
        // after every test.
        ReflectionHelpers.setStaticField(MarketUtils.class, "market", "google");
        ReflectionHelpers.setStaticField(MarketUtils.class, "otherMarketLink", "");
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.grid);
    }

    /** Lets an activity handle intents for the URI's scheme. */
    private void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.store";
        info.activityInfo.name = "some.store.Viewer";
        // The match is for ACTION_VIEW on this exact URI only; a URI that differs in any part
        // still resolves to nothing.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private Uri storeCellOpens() {
        // The store cell sits right after the screens, at adapter position SCREENS.length.
        grid().findViewHolderForAdapterPosition(MainActivity.SCREENS.length).itemView.performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only what was
        // started since the last one; null means nothing was started.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null ? started.getData() : null;
    }

    @Test
    public void showsACellPerScreenAndTheStoreLinkAndOpensTheScreens() {
        RecyclerView grid = grid();
        assertEquals(MainActivity.SCREENS.length + 1, grid.getAdapter().getItemCount());
        assertEquals("Reciter 1", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        // Position 8 is taken as the store cell, so this check expects eight screens.
        assertEquals(app.getString(R.string.store_link), ((TextView) grid.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.title)).getText().toString());
        for (int position = 0; position < MainActivity.SCREENS.length; position++) {
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
            // Each click's intent is read and removed before the next click, so every assertion
            // pairs one cell with the screen class that cell opened.
            assertEquals(MainActivity.SCREENS[position].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theStoreCellOpensGooglePlayOrItsWebPage() {
        handle("market://details?id=com.ixdato.roqya.Sheikhs");
        assertEquals("market://details?id=com.ixdato.roqya.Sheikhs", storeCellOpens().toString());
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixdato.roqya.Sheikhs")), "some.store");
        handle("http://play.google.com/store/apps/details?id=com.ixdato.roqya.Sheikhs");
        assertEquals("http://play.google.com/store/apps/details?id=com.ixdato.roqya.Sheikhs", storeCellOpens().toString());
    }

    @Test
    public void theStoreCellOpensAmazonOrTellsThatTheLinkNamesNoApp() {
        ReflectionHelpers.setStaticField(MarketUtils.class, "market", "amazon");
        handle("amzn://apps/android?p=com.ixdato.roqya.Sheikhs");
        assertEquals("amzn://apps/android?p=com.ixdato.roqya.Sheikhs", storeCellOpens().toString());

        Resources resources = app.getResources();
        // A Resources copy that differs only in the Googleplay sublink string; every other id goes
        // to the real resources.
        Resources otherSublink = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1602932033_6adad7fed9_sublink ? "developer?id=Someone" : super.getString(id);
            }
        };
        // Only a lookup through getApplicationContext().getResources() sees the changed sublink;
        // the outer wrapper still starts activities and shows toasts through the test activity.
        Context context = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return otherSublink;
                    }
                };
            }
        };
        new GoogleplayLink().runIntent(context);
        // The changed sublink must start nothing and show the unable_to_open_market_link toast
        // instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStoreCellOpensAnotherStoresLinkWhenItHasOne() {
        ReflectionHelpers.setStaticField(MarketUtils.class, "market", "other");
        // With market "other" and an empty otherMarketLink, the click starts nothing and shows no
        // toast.
        assertNull(storeCellOpens());
        assertNull(ShadowToast.getLatestToast());

        ReflectionHelpers.setStaticField(MarketUtils.class, "otherMarketLink", "otherstore://app/%s");
        handle("otherstore://app/com.ixdato.roqya.Sheikhs");
        assertEquals("otherstore://app/com.ixdato.roqya.Sheikhs", storeCellOpens().toString());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aWideScreenAdaptsTheColumnCount() {
        // 800 px upright over 2 columns asks for 400 px columns: 1280 px fit 3 of 426.
        assertEquals(1280, grid().getWidth());
        assertEquals(3, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());

        RecyclerView grid = grid();
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Detaching and re-attaching the grid lays it out again; the span count must stay at 3
        // rather than go back to the default.
        parent.removeView(grid);
        parent.addView(grid);
        Broadcasts.idleFor(10);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw360dp-w640dp-h360dp-land")
    public void aNarrowScreenKeepsTheColumnCount() {
        // Here 640 px gives the same count as MainActivity.SPAN_COUNT, so the grid keeps it.
        assertEquals(640, grid().getWidth());
        assertEquals(MainActivity.SPAN_COUNT, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
    }

    @Test
    public void glideDecodesTheIconsWithArgb8888() {
        // Position 8 is the store cell, whose icon Glide loads.
        ImageView icon = grid().findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.icon);
        long end = System.currentTimeMillis() + 10000;
        Drawable drawable;
        // Glide loads asynchronously, so the loop polls for up to 10 seconds. getCurrent is used
        // because the view may hold a container drawable (for example, during a placeholder
        // transition), and only a GlideBitmapDrawable counts as loaded.
        while ((drawable = icon.getDrawable()) == null || !(drawable.getCurrent() instanceof GlideBitmapDrawable)) {
            assertTrue("no icon", System.currentTimeMillis() < end);
            Broadcasts.idleFor(10);
        }
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) drawable.getCurrent()).getBitmap().getConfig());
    }
}
