package com.samsung.android.app.memo.control.ui.list;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.ExternalPicker;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.ImageLoader;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.app.memo.view.list.CheckBoxSpan;
import java.util.ArrayList;

public class MemoListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {
    /**
     * Maps memo id, narrowed to int, to the absolute image path. It is filled in while rows are
     * bound.
     */
    private SparseArray<String> mAllThumbHash;
    protected Activity mActivity;
    private ArrayList<Integer> mCheckBoxIds;
    private FragmentActionInterface mFragmentAction;
    private SparseBooleanArray mSelectedItemsIds;
    private String mStrQuery;
    private String title;


    /**
     * Row view holder. The voice and favorite icons live in a view stub, so they are looked up in
     * bindView rather than here.
     */
    private static class ListItemTag {
        public CheckBox checkbox_list;
        public ViewGroup container;
        public ImageView favoriteIcon;
        public TextView snippet;
        public TextView title;
        public ImageView voiceIcon;
        public RelativeLayout root;
        public ImageView thumbView;

        static void setTag(View view) {
            ListItemTag tag = new ListItemTag(view);
            view.setTag(tag);
        }

        ListItemTag(View view) {
            this.title = (TextView) view.findViewById(R.id.memo_list_title);
            this.snippet = (TextView) view.findViewById(R.id.memo_list_contents);
            this.thumbView = (ImageView) view.findViewById(R.id.memo_list_image);
            this.checkbox_list = (CheckBox) view.findViewById(R.id.list_item_cb);
            this.container = (ViewGroup) view.findViewById(R.id.memo_item_container);
            this.root = (RelativeLayout) view.findViewById(R.id.memo_item_container_parent);
        }
    }

    private boolean mIsActionMode;
    private boolean mIsLandscape;
    private boolean mIsCheckboxShowing;

    private class ListCursorAdapter extends CursorAdapter {
        int contentMaxLineCount;
        private final boolean isTablet;
        private Context mContext;
        private int mTitleTextSize;
        ListItemTag t;
        private int mContentEndMargin;
        private int mContentEndMarginWithImage;
        private int mContentEndMarginWithVoice;
        private int mItemHeight;
        private long mSelectedMemoId;
        private String noText;
        private boolean cornerRound;
        private ImageLoader imageLoader;
        private int taskPadding;
        String talkBackUnCheck;
        String talkBackCheck;

        /**
         * Font levels 7 to 10 select a larger title size. Any other level leaves the current size
         * unchanged.
         */
        public void updateTitleFontSize() {
            int mLargerFontLevel = Settings.Global.getInt(this.mContext.getContentResolver(), "font_size", 0);
            switch (mLargerFontLevel) {
                case 7:
                    this.mTitleTextSize = R.dimen.memo_list_item_title_text_size_larger_font_level_first;
                    break;
                case 8:
                    this.mTitleTextSize = R.dimen.memo_list_item_title_text_size_larger_font_level_second;
                    break;
                case 9:
                    this.mTitleTextSize = R.dimen.memo_list_item_title_text_size_larger_font_level_third;
                    break;
                case 10:
                    this.mTitleTextSize = R.dimen.memo_list_item_title_text_size_larger_font_level_fourth;
                    break;
                default:
                    break;
            }
        }

        // Turns the <CHECK state=...> task tags into check box spans, one task per line.
        public Spannable convertDisplayToSpan(String str) {
            // Worked example: "<CHECK state=true>Milk</CHECK>Buy" gives "Milk" with a ticked box,
            // strikethrough and grey color, then "\nBuy". The tag opener is 13 characters and the
            // closer is 8, so the state text is read from 13 to 17 and the task runs from 18 to
            // 22.
            SpannableStringBuilder out = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(str)) {
                int strlen = "<CHECK state=".length();
                int startpos = 0;
                int tagpos = 0;
                tagpos = str.indexOf("<CHECK state=", tagpos);
                if (tagpos < 0) {
                    out.append(str);
                } else {
                    int taskpos = 0;
                    if (tagpos != 0) {
                        out.append(str.subSequence(0, tagpos));
                    }
                    while (tagpos >= 0) {
                        startpos = str.indexOf(">", tagpos + 1);
                        // Only "true", in any letter case, counts as ticked. Any other state text
                        // shows the task as unticked.
                        boolean isChecked = Boolean.parseBoolean((String) str.subSequence(tagpos + strlen, startpos));
                        startpos++;
                        tagpos = str.indexOf("</CHECK>", startpos);
                        // A task with no closing tag ends at the next opening tag, or at the end
                        // of the string if there is none.
                        if (tagpos < 0) {
                            if (str.indexOf("<CHECK state=", startpos) < 0) {
                                tagpos = str.length();
                            } else {
                                tagpos = str.indexOf("<CHECK state=", startpos);
                            }
                        }
                        int outStart = out.length();
                        if (isChecked) {
                            String strtask = str.substring(startpos, tagpos);
                            if (TextUtils.isEmpty(strtask.trim())) {
                                out.append(this.noText);
                            } else {
                                out.append(strtask);
                            }
                            // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text added later does not
                            // pick up these spans. Ticked tasks get the box, a strikethrough and
                            // the grey color.
                            out.setSpan(new CheckBoxSpan(getResources().getDrawable(R.drawable.memo_list_checked_with_tint), this.taskPadding), outStart, out.length(), 33);
                            out.setSpan(new StrikethroughSpan(), outStart, out.length(), 33);
                            out.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.memo_list_checked_font_color_m)), outStart, out.length(), 33);
                            taskpos = tagpos;
                        } else {
                            String strtask = str.substring(startpos, tagpos);
                            if (TextUtils.isEmpty(strtask.trim())) {
                                out.append(this.noText);
                                // A blank unticked task shows the placeholder in grey. An unticked
                                // task with text gets only the box.
                                out.setSpan(new CheckBoxSpan(getResources().getDrawable(R.drawable.memo_list_unchecked_with_tint), this.taskPadding), outStart, out.length(), 33);
                                out.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.memo_list_checked_font_color_m)), outStart, out.length(), 33);
                                taskpos = tagpos;
                            } else {
                                out.append(strtask);
                                out.setSpan(new CheckBoxSpan(getResources().getDrawable(R.drawable.memo_list_unchecked_with_tint), this.taskPadding), outStart, out.length(), 33);
                                taskpos = tagpos;
                            }
                        }
                        int tempStart = taskpos + "</CHECK>".length();
                        tagpos = str.indexOf("<CHECK state=", taskpos);
                        // The newline goes in before the text between two tasks. That text
                        // therefore ends up on the same line as the next task, not after the
                        // previous one.
                        if (tagpos != -1) {
                            out.append("\n");
                        }
                        if (tempStart != tagpos && tagpos > tempStart) {
                            String tempString = str.substring(tempStart, tagpos);
                            // Text between tasks is dropped when it is only whitespace, so blank
                            // lines between tasks are not shown.
                            if (!(tempString == null || tempString.trim().equals(""))) {
                                out.append(tempString);
                            }
                            tempStart = tagpos;
                        }
                        // If there was text between tasks, this holds the next tag's position.
                        // Otherwise it points just past the closing tag, which is where trailing
                        // text starts.
                        taskpos = tempStart;
                    }
                    // Text after the last task always goes on a new line.
                    if (taskpos < str.length()) {
                        out.append("\n");
                        out.append(str.substring(taskpos));
                    }
                }
            }
            return out;
        }

        public Spannable getDisplaytext(Context context, CharSequence charSequence) {
            // The text is trimmed first, so whitespace before the first tag does not become a
            // separate leading line.
            return convertDisplayToSpan(charSequence.toString().trim());
        }

        public StringBuilder getDisplaytextForTalkback(Context context, String charSequence) {
            // Spoken form of the same markup. It uses no spans and no newlines, and puts the
            // ticked or unticked string after each task. Unlike the display form, text between
            // tasks is kept even when it is blank.
            StringBuilder out = new StringBuilder();
            if (!TextUtils.isEmpty(charSequence)) {
                int strlen = "<CHECK state=".length();
                int startpos = 0;
                int tagpos;
                int tempStart = 0;
                int taskpos;
                tagpos = 0;
                tagpos = charSequence.indexOf("<CHECK state=", tagpos);
                if (tagpos < 0) {
                    out.append(charSequence);
                } else {
                    if (tagpos != 0) {
                        out.append(charSequence.subSequence(0, tagpos));
                    }
                    while (tagpos >= 0) {
                        startpos = charSequence.indexOf(">", tagpos + 1);
                        boolean isChecked = Boolean.parseBoolean((String) charSequence.subSequence(tagpos + strlen, startpos));
                        startpos++;
                        tagpos = charSequence.indexOf("</CHECK>", startpos);
                        if (tagpos < 0) {
                            if (charSequence.indexOf("<CHECK state=", startpos) < 0) {
                                tagpos = charSequence.length();
                            } else {
                                tagpos = charSequence.indexOf("<CHECK state=", startpos);
                            }
                        }
                        if (isChecked) {
                            String strtask = charSequence.substring(startpos, tagpos);
                            if (TextUtils.isEmpty(strtask.trim())) {
                                out.append(this.noText);
                            } else {
                                out.append(strtask);
                            }
                            out.append(this.talkBackCheck);
                            taskpos = tagpos;
                        } else {
                            String strtask = charSequence.substring(startpos, tagpos);
                            if (TextUtils.isEmpty(strtask.trim())) {
                                out.append(this.noText);
                            } else {
                                out.append(strtask);
                            }
                            out.append(this.talkBackUnCheck);
                            taskpos = tagpos;
                        }
                        tempStart = taskpos + "</CHECK>".length();
                        tagpos = charSequence.indexOf("<CHECK state=", taskpos);
                        if (tempStart != tagpos && tagpos > tempStart) {
                            out.append(charSequence.substring(tempStart, tagpos));
                            tempStart = tagpos;
                        }
                    }
                    if (tempStart < charSequence.length()) {
                        out.append(charSequence.substring(tempStart));
                    }
                }
            }
            return out;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // List rows are recycled, so every branch below has to set visibility, checked state,
            // margins, background and bitmap in both directions. Otherwise a row keeps values from
            // the memo it showed before.
            this.t = (ListItemTag) view.getTag();
            // The cursor columns are read by position. Changing the projection order breaks every
            // read here.
            String title = cursor.getString(4).trim();
            String content = cursor.getString(5);
            String str = cursor.getString(6);
            String voiceData = cursor.getString(7);
            String imageData = Utils.getAbsolutePath(context, cursor.getString(8));
            String filePath = FileHelper.getPrivateFilePath(cursor.getString(1));
            String noTextContent = content.replaceAll(" ", "");
            Utils.toCurrentTimeOrDate(cursor.getLong(2));
            boolean isFavorite = cursor.getInt(10) == 1;
            boolean isVoice = !TextUtils.isEmpty(voiceData);
            boolean isImage = !TextUtils.isEmpty(imageData);
            this.t.snippet.setVisibility(View.VISIBLE);
            this.t.title.setVisibility(View.VISIBLE);
            long id = cursor.getLong(0);
            if (id > -1 && imageData != null) {
                MemoListFragment.this.mAllThumbHash.put((int) id, imageData);
            }
            this.t.container.getLayoutParams().height = this.mItemHeight;
            // getDimension returns pixels, so unit 0 (TypedValue.COMPLEX_UNIT_PX) keeps it from
            // being scaled again.
            this.t.title.setTextSize(0, context.getResources().getDimension(this.mTitleTextSize));
            if (this.t.checkbox_list != null) {
                if (MemoListFragment.this.mIsCheckboxShowing) {
                    this.t.checkbox_list.setVisibility(View.VISIBLE);
                    if (MemoListFragment.this.mCheckBoxIds == null || !MemoListFragment.this.mCheckBoxIds.contains(cursor.getInt(0))) {
                        this.t.checkbox_list.setChecked(false);
                    } else {
                        this.t.checkbox_list.setChecked(true);
                    }
                } else {
                    this.t.checkbox_list.setVisibility(View.GONE);
                    this.t.checkbox_list.setChecked(false);
                }
            }
            RelativeLayout.LayoutParams titleLayout = (RelativeLayout.LayoutParams) this.t.title.getLayoutParams();
            RelativeLayout.LayoutParams contentLayout = (RelativeLayout.LayoutParams) this.t.snippet.getLayoutParams();
            contentLayout.topMargin = 0;
            // The placeholder is shown only when there is no title, no content apart from spaces,
            // and no task tag. Spaces are removed before the emptiness check.
            if (TextUtils.isEmpty(noTextContent.trim()) && TextUtils.isEmpty(title) && !hasTask(str)) {
                // Style 1 is Typeface.BOLD.
                this.t.title.setTypeface(Typeface.create("sec-roboto-light", 1));
                this.t.title.setText(R.string.no_text);
                this.t.title.setTextColor(getResources().getColor(R.color.memo_list_checked_font_color_m));
                this.t.snippet.setVisibility(View.GONE);
            } else {
                // With no title, the snippet takes its place: it gets a top margin and one extra
                // line.
                if (TextUtils.isEmpty(title)) {
                    this.t.title.setVisibility(View.GONE);
                    contentLayout.topMargin = (int) view.getResources().getDimension(R.dimen.memo_list_item_contents_margin_top);
                    this.t.snippet.setMaxLines(this.contentMaxLineCount + 1);
                } else {
                    this.t.title.setText(title);
                    this.t.snippet.setMaxLines(this.contentMaxLineCount);
                    this.t.title.setTypeface(Typeface.create("sec-roboto-light", 1));
                    this.t.title.setTextColor(getResources().getColor(R.color.memo_list_item_title_text_color_m));
                }
                if (TextUtils.isEmpty(content) && !hasTask(str)) {
                    this.t.snippet.setVisibility(View.GONE);
                } else {
                    // The snippet is built from column 6 with its task markup, not from the plain
                    // content column.
                    this.t.snippet.setText(getDisplaytext(MemoListFragment.this.mActivity, str));
                    if (!this.isTablet) {
                        String checkedMsg;
                        if (MemoListFragment.this.mIsActionMode) {
                            if (this.t.checkbox_list.isChecked()) {
                                checkedMsg = MemoListFragment.this.getResources().getString(R.string.task_selected);
                            } else {
                                checkedMsg = MemoListFragment.this.getResources().getString(R.string.task_not_selected);
                            }
                            this.t.root.setContentDescription(new StringBuilder().append(getDisplaytextForTalkback(MemoListFragment.this.mActivity, str)).append(checkedMsg).toString());
                        } else {
                            this.t.snippet.setContentDescription(getDisplaytextForTalkback(MemoListFragment.this.mActivity, str));
                        }
                    }
                }
            }
            // The icon stub is inflated only for memos that need it. After inflating, that id no
            // longer finds a ViewStub, so a recycled row is not inflated twice. The icons then
            // stay in the tag, and the blocks below hide them when they are not needed.
            if (isVoice || isFavorite) {
                View imageStub = view.findViewById(R.id.list_voice_favorite_stub);
                if (imageStub instanceof ViewStub) {
                    ((ViewStub) imageStub).inflate();
                }
                this.t.voiceIcon = (ImageView) view.findViewById(R.id.memo_list_voice_icon);
                this.t.favoriteIcon = (ImageView) view.findViewById(R.id.memo_list_favorite_icon);
            }
            if (this.t.favoriteIcon != null) {
                int i;
                ImageView imageView = this.t.favoriteIcon;
                if (isFavorite) {
                    i = View.VISIBLE;
                } else {
                    i = View.GONE;
                }
                imageView.setVisibility(i);
                if (Utils.isRTLlanguage()) {
                    this.t.favoriteIcon.setScaleX(-1.0f);
                }
            }
            if (this.t.voiceIcon != null) {
                int i2;
                ImageView imageView2 = this.t.voiceIcon;
                if (isVoice) {
                    i2 = View.VISIBLE;
                } else {
                    i2 = View.GONE;
                }
                imageView2.setVisibility(i2);
                if (isImage) {
                    // The voice icon gets a background only when it sits over a thumbnail.
                    this.t.voiceIcon.setBackground(view.getResources().getDrawable(R.drawable.list_voice_background));
                } else {
                    this.t.voiceIcon.setBackground(null);
                }
            }
            // The end margin reserves room for the thumbnail or the voice icon so the text does
            // not run under them.
            if (isImage) {
                titleLayout.setMarginEnd(this.mContentEndMarginWithImage);
                contentLayout.setMarginEnd(this.mContentEndMarginWithImage);
                this.t.thumbView.setVisibility(View.VISIBLE);
                this.imageLoader.loadImage(imageData, this.t.thumbView);
            } else {
                if (isVoice) {
                    titleLayout.setMarginEnd(this.mContentEndMarginWithVoice);
                    contentLayout.setMarginEnd(this.mContentEndMarginWithVoice);
                } else {
                    titleLayout.setMarginEnd(this.mContentEndMargin);
                    contentLayout.setMarginEnd(this.mContentEndMargin);
                }
                this.t.thumbView.setVisibility(View.GONE);
                // The old bitmap is cleared so a recycled row does not show the previous memo's
                // image.
                this.t.thumbView.setImageBitmap(null);
            }
            // The selected card background is used only on tablets in landscape, and never inside
            // ExternalPicker.
            if (id == this.mSelectedMemoId && this.isTablet && MemoListFragment.this.mIsLandscape && !(MemoListFragment.this.getActivity() instanceof ExternalPicker)) {
                this.t.container.setBackground(MemoListFragment.this.getResources().getDrawable(R.drawable.card_selected_background));
            } else {
                this.t.container.setBackground(MemoListFragment.this.getResources().getDrawable(R.drawable.card_background));
            }
            // This must come after the title and snippet text are set, because
            // highlightSearchResult reads the text back from the views in t.
            if (MemoListFragment.this.mStrQuery != null && MemoListFragment.this.mStrQuery.length() > 0) {
                if (Features.isTablet()) {
                    MemoListFragment.this.mFragmentAction.updateSearchString(MemoListFragment.this.mStrQuery);
                }
                highlightSearchResult();
            }
            if (Utils.isHoveringUI(MemoListFragment.this.getActivity())) {
                // Content under 100 characters gets no hover listener. Content of exactly 100
                // characters gets the listener, but no popup text is set for it.
                if (content.trim().length() < 100) {
                    view.setOnHoverListener(null);
                    view.setHovered(false);
                } else {
                    view.setOnHoverListener(this.mOnHoverListener);
                }
                if (content.trim().length() > 100) {
                    setHoverPopupContents(this.t.snippet, content.trim(), noTextContent);
                } else if (this.t.snippet.getHoverPopupWindow() != null) {
                    setHoverPopupContents(this.t.snippet, "", noTextContent);
                }
                setHoverPopupThumb(this.t.thumbView, filePath);
            }
        }

        /**
         * Creating an adapter clears the selected item ids.
         */
        public ListCursorAdapter(Context context, Cursor c, int flags, ImageLoader imageLoader) {
            super(context, c, flags);
            this.isTablet = Features.isTablet();
            this.talkBackUnCheck = MemoListFragment.this.getString(R.string.checkbox_not_ticked);
            this.talkBackCheck = MemoListFragment.this.getString(R.string.checkbox_ticked);
            this.contentMaxLineCount = 2;
            this.mSelectedMemoId = -1;
            this.mItemHeight = 0;
            this.mTitleTextSize = R.dimen.memo_list_item_title_text_size;
            this.cornerRound = true;
            this.mContentEndMargin = 0;
            this.mContentEndMarginWithVoice = 0;
            this.mContentEndMarginWithImage = 0;
            this.mContext = context;
            this.imageLoader = imageLoader;
            if (MemoListFragment.this.mSelectedItemsIds != null) {
                MemoListFragment.this.mSelectedItemsIds.clear();
            } else {
                MemoListFragment.this.mSelectedItemsIds = new SparseBooleanArray();
            }
            this.noText = MemoListFragment.this.getString(R.string.no_text);
            Resources res = context.getResources();
            // If resources are missing, the defaults stay in place: 2 lines, zero margins, height
            // 0, rounded corners, and the image loader is not updated.
            if (res != null) {
                this.taskPadding = (int) res.getDimension(R.dimen.memo_list_task_padding_right);
                this.contentMaxLineCount = res.getInteger(R.integer.memo_list_item_max_lines);
                this.mContentEndMargin = (int) res.getDimension(R.dimen.memo_list_item_contents_margin_right);
                this.mContentEndMarginWithVoice = (int) res.getDimension(R.dimen.memo_list_item_contents_margin_end_with_voice);
                this.mContentEndMarginWithImage = (int) res.getDimension(R.dimen.memo_list_item_contents_margin_end_with_image);
                int scaledHeight = res.getDimensionPixelSize(R.dimen.memo_list_item_container_height);
                int fixedHeight = res.getDimensionPixelSize(R.dimen.memo_list_item_container_min_height);
                // The row height is the larger of the two sizes. For example, 120 px scaled and 96
                // px minimum gives 120 px, and that turns rounded corners off. Corners stay round
                // only when the row is at its minimum height.
                if (fixedHeight > scaledHeight) {
                    scaledHeight = fixedHeight;
                }
                this.mItemHeight = scaledHeight;
                if (this.mItemHeight > fixedHeight) {
                    this.cornerRound = false;
                }
                this.imageLoader.setCornerRadiusState(this.cornerRound);
            }
            // Called last so that it can replace the default title size set above.
            updateTitleFontSize();
        }

        /**
         * Works on t, the tag bound most recently, so it is only correct when called from bindView
         * right after t is set. The 300 and 100 caps only decide whether the count is non-zero.
         */
        private void highlightSearchResult() {
            if (this.t != null && MemoListFragment.this.mStrQuery != null && MemoListFragment.this.mStrQuery.trim().length() != 0 && this.t.title != null && this.t.snippet != null) {
                String queryQString = MemoListFragment.this.mStrQuery;
                String contents = this.t.snippet.getText().toString();
                String title = this.t.title.getText().toString();
                int contentCount = this.t.snippet.getText().length() > 300 ? 300 : contents.length();
                int titleCount = this.t.title.getText().length() > 100 ? 100 : title.length();
                if (contentCount > 0) {
                    Utils.highlightTextForList(queryQString, this.t.snippet);
                }
                if (titleCount > 0) {
                    Utils.highlightTextForList(queryQString, this.t.title);
                }
            }
        }

        /**
         * Only the exact lowercase forms count here, although display parsing accepts any state
         * text.
         */
        private boolean hasTask(String content) {
            return content.contains("<CHECK state=true>") || content.contains("<CHECK state=false>");
        }

        /**
         * The popup is filled only when there is non-space content. The hover listener is then
         * replaced with one that passes every event on.
         */
        private void setHoverPopupContents(View v, String text, String noTextContent) {
            if (Utils.isHoveringUI(MemoListFragment.this.getActivity())) {
                if (v.getHoverPopupWindow() != null && !TextUtils.isEmpty(noTextContent)) {
                    v.setHoverPopupType(2);
                    v.getHoverPopupWindow().setContent(text);
                    v.setOnHoverListener(new View.OnHoverListener() {
                        public boolean onHover(View v, MotionEvent event) {
                            return false;
                        }
                    });
                }
            }
        }

        private View.OnHoverListener mOnHoverListener = new View.OnHoverListener() {
            // Actions 7 and 9 are hover move and hover enter. For a mouse (tool type 3) the event
            // is consumed and the hover state is left alone. A finger hovers only when the
            // finger_air_view setting is non-zero, and a stylus (tool type 2) never sets it. Any
            // other action clears it.
            public boolean onHover(View v, MotionEvent event) {
                boolean z = true;
                int toolType = event.getToolType(0);
                boolean fingerHoverEnable;
                if (Settings.System.getInt(MemoListFragment.this.mActivity.getContentResolver(), "finger_air_view", 0) != 0) {
                    fingerHoverEnable = true;
                } else {
                    fingerHoverEnable = false;
                }
                switch (event.getAction()) {
                    case 7:
                    case 9:
                        if (toolType != 3) {
                            if (fingerHoverEnable) {
                                v.setHovered(true);
                            } else {
                                v.setHovered(false);
                            }
                            if (toolType == 2) {
                                v.setHovered(false);
                            }
                            break;
                        }
                        return z;
                    default:
                        v.setHovered(false);
                        break;
                }
                return false;
            }
        };
    }
}
