/*
 * Robolectric tests for the share action sheet. They cover the title, cells, item clicks and
 * cancel of a shown sheet, showing it from a background thread, and refusing to show for a context
 * that is not an Activity.
 */
package com.wellebex.share.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActionSheetDialogTest {

    /**
     * JUnit builds a new test instance for each method, so each test gets a freshly set-up
     * activity to host the dialog.
     */
    private final Activity activity = Robolectric.buildActivity(GMUActivity.class).setup().get();

    @Test
    public void showsTitleAndItemsRunsClicksAndCancels() {
        ActionSheetDialog sheet = new ActionSheetDialog(activity);
        sheet.setTitle("分享到");
        List<String> clicked = new ArrayList<>();
        // ActionItem is an inner class, so each item is created on the sheet it belongs to.
        sheet.addActionItem(sheet.new ActionItem("微信", R.drawable.qii_weixin_iocn, 1, v -> clicked.add("wechat")));
        sheet.addActionItem(sheet.new ActionItem("链接", R.drawable.qii_weixin_iocn, 2, v -> clicked.add("link")));
        sheet.show();

        assertTrue(sheet.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("分享到", ((TextView) dialog.findViewById(R.id.share_title)).getText().toString());
        GridView grid = dialog.findViewById(R.id.share_gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // A null convert view makes the adapter build the second cell from scratch.
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("链接", ((TextView) cell.findViewById(R.id.itemName)).getText().toString());
        assertNotNull(((ImageView) cell.findViewById(R.id.itemImage)).getDrawable());
        // Clicking position 1 runs only the second item's listener.
        grid.performItemClick(cell, 1, 1);
        assertEquals(List.of("link"), clicked);

        TextView cancel = dialog.findViewById(R.id.share_button);
        // The cancel button shows the platform's cancel string and dismisses the sheet when
        // clicked.
        assertEquals(activity.getString(android.R.string.cancel), cancel.getText().toString());
        cancel.performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void showOffTheMainThreadStillShows() throws Exception {
        ActionSheetDialog sheet = new ActionSheetDialog(activity);
        // show is called from a worker thread. The test expects the work to reach the main looper,
        // which idle then runs.
        Thread background = new Thread(sheet::show);
        background.start();
        background.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sheet.isShowing());
    }

    @Test
    public void contextThatIsNoActivityShowsNothing() {
        // An Application context cannot host the sheet, so show creates no dialog at all.
        ActionSheetDialog sheet = new ActionSheetDialog(RuntimeEnvironment.getApplication());
        sheet.show();
        assertFalse(sheet.isShowing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
