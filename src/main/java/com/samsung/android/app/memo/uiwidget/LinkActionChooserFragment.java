/*
 * Shows a chooser dialog of actions for a link tapped in a memo and runs the one the user picks.
 * newInstance puts the URL and display text in the fragment arguments, but stores the context and
 * the all-day flag in static fields. All instances share those statics, and the actions and their
 * titles read them. onCreateDialog reads the arguments and fills an ArrayAdapter with Action
 * constants chosen by the URL prefix and by device state. Copy is always added last. Tapping a row
 * calls that Action's execute with the activity, the URL and the text.
 */
package com.samsung.android.app.memo.uiwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.clipboardproxy.ClipProxyData;
import com.samsung.android.app.memo.clipboardproxy.ClipboardEXProxy;
import com.samsung.android.app.memo.util.Utils;

import java.util.Date;
import java.util.List;

/**
 * when link text is clicked, this dialog will show
 */
public class LinkActionChooserFragment extends DialogFragment implements
        DialogInterface.OnClickListener {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TEXT = "text";
    private ArrayAdapter<Action> mAdapter;
    private String mStrUrl, mStrText;
    /**
     * Static, so the last newInstance call decides the context for every instance. Action titles
     * and several actions use it, so newInstance must run before the dialog is built.
     */
    private static Context mContext;
    /**
     * Read only by ACTION_ADD_EVENT, to mark the new calendar event as all-day.
     */
    private static boolean mIsAllDay = false;
    public static final String PKG_MESSAGE = "com.android.mms";
    public static final String PKG_CONTACTS = "com.android.contacts";
    public static final String PKG_CALANDER = "com.android.calendar";
    public static final String PKG_BROWSER = "com.android.browser";
    public static final String PKG_CHROME = "com.android.chrome";
    public static final String PKG_SBROWSER = "com.sec.android.app.sbrowser";
    public static final String PKG_MAP = "com.google.android.apps.maps";
    public static final String PKG_MESSAGE_KNOX = "sec_container_1.com.android.mms";

    public final static DialogFragment newInstance(Context context, String url, String text,
            boolean isAllDay) {
        LinkActionChooserFragment fg = new LinkActionChooserFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        args.putString(EXTRA_TEXT, text);
        fg.setArguments(args);
        // Only the URL and text survive in the arguments. The context and the all-day flag live in
        // statics, which a new process starts without.
        mContext = context;
        mIsAllDay = isAllDay;
        return fg;
    }

    static final Action ACTION_SEND_EMAIL = new ViewAction(R.string.send_email);

    static final Action ACTION_OPEN_URL = new ViewAction(R.string.open_url);

    static final Action ACTION_CALL = new Action(R.string.menu_call) {
        @Override
        public void execute(Activity context, String url, String text) {
            // Dialing is offered through the contacts package, so a disabled contacts app gets a
            // toast instead.
            if (Utils.isAppEnabled(mContext, PKG_CONTACTS)) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                Utils.startActivity(context, intent);
            } else {
                Utils.showToast(context, R.string.ss_application_not_found);
            }
        }
    };

    static final Action ACTION_ADD_TO_BOOKMARKS = new Action(
            R.string.add_to_bookmark) {
        @Override
        public void execute(Activity context, String url, String text) {
            Intent intent = new Intent(Intent.ACTION_INSERT,
                    Browser.BOOKMARKS_URI);
            // The bookmark URL goes in a "url" extra of an insert intent for the bookmark
            // directory type.
            intent.putExtra("url", url);
            intent.setType("vnd.android.cursor.dir/bookmark");
            Utils.startActivity(context, intent);
        }
    };

    static final Action ACTION_COPY_TEXT = new Action(R.string.copy) {
        @Override
        public void execute(Activity context, String url, String text) {
            ClipboardEXProxy clipboardEXProxy = ClipboardEXProxy.newInstance(mContext);
            // Uses the clipboard proxy service when it is enabled. Otherwise the text goes to the
            // system clipboard as a plain-text clip with no label.
            if (clipboardEXProxy.isClipBoardExServiceEnabled()) {
                ClipProxyData clipData = new ClipProxyData();
                clipData.setFormat(4);
                clipData.setData(text);
                clipboardEXProxy.setData(mContext, clipData);
            } else {
                ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, text);
                clipboard.setPrimaryClip(clip);
            }
        }
    };

    static final Action ACTION_ADD_TO_CONTACTS = new Action(
            R.string.menu_add_to_contacts) {
        @Override
        public void execute(Activity context, String url, String text) {
            if (Utils.isAppEnabled(mContext, PKG_CONTACTS)) {
                Intent intent = new Intent(
                        ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                        Uri.parse(url));
                // When the memo is pinned, the contact screen is launched in its own task.
                if (Utils.isMemoPinned(context)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                Utils.startActivity(context, intent);
            } else {
                Utils.showToast(context, R.string.ss_application_not_found);
            }
        }
    };

    static final Action ACTION_VIEW_CONTACT = new Action(
            R.string.ss_view_contact_info) {
        @Override
        public void execute(Activity context, String url, String text) {
            Uri uri;
            int contactID = 0;
            if (Utils.isAppEnabled(mContext, PKG_CONTACTS)) {
                // Any URL containing "tel:" is looked up by number; everything else is treated as
                // a mailto address, with the prefix stripped before the lookup.
                if (url.contains("tel:")) {
                    contactID = getContactIDfromNumber(context,
                            url.substring("tel:".length()));
                } else {
                    contactID = getContactIDfromMail(context,
                            url.substring("mailto:".length()));
                }
                // The looked-up contact id is appended to the contacts URI to open that contact's
                // page.
                uri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(contactID));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (Utils.isMemoPinned(context)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                Utils.startActivity(context, intent);
            } else {
                Utils.showToast(context, R.string.ss_application_not_found);
            }
        }
    };

    static final Action ACTION_SEND_TEXT_MESSAGE = new Action(
            R.string.send_message) {
        @Override
        public void execute(Activity context, String url, String phoneNumber) {
            // The SMS recipient is the link's display text, passed in as the third argument, not
            // the URL. It is sent with extras that ask the messaging app to exit after sending.
            Uri message_Uri = Uri.fromParts("sms", phoneNumber, null);
            Intent intent = new Intent("android.intent.action.SENDTO",
                    message_Uri);
            intent.putExtra("exit_on_sent", true);
            intent.putExtra("forwarded_message", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.startActivity(context, intent);
        }
    };

    static final Action ACTION_ADD_EVENT = new Action(R.string.add_event) {
        @Override
        void execute(Activity context, String url, String text) {
            // Strips "time:" and parses the rest with MemoLinkify.toDate; the date's milliseconds
            // become the event begin time.
            String mTime = url.substring("time:".length());
            long startTime;
            Date date = MemoLinkify.toDate(mTime);
            startTime = date.getTime();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_EDIT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
            intent.putExtra(CalendarContract.Events.ALL_DAY, mIsAllDay);
            // Launched from the static context rather than the activity, which is why
            // FLAG_ACTIVITY_NEW_TASK is set above.
            mContext.startActivity(intent);
        }
    };

    static final Action ACTION_GOTO_MAPS = new Action(R.string.goto_maps) {
        @Override
        void execute(Activity context, String url, String text) {
            // Spaces are left unencoded and then turned into '+', while other characters are
            // encoded. For example, "Main St, Rome" becomes "geo:0,0?q=Main+St%2C+Rome".
            String uri = "geo:0,0?q="
                    + Uri.encode(text, " ").replace(' ', '+');
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Targets the maps activity explicitly by component, not by letting the system resolve
            // a geo handler.
            intent.setComponent(ComponentName.unflattenFromString(
                    PKG_MAP + "/com.google.android.maps.MapsActivity"));
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setData(Uri.parse(uri));
            context.startActivity(intent);
        }
    };

    /**
     * One dialog choice. ArrayAdapter shows each item's toString, so the row text is the string
     * resource named by mTitleId.
     */
    abstract static class Action {
        private final int mTitleId;

        Action(int titleId) {
            mTitleId = titleId;
        }

        @Override
        public String toString() {
            String ret = "";
            try {
                // Uses the static context. If it is null, the NullPointerException is caught and
                // the row shows an empty title.
                ret = mContext.getResources().getString(mTitleId);
            } catch (NullPointerException ex) {
            }
            return ret;
        }

        abstract void execute(Activity context, String url, String text);
    }

    static class ViewAction extends Action {

        ViewAction(int titleId) {
            super(titleId);
        }

        @Override
        public void execute(Activity context, String url, String text) {
            // Utils builds the intent for the URL, and it opens in a new task when the memo is
            // pinned.
            Intent intent = Utils.getIntentForUrl(context, url);
            if (Utils.isMemoPinned(context)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Utils.startActivity(context, intent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean isBrowerExist = false;
        boolean ismailclientexits = false;
        Bundle args = getArguments();
        // With no arguments, both strings default to "", no prefix matches, and the dialog offers
        // only Copy.
        if (null == args) {
            args = Bundle.EMPTY;
        }
        mStrUrl = args.getString(EXTRA_URL, "");
        mStrText = args.getString(EXTRA_TEXT, "");
        mAdapter = new ArrayAdapter<Action>(getActivity(),
                R.layout.memo_select_dialog_item, R.id.memo_select_dialog_text);
        if (mStrUrl.startsWith("mailto:")) {
            // Email is offered only when isUPSM() is not 1 and at least one activity resolves a
            // VIEW intent for this mailto URL.
            if (Utils.isUPSM() != 1) {
                PackageManager pm = getActivity().getPackageManager();
                List<ResolveInfo> allMailIntent = pm
                        .queryIntentActivities(
                                new Intent(Intent.ACTION_VIEW, Uri
                                        .parse(mStrUrl)), 0);
                ismailclientexits = allMailIntent.size() > 0;
                if (ismailclientexits) {
                    mAdapter.add(ACTION_SEND_EMAIL);
                }
            }
            if (Utils.isMessagingAppAvailable(mContext)) {
                mAdapter.add(ACTION_SEND_TEXT_MESSAGE);
            }
            // A lookup result of -1 means no contact has this address, so Add to contacts is
            // offered; otherwise View contact is offered.
            if (getContactIDfromMail(getActivity(),
                    mStrUrl.substring("mailto:".length())) == -1) {
                mAdapter.add(ACTION_ADD_TO_CONTACTS);
            } else {
                mAdapter.add(ACTION_VIEW_CONTACT);
            }

        } else if (mStrUrl.startsWith("tel:")) {
            // Calling needs both the contacts package and voice call support.
            if (Utils.isPackageExists(mContext, PKG_CONTACTS)
                    && Utils.isVoiceCallAvailabe(mContext)) {
                mAdapter.add(ACTION_CALL);
            }

            if (Utils.isMessagingAppAvailable(mContext)) {
                mAdapter.add(ACTION_SEND_TEXT_MESSAGE);
            }

            if (getContactIDfromNumber(getActivity(),
                    mStrUrl.substring("tel:".length())) == -1) {
                mAdapter.add(ACTION_ADD_TO_CONTACTS);
            } else {
                mAdapter.add(ACTION_VIEW_CONTACT);
            }
        } else if (mStrUrl.startsWith("time:")) {
            // No calendar event in guest mode or power saving mode,
            // unless the calendar is enabled in AFW mode
            if ((!Utils.isGuestMode() && Utils.isUPSM() != 1)
                    || (Utils.isAFWMode()
                            && Utils.isAFWEnabledPkg(mContext, PKG_CALANDER))) {
                mAdapter.add(ACTION_ADD_EVENT);
            }
        } else if (mStrUrl.startsWith("geo:")) {
            // Maps are hidden in guest mode, when isUPSM() is 1, and in Knox mode.
            if (!Utils.isGuestMode() && Utils.isUPSM() != 1
                    && !Utils.isKnoxMode()) {
                mAdapter.add(ACTION_GOTO_MAPS);
            }
        } else if (mStrUrl.startsWith("http://")
                || mStrUrl.startsWith("https://")
                || mStrUrl.startsWith("rtsp://")) {
            // Open is offered only if some activity resolves a VIEW intent for the URL.
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> allBrowsers = pm.queryIntentActivities(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(mStrUrl)), 0);
            isBrowerExist = allBrowsers.size() > 0;
            if (isBrowerExist) {
                mAdapter.add(ACTION_OPEN_URL);
            }
            // Bookmarking is never offered for rtsp links. It needs the static context, an enabled
            // stock or Samsung browser, and a resolved activity for the URL.
            if (!mStrUrl.startsWith("rtsp://") && mContext != null
                    && (Utils.isEnabledPkg(mContext, PKG_BROWSER)
                            || Utils.isEnabledPkg(mContext, PKG_SBROWSER))) {
                if (isBrowerExist) {
                    mAdapter.add(ACTION_ADD_TO_BOOKMARKS);
                }
            }
        }

        // Copy is added in every case, so the list is never empty.
        mAdapter.add(ACTION_COPY_TEXT);

        Dialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(
                getActivity(), R.style.base_theme)).setTitle(mStrText)
                .setAdapter(mAdapter, this).create();
        // Consumes the Menu and Search keys so they do nothing while the dialog is shown; other
        // keys keep their default handling.
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU
                        || keyCode == KeyEvent.KEYCODE_SEARCH)
                    return true;
                return false;
            }
        });
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }

    @Override
    public void onPause() {
        if (getDialog() != null) {
            // The chooser does not outlast a pause; it is dismissed, not restored.
            dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the static context is missing, as in a process where newInstance never ran, the
        // dialog is dismissed because its titles and actions depend on that context.
        if (getDialog() != null && mContext == null) {
            dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the adapter position, so it maps straight to the Action added in that order.
        Action action = mAdapter.getItem(which);
        if (action != null) {
            action.execute(getActivity(), mStrUrl, mStrText);
        }

    }

    public static int getContactIDfromNumber(Activity _activity,
            String ContactNumber) {
        int id = -1;
        if (ContactNumber != null) {
            // The number is URI-encoded before it becomes a path segment, so "+1 555" becomes
            // "%2B1%20555" in the PhoneLookup filter URI.
            ContactNumber = Uri.encode(ContactNumber);
            Uri uri = Uri.withAppendedPath(
                    PhoneLookup.CONTENT_FILTER_URI, ContactNumber);
            String[] mPhoneNumberProjection = { PhoneLookup._ID };
            Cursor cur = _activity.getContentResolver().query(uri,
                    mPhoneNumberProjection, null, null, null);
            try {
                // Takes the _ID of the first match only. The cursor is closed in finally even on
                // the early return.
                if (cur != null && cur.moveToFirst()) {
                    id = cur.getInt(cur.getColumnIndex(PhoneLookup._ID));
                    return id;
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
        // Returned for a null number, a null cursor or no match.
        return -1;
    }

    public static int getContactIDfromMail(Activity _activity,
            String emailContact) {
        int id = -1;
        if (emailContact != null) {
            ContentResolver cr = _activity.getContentResolver();
            // Finds Data rows whose Email.DATA exactly equals the address and returns the first
            // row's contact id.
            Cursor cur = cr.query(Data.CONTENT_URI,
                    new String[] { Email.CONTACT_ID },
                    Email.DATA + "=?", new String[] { emailContact }, null);
            if (cur != null) {
                try {
                    if (cur.moveToFirst()) {
                        id = cur.getInt(cur.getColumnIndex(Email.CONTACT_ID));
                        return id;
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }
        // Returned for a null address, a null cursor or no matching row.
        return -1;
    }

}
