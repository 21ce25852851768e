package com.samsung.android.app.memo.control.ui.list;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.HoverPopupWindow;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.ImageLoader;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import java.util.ArrayList;

public class MemoListFragment extends Fragment
        implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {

    private ArrayList<Integer> mIDsBeingDeleted;

    public static enum ActionModeStyle {
        NORMAL, PICK_ONE, PICK_MULTIPLE;
    }

    private static enum MIME_TYPE {
        IMAGE_ALL, TEXT_PLAIN, AUDIO_ALL, AUDIO_MP4, TEXT_IMAGE_AUDIO, APPLICATION_MEMO, INVALID;
    }

    ProgressDialog mProgress;
    private SparseBooleanArray mSelectedItemsIds;

    private class ListCursorAdapter extends CursorAdapter {

        private ImageLoader imageLoader;
        /**
         * -1 means no memo is marked selected.
         */
        private long mSelectedMemoId = -1;

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View v = LayoutInflater.from(context).inflate(R.layout.memo_list_item, parent, false);
            // The tag caches the row's child views so they are found only once per inflated row.
            ListItemTag.setTag(v);

            return v;
        }

        private void setHoverPopupThumb(View view, final String imageFilePath){
            if (Utils.isHoveringUI(getActivity()) && view.getHoverPopupWindow() != null){
                final View hoverView = View.inflate(view.getContext() , R.layout.memo_list_hover_popup, null);
                ImageView iv = (ImageView) hoverView.findViewById(R.id.memo_list_hover_image);
                // With a null or empty path no image is loaded, but the popup is still installed.
                if (!TextUtils.isEmpty(imageFilePath))
                    imageLoader.loadImage(imageFilePath, iv);
                view.setHoverPopupType(3);
                view.getHoverPopupWindow().setHoverPopupListener(new HoverPopupWindow.HoverPopupListener() {
                    public boolean onSetContentView(View iv, HoverPopupWindow hpw) {
                        hpw.setPopupGravity(Gravity.CENTER);
                        hpw.setContent(hoverView);
                        return true;
                    }
                });
            }
        }

        /**
         * Toggles the selection state of the given position.
         *
         * @param position
         */

        public void toggleSelection(int position) {
            Logger.d("MemoListFragment", "onLoaderReset");

            // SparseBooleanArray.get returns false for an absent key, so a position never selected
            // becomes selected.
            selectView(position, !mSelectedItemsIds.get(position));
        }

        // Clear all selections
        public void removeSelection() {
            mSelectedItemsIds.clear();
            // Rebinds the visible rows so their checkboxes show the cleared state.
            notifyDataSetChanged();
        }

        // Put or delete selected position into SparseBooleanArray
        public void selectView(int position, boolean value) {
            // Only true entries are kept; deselecting removes the key, so size() always equals the
            // number of selected positions.
            if (value) {
                mSelectedItemsIds.put(position, value);
            } else {
                mSelectedItemsIds.delete(position);
            }
        }

        // Get the selected positions
        public SparseBooleanArray getSelectedIds() {
            // This is the fragment's own array, so changes made through it change the selection.
            return mSelectedItemsIds;
        }

        public void setListItemSelected(long memoid) {
            mSelectedMemoId = memoid;
        }

        public long getListItemSelected() {
            return mSelectedMemoId;
        }
    };

    private static class ListItemTag {
        public ImageView thumbView;
        public TextView title;
        public TextView snippet;
        public ImageView voiceIcon;
        public CheckBox checkbox_list;
        public ImageView favoriteIcon;
        public RelativeLayout root;
        public ViewGroup container;


        static void setTag(View v) {
            ListItemTag tag = new ListItemTag(v);
            v.setTag(tag);
        }

        ListItemTag(View v) {
            title = (TextView) v.findViewById(R.id.memo_list_title);
            snippet = (TextView) v.findViewById(R.id.memo_list_contents);

            thumbView = (ImageView) v.findViewById(R.id.memo_list_image);
            checkbox_list = (CheckBox) v.findViewById(R.id.list_item_cb);

            container = (ViewGroup) v.findViewById(R.id.memo_item_container);
            root = (RelativeLayout) v.findViewById(R.id.memo_item_container_parent);

        }
    }

    /**
     * Deletes the given memo ids off the UI thread, showing a progress dialog only for large
     * batches.
     */
    public class AsyncDeleteTask extends AsyncTask<Void, Integer, Void> {

        public final static int PROGRESS_ITEM_COUNT = 100;
        int mDeletedCount = 0;
        Activity mActivity;
        ArrayList<Integer> mSelectedMemoIds = new ArrayList<Integer>();

        public AsyncDeleteTask(Activity activity, ArrayList<Integer> SelectedMemoIds) {
            mActivity = activity;
            mSelectedMemoIds = SelectedMemoIds;

        }

        @Override
        protected void onPreExecute() {
            // The dialog appears only when more than PROGRESS_ITEM_COUNT (100) ids are in
            // mIDsBeingDeleted at this point; with 100 or fewer the delete runs with no dialog.
            mDeletedCount = mIDsBeingDeleted.size();
            if (mDeletedCount > PROGRESS_ITEM_COUNT) {
                mProgress = ProgressDialog.show(mActivity, "",
                        mActivity.getResources().getString(R.string.deleting));
                // Back cannot dismiss the dialog while memos are being deleted.
                mProgress.setCancelable(false);
                mProgress.isIndeterminate();
                mProgress.show();
            }
            // Action mode ends on the UI thread before any background work starts.
            finishActionMode();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The ids stay in mIDsBeingDeleted only while deleteMemos() runs; the clear()
            // afterwards leaves it empty for the next task.
            mIDsBeingDeleted.addAll(mSelectedMemoIds);
            deleteMemos();
            mIDsBeingDeleted.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // mProgress stays null, or is an earlier dialog, when this run showed none, so both
            // checks are needed before dismissing.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    public interface OperationCompleteCallback {
        public void ondeleteComplete();
    }
}
