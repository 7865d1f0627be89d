/*
 * Robolectric tests for how split settings in the main config become embedding rules.
 * GmuSplitParamsReader reads and validates values from a cached copy of assets/gmu/main.json.
 * SplitRuleInit registers an expanded rule, a pair rule and, in tab mode, a placeholder rule with
 * RuleController. Helpers map window sizes to size classes. Tests replace the cache by reflection
 * and re-run the initializer, and tearDown resets both the cache and the rules.
 */
package com.wellebex.gmubase.split;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;

import androidx.window.embedding.ActivityRule;
import androidx.window.embedding.EmbeddingRule;
import androidx.window.embedding.RuleController;
import androidx.window.embedding.SplitAttributes;
import androidx.window.embedding.SplitPairFilter;
import androidx.window.embedding.SplitPairRule;
import androidx.window.embedding.SplitPlaceholderRule;
import androidx.window.embedding.SplitRule;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import java.lang.reflect.Field;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplitRuleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Swaps the cached main config; null makes the next read load assets/gmu/main.json again.
     */
    static void useMainConfig(String json) throws Exception {
        Field cache = GmuSplitParamsReader.class.getDeclaredField("mainGmuJson");
        cache.setAccessible(true);
        // Parsing here makes a malformed test string fail in the test itself rather than in the
        // reader.
        cache.set(null, json == null ? null : new JSONObject(json));
    }

    @After
    public void tearDown() throws Exception {
        useMainConfig(null);
        RuleController.getInstance(app).clearRules();
    }

    /**
     * Returns the first registered rule of the given type, or null when none is registered.
     */
    private <T extends EmbeddingRule> T rule(Class<T> type) {
        for (EmbeddingRule rule : RuleController.getInstance(app).getRules()) {
            if (type.isInstance(rule)) {
                return type.cast(rule);
            }
        }
        return null;
    }

    @Test
    public void appStartRegistersExpandedAndPairRulesFromMainJson() {
        // Nothing is swapped in here, so these are the rules registered at application start from
        // the real main.json.
        ActivityRule expanded = rule(ActivityRule.class);
        // Containers of FragmentWrapperActivity always take the full window.
        assertTrue(expanded.getAlwaysExpand());
        assertEquals(new ComponentName(app, FragmentWrapperActivity.class),
                expanded.getFilters().iterator().next().getComponentName());

        SplitPairRule pair = rule(SplitPairRule.class);
        SplitPairFilter filter = pair.getFilters().iterator().next();
        // The pair puts GMUActivity first and the split container second, matched by the split
        // intent action.
        assertEquals(new ComponentName(app, GMUActivity.class), filter.getPrimaryActivityName());
        assertEquals(new ComponentName(app, SplitFragmentWrapperActivity.class), filter.getSecondaryActivityName());
        assertEquals("gmu_split_intent_action", filter.getSecondaryActivityIntentAction());
        // Even split and NEVER finishing of the primary. The 600 and 480 match the smallest width
        // and height values over the default breakpoints md_md, lg_sm and xl_sm. No placeholder
        // rule exists here.
        assertEquals(SplitAttributes.SplitType.ratio(0.5f), pair.getDefaultSplitAttributes().getSplitType());
        assertEquals(600, pair.getMinWidthDp());
        assertEquals(480, pair.getMinSmallestWidthDp());
        assertEquals(SplitRule.FinishBehavior.NEVER, pair.getFinishPrimaryWithSecondary());
        assertNull(rule(SplitPlaceholderRule.class));
    }

    @Test
    public void tabConfigRegistersPlaceholderWithRatioAndBreakpoints() throws Exception {
        // Drops the rules registered at application start so the lookups below see only this run's
        // rules.
        RuleController.getInstance(app).clearRules();
        useMainConfig("{\"config\":{\"splitEnabled\":true,\"splitWidth\":0.3,"
                + "\"splitBreakpoints\":[\"lg_sm\",\"xl_sm\"],\"tabSplitAction\":\"tab_home\"}}");

        assertTrue(new SplitRuleInit().initOnApplicationCreate(app));

        SplitPairRule pair = rule(SplitPairRule.class);
        // splitWidth 0.3 becomes the ratio. Of lg_sm (840/480) and xl_sm (1200/480), the pair
        // takes the smaller values, 840 and 480.
        assertEquals(SplitAttributes.SplitType.ratio(0.3f), pair.getDefaultSplitAttributes().getSplitType());
        assertEquals(840, pair.getMinWidthDp());
        assertEquals(480, pair.getMinSmallestWidthDp());
        // In tab mode the primary's finish behaviour is ADJACENT rather than NEVER.
        assertEquals(SplitRule.FinishBehavior.ADJACENT, pair.getFinishPrimaryWithSecondary());
        SplitPlaceholderRule placeholder = rule(SplitPlaceholderRule.class);
        // The placeholder rule opens SplitPlaceHolderActivity beside GMUActivity under the same
        // minimum width.
        assertEquals(new ComponentName(app, SplitPlaceHolderActivity.class), placeholder.getPlaceholderIntent().getComponent());
        assertEquals(new ComponentName(app, GMUActivity.class),
                placeholder.getFilters().iterator().next().getComponentName());
        assertEquals(840, placeholder.getMinWidthDp());
    }

    @Test
    public void breakpointsGiveSmallestWidthAndHeight() throws Exception {
        // Each row gives a breakpoint, then the min width and min smallest width it yields on its
        // own.
        String[][] cases = {{"lg_sm", "840", "480"}, {"xl_sm", "1200", "480"}, {"md_md", "600", "900"}};
        for (String[] bp : cases) {
            RuleController.getInstance(app).clearRules();
            useMainConfig("{\"config\":{\"splitEnabled\":true,\"splitBreakpoints\":[\"" + bp[0] + "\"]}}");
            new SplitRuleInit().initOnApplicationCreate(app);
            SplitPairRule pair = rule(SplitPairRule.class);
            assertEquals(Integer.parseInt(bp[1]), pair.getMinWidthDp());
            assertEquals(Integer.parseInt(bp[2]), pair.getMinSmallestWidthDp());
        }
    }

    @Test
    public void splitDisabledOrAbsentRegistersNothing() throws Exception {
        // An explicit false and a missing config both make the initializer report false and
        // register nothing.
        for (String config : new String[]{"{\"config\":{\"splitEnabled\":false}}", "{}"}) {
            RuleController.getInstance(app).clearRules();
            useMainConfig(config);
            assertFalse(new SplitRuleInit().initOnApplicationCreate(app));
            assertTrue(RuleController.getInstance(app).getRules().isEmpty());
        }
    }

    @Test
    public void gmuConfigIsReadFromAssetsOrNull() throws Exception {
        // Reads the real asset, whose config has splitEnabled true; a missing asset gives null
        // instead of throwing.
        assertTrue(GmuManager.getInstance().loadGmuConfig("main").getJSONObject("config").getBoolean("splitEnabled"));
        assertNull(GmuManager.getInstance().loadGmuConfig("missing"));
    }

    @Test
    public void readerFallsBackToDefaults() throws Exception {
        // The string "yes" fails the Boolean type check, 0.95 is rejected as a ratio, and with no
        // valid breakpoint the default list is used.
        useMainConfig("{\"config\":{\"splitEnabled\":\"yes\",\"splitWidth\":0.95,\"splitBreakpoints\":[\"sm_sm\"]}}");
        assertFalse(GmuSplitParamsReader.splitEnable());
        assertEquals(0.5, GmuSplitParamsReader.splitRatio(), 0);
        assertArrayEquals(new String[]{"md_md", "lg_sm", "xl_sm"}, GmuSplitParamsReader.splitBreakPoints());
        // A missing tab action reads as empty, so tab mode is off.
        assertEquals("", GmuSplitParamsReader.tabAction());
        assertFalse(GmuSplitParamsReader.isTabMode());
    }

    @Test
    public void readerKeepsValidValues() throws Exception {
        // Unknown entries such as md_xx are dropped while the rest keep their order. 0.1 is
        // accepted here, and 0.9 below, even without splitEnabled.
        useMainConfig("{\"config\":{\"splitEnabled\":true,\"splitWidth\":0.1,"
                + "\"splitBreakpoints\":[\"xl_sm\",\"md_xx\",\"md_lg\"],\"tabSplitAction\":\"tab\"}}");
        assertTrue(GmuSplitParamsReader.splitEnable());
        assertEquals(0.1, GmuSplitParamsReader.splitRatio(), 0);
        assertArrayEquals(new String[]{"xl_sm", "md_lg"}, GmuSplitParamsReader.splitBreakPoints());
        assertTrue(GmuSplitParamsReader.isTabMode());
        useMainConfig("{\"config\":{\"splitWidth\":0.9}}");
        assertEquals(0.9, GmuSplitParamsReader.splitRatio(), 0);
    }

    @Test
    public void pageWindowModeWinsOverConfig() throws Exception {
        // The config says split. A null page or an unrecognised page mode falls back to it, while
        // standard overrides it.
        useMainConfig("{\"config\":{\"windowMode\":\"split\"}}");
        assertTrue(GmuSplitParamsReader.isSplitMode(null));
        assertTrue(GmuSplitParamsReader.isSplitMode(new JSONObject("{\"windowMode\":\"other\"}")));
        assertFalse(GmuSplitParamsReader.isSplitMode(new JSONObject("{\"windowMode\":\"standard\"}")));
        // With no mode in config, only a page that asks for split gives split.
        useMainConfig("{}");
        assertFalse(GmuSplitParamsReader.isSplitMode(null));
        assertTrue(GmuSplitParamsReader.isSplitMode(new JSONObject("{\"windowMode\":\"split\"}")));
    }

    @Test
    public void viewPortAndWindowSizeClasses() {
        // The viewport width switches from 750 to 1500 at 600 dp.
        assertEquals(750, GmuSplitParamsReader.getGmuViewPortWidth(599));
        assertEquals(1500, GmuSplitParamsReader.getGmuViewPortWidth(600));
        // Values just below and at each boundary: width classes change at 320, 600, 840 and 1200
        // dp.
        String[] widths = {"xs", "sm", "sm", "md", "md", "lg", "lg", "xl"};
        int[] widthDp = {319, 320, 599, 600, 839, 840, 1199, 1200};
        for (int i = 0; i < widthDp.length; i++) {
            assertEquals(widths[i], SplitRuleRegister.getWindowWidthBreakPoint(widthDp[i]));
        }
        // Height classes change at 480 and 900 dp.
        String[] heights = {"sm", "md", "md", "lg"};
        int[] heightDp = {479, 480, 899, 900};
        for (int i = 0; i < heightDp.length; i++) {
            assertEquals(heights[i], SplitRuleRegister.getWindowHeightBreakPoint(heightDp[i]));
        }
    }
}
