/*
 * Robolectric tests for the split-screen containers and fold tracking. They check that the
 * placeholder opens the tab page. They check when SplitFragmentWrapperActivity may go back,
 * depending on embedding, intent flags, config and its live instance count. They check that a page
 * holds a window layout tracker only while resumed, and how layout reports change the fold state
 * and notify listeners. The config cache and the embedding backend are process-wide, so tearDown
 * restores both after each test.
 */
package com.wellebex.gmubase.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;

import androidx.window.embedding.EmbeddingBackend;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import com.wellebex.frameworkgmu.GMUActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplitActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Null makes the next config read load the asset again.
        SplitRuleTest.useMainConfig(null);
        // Drops the proxy decorator so later tests see the real backend.
        EmbeddingBackend.reset();
    }

    /**
     * Makes the real embedding backend answer isActivityEmbedded with embedded, as a device that
     * shows activities side by side does, and sets the split rules up again on it.
     */
    private void embedActivities(boolean embedded) {
        // The proxy answers only isActivityEmbedded with the flag and forwards every other call to
        // the real backend.
        EmbeddingBackend.overrideDecorator(real -> (EmbeddingBackend) Proxy.newProxyInstance(
                EmbeddingBackend.class.getClassLoader(), new Class<?>[]{EmbeddingBackend.class},
                (proxy, method, args) -> "isActivityEmbedded".equals(method.getName())
                        ? embedded : method.invoke(real, args)));
        SplitRuleRegister.init(app);
    }

    @Test
    public void placeholderOpensTabPageThatMayGoBackWhenEmbedded() throws Exception {
        // Tab mode config: the tab action set here must reach the intent that the placeholder
        // starts.
        SplitRuleTest.useMainConfig("{\"config\":{\"splitEnabled\":true,\"tabSplitAction\":\"tab_home\"}}");
        Robolectric.buildActivity(SplitPlaceHolderActivity.class).setup();
        // The placeholder's onCreate only starts an activity, so the next started intent is the
        // container launch.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplitFragmentWrapperActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("tab_home", opened.getAction());
        assertTrue(opened.getBooleanExtra(SplitFragmentWrapperActivity.INTENT_FROM_PLACEHOLDER_ACTIVITY, false));

        embedActivities(true);
        // The placeholder flag lets the container go back while embedded.
        assertTrue(Robolectric.buildActivity(SplitFragmentWrapperActivity.class, opened).setup().get().canGoBack());
        Intent fromContainer = new Intent(app, SplitFragmentWrapperActivity.class)
                .putExtra(SplitFragmentWrapperActivity.INTENT_FROM_SPLIT_FRAGMENT_WRAPPER_ACTIVITY, true);
        // So does the flag set when one container opens another.
        assertTrue(Robolectric.buildActivity(SplitFragmentWrapperActivity.class, fromContainer).setup().get().canGoBack());
        // Embedded in tab mode with neither flag, going back is expected to be refused, even
        // though the two containers created just above are still alive.
        assertFalse(Robolectric.buildActivity(SplitFragmentWrapperActivity.class).setup().get().canGoBack());
    }

    @Test
    public void containerCountsLiveInstancesForGoingBackOutsideSplit() throws Exception {
        // The counter is static and containers from other tests are never destroyed, so it is
        // zeroed before counting.
        SplitFragmentWrapperActivity.SPLIT_ACTIVITY_COUNT.set(0);
        ActivityController<SplitFragmentWrapperActivity> container =
                Robolectric.buildActivity(SplitFragmentWrapperActivity.class).setup();
        // Creating one container counts one live instance.
        assertEquals(1, SplitFragmentWrapperActivity.SPLIT_ACTIVITY_COUNT.get());
        // Config is swapped only after creation, so canGoBack is expected to read it at call time.
        SplitRuleTest.useMainConfig("{\"config\":{\"splitEnabled\":true,\"tabSplitAction\":\"tab_home\"}}");
        // Not embedded and the only live container, so there is nothing to go back to.
        assertFalse(container.get().canGoBack());
        ActivityController<SplitFragmentWrapperActivity> second =
                Robolectric.buildActivity(SplitFragmentWrapperActivity.class).setup();
        // With two live containers, the second may go back.
        assertTrue(second.get().canGoBack());
        second.pause().stop().destroy();
        // Destroying the second brings the count back to one.
        assertEquals(1, SplitFragmentWrapperActivity.SPLIT_ACTIVITY_COUNT.get());

        SplitRuleTest.useMainConfig("{\"config\":{\"splitEnabled\":true}}");
        // Without a tab action, an embedded container may go back with no flags.
        embedActivities(true);
        assertTrue(Robolectric.buildActivity(SplitFragmentWrapperActivity.class).setup().get().canGoBack());
    }

    @Test
    public void resumedActivityTracksWindowLayoutUntilPaused() throws Exception {
        // The tracker is a private static field read by reflection. Setup runs the resume callback
        // that sets it.
        Field tracker = SplitRuleRegister.class.getDeclaredField("windowInfoTracker");
        tracker.setAccessible(true);
        ActivityController<GMUActivity> page = Robolectric.buildActivity(GMUActivity.class).setup();
        assertNotNull(tracker.get(null));
        page.pause();
        // Pausing the page must clear the tracker, and resuming must set it again.
        assertNull(tracker.get(null));
        page.resume();
        assertNotNull(tracker.get(null));
    }

    /**
     * Builds a layout report with one fake folding feature per state. getState returns that state,
     * and every other call answers with a 10x10 Rect, which covers getBounds.
     */
    private static WindowLayoutInfo report(FoldingFeature.State... states) {
        List<DisplayFeature> features = new ArrayList<>();
        for (FoldingFeature.State state : states) {
            features.add((FoldingFeature) Proxy.newProxyInstance(FoldingFeature.class.getClassLoader(),
                    new Class<?>[]{FoldingFeature.class}, (proxy, method, args) ->
                            "getState".equals(method.getName()) ? state : new Rect(0, 0, 10, 10)));
        }
        return new WindowLayoutInfo(features);
    }

    @Test
    public void layoutReportsMoveFoldStateAndNotifyListeners() {
        List<Integer> seen = new ArrayList<>();
        // Records every fold state the register reports, in order.
        SplitRuleRegister.FoldStateChangeListener listener = seen::add;
        SplitRuleRegister.addFoldStateChangeListener(listener);
        SplitRuleRegister.LayoutStateChangeCallback callback = new SplitRuleRegister.LayoutStateChangeCallback();

        callback.accept(report(FoldingFeature.State.FLAT));
        assertEquals("expanded", SplitRuleRegister.getFoldState(SplitRuleRegister.foldState));
        // A report with no folding feature right after FLAT leaves the state at FLAT and notifies
        // no one.
        callback.accept(new WindowLayoutInfo(Collections.emptyList()));
        assertEquals(SplitRuleRegister.FOLD_STATE_FLAT, SplitRuleRegister.foldState);
        callback.accept(report(FoldingFeature.State.HALF_OPENED));
        assertEquals("half_folded", SplitRuleRegister.getFoldState(SplitRuleRegister.foldState));
        // The same empty report after HALF_OPENED moves the state to FOLDED.
        callback.accept(new WindowLayoutInfo(Collections.emptyList()));
        assertEquals("folded", SplitRuleRegister.getFoldState(SplitRuleRegister.foldState));
        // Three notifications for three changes; the empty report that changed nothing added none.
        assertEquals(List.of(SplitRuleRegister.FOLD_STATE_FLAT, SplitRuleRegister.FOLD_STATE_HALF_OPENED,
                SplitRuleRegister.FOLD_STATE_FOLDED), seen);

        SplitRuleRegister.removeFoldStateChangeListener(listener);
        // After removal the state still changes, but the list stays at three entries.
        callback.accept(report(FoldingFeature.State.FLAT));
        assertEquals(SplitRuleRegister.FOLD_STATE_FLAT, SplitRuleRegister.foldState);
        assertEquals(3, seen.size());
        assertEquals("unknown", SplitRuleRegister.getFoldState(SplitRuleRegister.FOLD_STATE_UNKNOWN));
    }
}
