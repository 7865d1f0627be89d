/*
 * Builds a bottom-anchored share sheet. Callers queue ActionItems and a title, then show() builds
 * an AlertDialog whose content is an inflated layout holding a title, a cancel button and a grid
 * of icon-and-label cells. When show() is called off the main thread it reposts itself to the main
 * handler, so the dialog is only built on the main looper. Each grid cell matches by position the
 * ActionItem added at that index, and a tap runs that item's listener. dismiss and isShowing act
 * on the dialog from the latest successful show, if there is one.
 */
package com.wellebex.share.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.HybridCore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ActionSheetDialog {
    private final static String TAG = ActionSheetDialog.class.getSimpleName();
    /**
     * Held weakly so a dialog that is never shown does not keep the Activity alive. If the
     * Activity is collected first, showOnMainThread logs an error and shows nothing.
     */
    private WeakReference<Context> mContext;
    /**
     * Kept in insertion order; grid position i runs mItems.get(i). Items added after show() are
     * not in the already built grid.
     */
    private ArrayList<ActionItem> mItems;
    /**
     * Null until showOnMainThread succeeds; each successful show builds a new dialog and
     * overwrites this reference.
     */
    private AlertDialog mDialog;
    private String mTitle;

    public ActionSheetDialog(Context context) {
        mContext = new WeakReference<>(context);
        mItems = new ArrayList<>();

    }

    public void addActionItem(ActionItem item) {
        this.mItems.add(item);
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void show() {
        // Off the main thread, show is reposted to the main handler and runs again there, where
        // this check passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showOnMainThread();
        } else {
            HybridCore.mainHandler.post(this::show);
        }
    }

    private void showOnMainThread() {
        // Only a live Activity reaches the dialog code; any other context type, or a collected
        // reference, ends in the error log.
        if (mContext.get() != null && mContext.get() instanceof Activity) {
            // The builder gets no content of its own; the dialog is shown first and its content is
            // then replaced with the inflated layout.
            mDialog = new AlertDialog.Builder(mContext.get()).show();
            LinearLayout layout = (LinearLayout) View.inflate(mContext.get(), R.layout.hlgb_share_dialog, null);
            TextView tvTitle = layout.findViewById(R.id.share_title);
            tvTitle.setText(mTitle);
            TextView btnCancel = layout.findViewById(R.id.share_button);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            mDialog.setContentView(layout);

            GridView gridView = layout.findViewById(R.id.share_gridView);
            // Each row map carries the icon resource id under itemImage and the label under
            // itemText; SimpleAdapter binds those keys in order to the itemImage and itemName
            // views, so the first added item fills the first cell.
            ArrayList<HashMap<String, Object>> items = new ArrayList<>();
            for (int i = 0; i < mItems.size(); i++) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("itemImage", mItems.get(i).iconId);
                map.put("itemText", mItems.get(i).text);
                items.add(map);
            }
            SimpleAdapter adapter = new SimpleAdapter(mContext.get(), items, R.layout.hlgb_share_diaglog_gridview_item, new String[]{"itemImage", "itemText"},
                    new int[]{R.id.itemImage, R.id.itemName});
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Ignores positions past the current list; the listener gets the tapped cell
                    // view, and the sheet stays open unless the listener dismisses it.
                    if (position < mItems.size()) {
                        mItems.get(position).onClickListener.onClick(view);
                    }
                }
            });
            // A full-width, content-height window pinned to the bottom gives the sheet layout; it
            // is set after show, when the window exists.
            WindowManager.LayoutParams attributes = mDialog.getWindow().getAttributes();
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.gravity = Gravity.BOTTOM;
            mDialog.getWindow().setAttributes(attributes);
        } else {
            Log.e(TAG, "Context must be instance of activity");
        }
    }

    /**
     * Does nothing if no dialog has been built yet.
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        if (mDialog != null) {
            return mDialog.isShowing();
        }
        return false;
    }

    /**
     * Inner class, so instances are created through an ActionSheetDialog instance.
     */
    public class ActionItem {
        private String text;
        private int iconId;
        private int id;
        private View.OnClickListener onClickListener;

        public ActionItem(String text, int iconId, int id, View.OnClickListener onClickListener) {
            this.text = text;
            this.iconId = iconId;
            this.id = id;
            this.onClickListener = onClickListener;
        }
    }
}
