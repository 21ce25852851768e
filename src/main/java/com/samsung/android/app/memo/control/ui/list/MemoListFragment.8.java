package com.samsung.android.app.memo.control.ui.list;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.sec.android.touchwiz.widget.TwAbsListView;
import com.sec.android.touchwiz.widget.TwAdapterView;
import com.sec.android.touchwiz.widget.TwListView;
import java.util.ArrayList;

public class MemoListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {

    // #################### Private variables ####################
    protected Activity mActivity; // Main Activity

    private ListCursorAdapter mAdapter;

    protected ViewGroup mSelectAllLayout; // Layout used to show multi/pick
                                          // menu
    public ActionMode mActionMode;
    private int mTaskId;

    private String mStrSelection;
    private boolean mIsActionMode;
    private boolean mIsMemoPick;
    private boolean mIsTaskPick;
    private boolean mIsWidgetPick;
    private long mWidgetID;
    private String mStrCategoryTitle;
    private MIME_TYPE mimeType;

    // Menu style
    private ActionModeStyle mMenuType;

    public enum ActionModeStyle {
        NORMAL, PICK_ONE, PICK_MULTIPLE
    }

    // Interface created to communicate between this fragment and activity
    private FragmentActionInterface mFragmentAction;

    /**
     * V_COUNT counts the non-deleted memos of each category with a correlated subquery. IS is used
     * instead of = so that null UUIDs still compare as equal.
     */
    private static final String[] CATEGORY_PROJECTION = new String[] { "_id", "UUID", "_display_name",
            "(SELECT COUNT(*) FROM memo WHERE memo.isDeleted IS 0 AND memo.categoryUUID IS category.UUID) AS V_COUNT"};

    private TwListView mAbsListView;
    private String title;
    private TwAbsListView.MultiChoiceModeListener mActionModeCallback;
    private TextView mSpinnerText;
    private View mSpinnerActionBarView;
    private String mStrCategoryUUID;
    private MenuItem mMenuSearch;

    private ShareOnSConnectTask shareOnSConnect;
    private int mSelectLimit;

    /**
     * MIME_TYPE types.
     */
    private enum MIME_TYPE {
        IMAGE_ALL, TEXT_PLAIN, AUDIO_ALL, AUDIO_MP4, TEXT_IMAGE_AUDIO, APPLICATION_MEMO, INVALID
    }

    // Shares the selected memos unless a share task is already running or too many are selected
    public void startQuickConnectTask() {
        // Only one share task runs at a time. A pending or finished task is replaced, while a
        // running one makes this call do nothing.
        if (shareOnSConnect == null || shareOnSConnect.getStatus() != AsyncTask.Status.RUNNING) {
            // Exceeding mSelectLimit only shows a toast and shares nothing. Exactly mSelectLimit
            // selected items are still allowed.
            if (mAdapter.getSelectedIds().size() > mSelectLimit) {
                Toast.makeText(mActivity,
                        String.format(getResources()
                                .getString(R.string.ss_the_maximum_number_of_files_that_can_be_shared_msg),
                                mSelectLimit), Toast.LENGTH_SHORT).show();
            } else {
                // Multi-pick mode is switched back to normal before the share task starts.
                if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
                    mMenuType = ActionModeStyle.NORMAL;
                }
                shareOnSConnect = new ShareOnSConnectTask(getActivity());
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queuing behind them on the serial default.
                shareOnSConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Maps the intent type to a MIME_TYPE ordinal by exact, case-sensitive match. A null or
     * unlisted type such as "image/png" gives INVALID, and "text/plain" becomes TEXT_IMAGE_AUDIO
     * only when allText is set.
     */
    private int getMimeType(String mimeType, boolean allText) {
        int type;

        if (mimeType == null) {
            type = MIME_TYPE.INVALID.ordinal();

        } else if (mimeType.equals("text/plain")) {
            if (allText) {
                type = MIME_TYPE.TEXT_IMAGE_AUDIO.ordinal();
            } else {
                type = MIME_TYPE.TEXT_PLAIN.ordinal();
            }
        } else if (mimeType.equals("image/*")) {
            type = MIME_TYPE.IMAGE_ALL.ordinal();
        } else if (mimeType.equals("audio/*")) {
            type = MIME_TYPE.AUDIO_ALL.ordinal();
        } else if (mimeType.equals("audio/mp4")) {
            type = MIME_TYPE.AUDIO_MP4.ordinal();
        } else if (mimeType.equals("application/vnd.samsung.memo")) {
            type = MIME_TYPE.APPLICATION_MEMO.ordinal();
        } else {
            type = MIME_TYPE.INVALID.ordinal();
        }

        return type;
    }

    private void handlePickOne() {
        Intent intent = getActivity().getIntent();

        // getMimeType returns an ordinal that is turned straight back into a constant through
        // values(). The int is only meaningful against this same enum, so both sides must keep
        // using MIME_TYPE.
        mimeType = MIME_TYPE.values()[getMimeType(intent.getType(), intent.getBooleanExtra("PICKALL", false))];

        mIsMemoPick = intent.getBooleanExtra("from_memo", false);
        // Only sets mIsTaskPick to true; this method never resets it.
        if ("com.samsung.android.app.memo.EDGE_VIEW_MEMO".equals(intent.getAction())) {
            mIsTaskPick = true;
        }
        // Defaults are -1 when the extras are absent: taskId here, and appWidgetId only for widget
        // picks.
        mTaskId = intent.getIntExtra("taskId", -1);
        mIsWidgetPick = intent.getBooleanExtra("from_widget", false);
        if (mIsWidgetPick) {
            mWidgetID = intent.getLongExtra("appWidgetId", -1);
        }

        // selection : Filter for CursorLoader
        switch (mimeType) {
            case TEXT_IMAGE_AUDIO:
                StringBuilder sbTextImage = new StringBuilder();

                // Keeps memos where any of stripped content, display content or title is non-blank
                // after trimming, or where image data or a voice file UUID is present. A memo
                // whose only text is spaces is excluded.
                sbTextImage
                        .append(" AND (")
                        .append("LTRIM(RTRIM(")
                        .append("memo")
                        .append('.')
                        .append("strippedContent")
                        .append("))")
                        .append(" <>''").append("OR LTRIM(RTRIM(").append("memo").append('.')
                        .append("display_Content").append("))").append(" <>''").append("OR LTRIM(RTRIM(")
                        .append("memo").append('.').append("title").append("))").append(" <>''")
                        .append(" OR ").append("_data").append(" <>''").append(" OR ")
                        .append("memo").append('.').append("vrfileUUID").append(" <>'')");
                // Each filter starts with " AND", so it must follow the "isDeleted IS 0" clause,
                // which keeps deleted memos out of every pick list.
                mStrSelection = "isDeleted" + " IS 0" + sbTextImage.toString();
                break;

            case TEXT_PLAIN:
                StringBuilder sbText = new StringBuilder();
                sbText.append(" AND ")
                        .append("LTRIM(RTRIM(")
                        .append("memo")
                        .append('.')
                        .append("strippedContent")
                        .append("))")
                        .append(" <>''");
                mStrSelection = "isDeleted" + " IS 0" + sbText.toString();
                break;

            case IMAGE_ALL:
                StringBuilder sbImage = new StringBuilder();

                sbImage.append(" AND ").append("memo").append('.').append("_data").append(" <>''");
                mStrSelection = "isDeleted" + " IS 0" + sbImage.toString();
                break;

            case AUDIO_ALL:
            case AUDIO_MP4:
                StringBuilder sbAudio = new StringBuilder();

                sbAudio.append(" AND ").append("memo").append('.').append("vrfileUUID")
                        .append(" <>''");
                mStrSelection = "isDeleted" + " IS 0" + sbAudio.toString();
                break;

            default:
                break;
        }

        if (mActionMode != null) {
            mActionMode.finish();
            mIsActionMode = false;
        }
        // this makes a list refresh with the new selection
        getLoaderManager().restartLoader(1000, null, this);

        if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
            mAbsListView.setChoiceMode(2);
            mActionModeCallback = new ActionModeCallback();
            mAbsListView.setMultiChoiceModeListener(mActionModeCallback);
            mAbsListView.setOnItemClickListener(new TwAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwAdapterView<?> arg0, View arg1, int position, long id) {
                    // Clicks toggle an item only while the action mode is active. Otherwise they
                    // are ignored.
                    if (mIsActionMode && mActionMode != null)
                        mActionModeCallback.onItemCheckedStateChanged(mActionMode, position, id, false);
                }
            });

            Handler h = new Handler();

            // The action mode, focus and storage permission request (code 14) are deferred by 300
            // ms on a handler tied to the current thread.
            h.postDelayed(new Runnable() {

                public void run() {
                    startActionMode();
                    if (mSelectAllLayout != null)
                        mSelectAllLayout.requestFocus();
                    Utils.checkPermission(getActivity(), Utils.mWRITE_EXTERNAL_STORAGE_PERMISSION, 14);
                }
            }, 300);
        } else {
            mAbsListView.setOnItemClickListener(new TwAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwAdapterView<?> arg0, View arg1, final int arg2, long id) {
                    Activity activity = getActivity();
                    String pkgName = activity.getCallingPackage();
                    Intent requestIntent = new Intent();

                    // The search view is collapsed before a result is returned.
                    if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {
                        mMenuSearch.collapseActionView();
                    }

                    // For widget check UUID
                    if (mIsWidgetPick) {
                        Intent result_intent = new Intent("com.sec.android.widgetapp.MEMO_SAVE");
                        ArrayList<Integer> ids = new ArrayList<Integer>();
                        ids.add((int) id);
                        ArrayList<String> UUIDList;
                        UUIDList = getUUIDs(ids);
                        if (UUIDList != null) {
                            result_intent.putExtra("memo_uuid", UUIDList.get(0));
                            result_intent.putExtra("appWidgetId", mWidgetID);
                            getActivity().sendBroadcast(result_intent);
                        }
                    }

                    if (mIsMemoPick) {
                        // for Pick memo
                        Intent resultintent = new Intent();

                        resultintent.putExtra("memo_pick_id", (int) id);
                        resultintent.putExtra("memo_pick_title", getTitle(id));
                        resultintent.putExtra("memo_pick_contents", getText(id));
                        resultintent.putExtra("memo_pick_contents_with_tag", getTextWithTag(id));
                        resultintent.putExtra("memo_pick_date_time", getDateTime(id));

                        Uri voiceUri = getVoiceUri(id);
                        if (voiceUri != null) {
                            resultintent.putExtra("memo_pick_voice_uri", voiceUri.toString());
                        }

                        activity.setResult(Activity.RESULT_OK, resultintent);
                        // Cleared after one result, so a later click in this fragment falls
                        // through to the other branches.
                        mIsMemoPick = false;

                    } else if (mIsTaskPick) {
                        // For EdgeViewTask

                        Uri uri = ContentUris.withAppendedId(MemoContract.BASE_URI_MEMO, id);

                        Intent intent = new Intent().setClass(activity.getApplicationContext(), MemoContentActivity.class);
                        intent.putExtra("from_task", true);
                        // URI
                        intent.setData(uri);
                        intent.putExtra("MemoContentFragmentisFromDragListener", false);
                        // The editor opens in a fresh task, and any activities already in that
                        // task are cleared.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // Both icons are drawn at their intrinsic size, so each drawable needs a
                        // positive width and height. createBitmap rejects zero or negative sizes.
                        Drawable d = getResources().getDrawable(R.drawable.memo_edge_view_memo_icon_new, null);
                        Bitmap iconBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(iconBitmap);
                        d.setBounds(0, 0, c.getWidth(), c.getHeight());
                        d.draw(c);

                        d = getResources().getDrawable(R.mipmap.ic_launcher, null);
                        Bitmap iconBitmapSmall = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                        c = new Canvas(iconBitmapSmall);
                        d.setBounds(0, 0, c.getWidth(), c.getHeight());
                        d.draw(c);

                        requestIntent.putExtra("com.samsung.android.execute.extra.ICON", iconBitmap);
                        requestIntent.putExtra("com.samsung.android.execute.extra.SMALLICON", iconBitmapSmall);
                        requestIntent.putExtra("com.samsung.android.execute.extra.INTENT", intent);

                        String displayName = getTitle(id);
                        // Falls back to the memo's plain text when the title is null or empty, so
                        // the shortcut still gets a name.
                        if (displayName == null || displayName.isEmpty()) {
                            displayName = getText(id);
                        }

                        requestIntent.putExtra("com.samsung.android.execute.extra.NAME", displayName);
                        activity.setResult(Activity.RESULT_OK, requestIntent);

                    } else { // Pick One
                        switch (mimeType) {
                            case TEXT_PLAIN:
                                requestIntent.setType("text/plain");

                                String subject = getTitle(id);
                                String text = getText(id);

                                if (!TextUtils.isEmpty(text)) {
                                    text = text.replace("\t", "");
                                }

                                if (text.isEmpty()) {
                                    text = subject;
                                }

                                requestIntent.putExtra(Intent.EXTRA_TEXT, text);
                                requestIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                                // Subject and text are joined with no separator. Title "Hi" with
                                // body "there" gives "Hithere"; with an empty body the text falls
                                // back to the subject, giving "HiHi".
                                requestIntent.putExtra("result", subject + text);
                                break;

                            case TEXT_IMAGE_AUDIO:
                                requestIntent.setType("text/plain");

                                subject = getTitle(id);
                                text = getText(id);

                                if (!TextUtils.isEmpty(text)) {
                                    text = text.replace("\t", "");
                                }

                                requestIntent.putExtra(Intent.EXTRA_TEXT, text);
                                requestIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                                ArrayList<Uri> imageUriList = getImageUriList(id);
                                if (imageUriList != null) {
                                    if (imageUriList.size() > 0) {
                                        requestIntent.setType("image/*");
                                    }
                                    Uri uriPlay = getVoiceUri(id);
                                    if (uriPlay != null && !uriPlay.equals(Uri.EMPTY)) {
                                        // The voice entry is rebuilt under BASE_URI_FILE from the
                                        // string form of the stored voice URI, so the receiver
                                        // reads it through the memo provider.
                                        Uri voiceUri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE,
                                                uriPlay.toString());
                                        imageUriList.add(voiceUri);
                                        if (imageUriList.size() == 1) {
                                            requestIntent.setType("audio/mp4");
                                        }
                                    }
                                    if (imageUriList.size() > 0) {
                                        requestIntent.setData(imageUriList.get(0));
                                        requestIntent.setType("image/*");
                                        // Read access is granted per URI to the calling package.
                                        // getCallingPackage is null unless this activity was
                                        // started for a result, and then no grant is made.
                                        for (Uri uri : imageUriList) {
                                            if (pkgName != null) {
                                                activity.grantUriPermission(pkgName, uri,
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            }
                                        }
                                        requestIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
                                    }
                                }
                                break;

                            case IMAGE_ALL:
                                requestIntent.setType("image/*");

                                imageUriList = getImageUriList(id);
                                if (imageUriList != null) {
                                    requestIntent.setData(imageUriList.get(0));
                                    for (Uri uri : imageUriList) {
                                        if (pkgName != null) {
                                            activity.grantUriPermission(pkgName, uri,
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }
                                    }
                                }
                                requestIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
                                break;

                            case AUDIO_ALL:
                            case AUDIO_MP4:
                                requestIntent.setType("audio/mp4");

                                Uri uriPlay = getVoiceUri(id);
                                if (uriPlay != null) {
                                    if (pkgName != null) {
                                        activity.grantUriPermission(pkgName, uriPlay,
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    requestIntent.setData(uriPlay);
                                }
                                break;

                            default:
                                break;
                        }

                        // APPLICATION_MEMO sets no result here and, as checked below, also keeps
                        // the fragment open. Every other type returns a result and removes the
                        // fragment.
                        if (mimeType != MIME_TYPE.APPLICATION_MEMO) {
                            activity.setResult(Activity.RESULT_OK, requestIntent);
                        }
                    }

                    if (mimeType != MIME_TYPE.APPLICATION_MEMO) {
                        mFragmentAction.onFragmentSuicide(getTag());
                    }
                }
            });
        }

        // The picker flag is cleared once the click handling for this pick has been installed.
        Main.mIsUiPickerMode = false;
    }

    /**
     * Each lookup helper logs a MemoDataHandlerException and returns a default. This is null for
     * the UUID list, image list and voice URI, and "" for title, content and date.
     */
    private ArrayList<String> getUUIDs(ArrayList<Integer> ids) {
        ArrayList<String> UUIDList;
        try {
            UUIDList = MemoDataHandler.getMemoUUIDs(getActivity(), ids);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getUUIDs", e);
            UUIDList = null;
        }

        return UUIDList;
    }

    private String getTitle(long id) {
        String title = "";

        try {
            title = MemoDataHandler.getMemoTitle(getActivity(), (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getText", e);
        }

        return title;
    }

    private String getText(long id) {
        String content = "";

        try {
            content = MemoDataHandler.getContent(getActivity(), (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getText", e);
        }

        // Content is converted from HTML to plain text, while getTextWithTag returns the stored
        // content unchanged.
        return HtmlUtil.getPlainTextFromHTML(content, getActivity(), null, -1L);
    }

    private String getTextWithTag(long id) {
        String content = "";

        try {
            content = MemoDataHandler.getContent(getActivity(), (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getText", e);
        }

        return content;
    }

    private String getDateTime(long id) {
        String title = "";

        try {
            title = MemoDataHandler.getDateTime(getActivity(), (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getDateTime", e);
        }

        return title;
    }

    private Uri getVoiceUri(long id) {
        Uri voiceUri = null;

        try {
            voiceUri = MemoDataHandler.getVoiceUri(getActivity(), (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getVoiceUri", e);
        }

        return voiceUri;
    }

    private ArrayList<Uri> getImageUriList(long id) {
        ArrayList<Uri> imageUriList;

        try {
            imageUriList = ImageUtil.getImageUriList(MemoDataHandler.getContent(getActivity(), (int) id));
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getImageUris", e);
            imageUriList = null;
        }

        return imageUriList;
    }

    private boolean isFavoriteMemo() {
        // Category type 1 is the favourites view, matching case 1 in updateSpinnerTitle.
        return mCategoryType == 1;
    }

    protected CustomSpinnerAdapter getCursorAdapter() {
        // Shows the _display_name column and starts with no cursor until one is swapped in.
        return new CustomSpinnerAdapter(getActivity(), R.layout.simple_spinner_item, null,
                new String[] { CATEGORY_PROJECTION[2] }, new int[] { R.id.simple_spinner_text }, 0);
    }

    private void updateSpinnerTitle() {
        if (mSpinnerText != null) {
            // Type 0 shows all memos and clears the category UUID, 1 is favourites and 2 is none.
            // Any other type uses mStrCategoryTitle, and if that is null the spinner text is left
            // unchanged.
            switch (mCategoryType) {
            case 0:
                mStrCategoryUUID = "";
                mSpinnerText.setText(mActivity.getResources().getString(R.string.category_memos));
                mSpinnerActionBarView.setContentDescription(getString(R.string.view) + " " + getString(R.string.filters)
                        + ", " + getString(R.string.dropdown_list) + ", " + getString(R.string.category_memos));
                break;
            case 1:
                mSpinnerText.setText(mActivity.getResources().getString(R.string.category_favorite));
                mSpinnerActionBarView
                        .setContentDescription(getString(R.string.category_favorite) + ", "
                                + getString(R.string.dropdown_list));
                break;
            case 2:
                mSpinnerText.setText(mActivity.getResources().getString(R.string.none));
                mSpinnerActionBarView.setContentDescription(getString(R.string.none) + ", "
                        + getString(R.string.dropdown_list));
                break;
            default:
                if (mStrCategoryTitle != null) {
                    mSpinnerText.setText(mStrCategoryTitle);
                    mSpinnerActionBarView.setContentDescription(mStrCategoryTitle + ", "
                            + getString(R.string.dropdown_list));
                }
                break;
            }
        }
    }

    /**
     * Static, so one value is shared by every instance of this fragment and read by both
     * isFavoriteMemo and updateSpinnerTitle.
     */
    public static int mCategoryType;
}
