/*
 * Shows a chooser dialog of actions for a link tapped in a memo. The link's prefix (mailto:, tel:,
 * time:, geo:, or http/https/rtsp) decides which actions go into the adapter, and Copy is always
 * added last. newInstance puts the url and text in the fragment arguments, but it writes the
 * context, listener and all-day flag to static fields, so every instance shares them and they must
 * be set before the dialog is built. Each choice is a shared Action singleton: its label comes
 * from the static context, and onClick runs its execute with the url and text. Contact lookups by
 * email or number decide between View contact and Add to contacts, and View contact repeats the
 * lookup when it runs.
 */
package com.samsung.android.app.memo.view.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;

import java.util.List;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.clipboardproxy.ClipProxyData;
import com.samsung.android.app.memo.control.core.clipboardproxy.ClipboardEXProxy;

public class LinkActionChooserFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String PKG_MESSAGE = "com.android.mms";
    public static final String PKG_MESSAGE_KNOX = "sec_container_1.com.android.mms";
    public static final String PKG_BROWSER = "com.android.browser";
    public static final String PKG_SBROWSER = "com.sec.android.app.sbrowser";
    public static final String PKG_CHROME = "com.android.chrome";
    public static final String PKG_CALANDER = "com.android.calendar";
    public static final String PKG_MAP = "com.google.android.apps.maps";
    public static final String PKG_CONTACTS = "com.android.contacts";
    public static final String PKG_CONTACTS_IN_DCM = "com.samsung.contacts";
    public static final String PKG_EMAIL = "com.samsung.android.email.provider";
    private static final String EMAIL_SELECTION = "UPPER(data1)=UPPER(?)";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TEXT = "text";
    /**
     * Shared by every instance and read by the Action labels, the permission check and the event
     * and copy actions; onResume dismisses the dialog when it is still null.
     */
    private static Context mContext;
    private static selectListener mListener;
    /**
     * Set by newInstance, but ACTION_ADD_EVENT overwrites it with a value it computes from the
     * link when it runs.
     */
    private static boolean mIsAllDay = false;
    private String mStrUrl;
    private String mStrText;
    private ArrayAdapter<Action> mAdapter;

    /**
     * The url and text travel in the arguments bundle, which stays with the fragment; the other
     * three values go into static fields and replace those left by any earlier instance.
     */
    public final static DialogFragment newInstance(Context context, String url, String text, boolean isAllDay,
            selectListener listener) {
        LinkActionChooserFragment fg = new LinkActionChooserFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        args.putString(EXTRA_TEXT, text);
        fg.setArguments(args);
        mContext = context;
        mIsAllDay = isAllDay;
        mListener = listener;
        return fg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Falling back to an empty bundle lets the getString defaults below apply when no
        // arguments were set.
        if (args == null) {
            args = Bundle.EMPTY;
        }
        // An empty url matches none of the prefixes below, so the dialog then offers only Copy.
        mStrUrl = args.getString(EXTRA_URL, "");
        mStrText = args.getString(EXTRA_TEXT, "");
        // The adapter shows each Action through its toString, so labels are empty while the static
        // context is null.
        mAdapter = new ArrayAdapter<Action>(getActivity(), R.layout.memo_select_dialog_item, R.id.memo_select_dialog_text);

        // For mailto: the order is Send email, Send message, then View or Add contact, and finally
        // Copy.
        if (mStrUrl.startsWith("mailto:")) {

            // Email is offered only when isUPSM is false and the email package passes
            // isAFWEnabledPkg.
            if (!Utils.isUPSM() && Utils.isAFWEnabledPkg(getActivity(), PKG_EMAIL)) {
                mAdapter.add(ACTION_SEND_EMAIL);
            }
            addIntentForMessage();
            addIntentForContact();
        } else if (mStrUrl.startsWith("tel:")) {
            // The DCM contacts package is checked only when isKnoxMode and isJapanDCM both hold;
            // ACTION_CALL makes the same choice when it runs.
            if (Utils.isPackageExists(mContext,
                    Utils.isKnoxMode() && Features.isJapanDCM() ? PKG_CONTACTS_IN_DCM : PKG_CONTACTS)
                    && Utils.isVoiceCallAvailabe(mContext)) {
                mAdapter.add(ACTION_CALL);
            }
            addIntentForMessage();
            addIntentForContact();
        } else if (mStrUrl.startsWith("time:")) {
            if (!Utils.isUPSM()) {
                if (Utils.isAFWEnabledPkg(getActivity(), PKG_CALANDER)) {
                    mAdapter.add(ACTION_ADD_EVENT);
                }

            }
        } else if (mStrUrl.startsWith("geo:")) {
            if (!Utils.isUPSM() && !Utils.isKnoxMode()) {
                if (Utils.isAFWEnabledPkg(getActivity(), PKG_MAP)) {
                    mAdapter.add(ACTION_GOTO_MAPS);
                }
            }
        } else if (mStrUrl.startsWith("http://") || mStrUrl.startsWith("https://") || mStrUrl.startsWith("rtsp://")) {
            final PackageManager pm = getActivity().getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mStrUrl));
            final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            if (list.size() > 0) {
                mAdapter.add(ACTION_OPEN_URL);
                if (!mStrUrl.startsWith("rtsp://") && mContext != null) {
                    if (Utils.isEnabledPkg(mContext, PKG_BROWSER) || Utils.isEnabledPkg(mContext, PKG_SBROWSER)
                            || Utils.isEnabledPkg(mContext, PKG_CHROME)) {
                        mAdapter.add(ACTION_ADD_TO_BOOKMARKS);
                    }
                }
            }
        }
        // Added on every path, so the list is never empty and Copy is always the last row.
        mAdapter.add(ACTION_COPY_TEXT);

        // The link text is the title, and row taps go to this fragment's onClick.
        final AlertDialog d = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.base_theme))
                .setTitle(mStrText).setAdapter(mAdapter, this).create();

        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes Menu and Search so the dialog does nothing for them;
                // other keys such as Back keep their default handling.
                if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    private void addIntentForMessage() {
        if (Utils.isMessagingAppAvailable(getActivity())) {
            mAdapter.add(ACTION_SEND_TEXT_MESSAGE);
        }
    }

    /**
     * Adds exactly one contact row, chosen by a lookup that runs while the dialog is built.
     */
    private void addIntentForContact() {
        // A mailto: link gets an email lookup and a tel: link a number lookup; -1 means no match. A
        // match offers View contact, otherwise Add to contacts.
        int contactID = mStrUrl.startsWith("mailto:")
                ? getContactIDfromMail(getActivity(), mStrUrl.substring("mailto:".length())) : -1;
        contactID = (contactID == -1 && mStrUrl.startsWith("tel:"))
                ? getContactIDfromNumber(getActivity(), mStrUrl.substring("tel:".length())) : contactID;
        if (contactID == -1) {
            mAdapter.add(ACTION_ADD_TO_CONTACTS);
        } else {
            mAdapter.add(ACTION_VIEW_CONTACT);
        }
    }

    @Override
    public void onPause() {
        // The dialog is dismissed on every pause, so it does not remain after the screen is left.
        if (getDialog() != null) {
            dismiss();
        }
        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();
        // A null static context means newInstance has not set it in this process; the labels and
        // several actions depend on it, so the dialog is closed.
        if (getDialog() != null && mContext == null) {
            dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The row position equals the index in the adapter, so it follows the order in which
        // actions were added above.
        Action action = mAdapter.getItem(which);
        if (action != null) {
            action.execute(getActivity(), mStrUrl, mStrText);
        }
    }

    public interface selectListener {
        public void SelectItem();
    }

    /**
     * Each subclass instance is a static singleton; the click-time data comes only through
     * execute's parameters.
     */
    abstract static class Action {

        private final int mTitleId;

        Action(int titleId) {
            mTitleId = titleId;
        }

        @Override
        public String toString() {
            // When the static context is null, the NullPointerException is caught and the label
            // stays empty.
            String ret = "";
            try {
                ret = mContext.getResources().getString(mTitleId);
            } catch (NullPointerException e) {

            }
            return ret;
        }

        abstract void execute(Activity activity, String url, String text);
    }

    static class ViewAction extends Action {

        ViewAction(int titleId) {
            super(titleId);
        }

        /**
         * Shared by Send email and Open URL; Utils.getIntentForUrl builds the intent, and a
         * missing handler is only logged.
         */
        public void execute(Activity activity, String url, String text) {
            Intent intent = Utils.getIntentForUrl(activity, url);
            try {
                Utils.startActivity(activity, intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    static final Action ACTION_SEND_EMAIL = new ViewAction(R.string.send_email);

    static final Action ACTION_OPEN_URL = new ViewAction(R.string.open_url);

    static final Action ACTION_CALL = new Action(R.string.menu_call) {
        public void execute(Activity activity, String url, String text) {

            // The contacts package is checked again at tap time with isAppEnabled; ACTION_DIAL
            // opens the dialer with the tel: number filled in but places no call.
            final String pkg = Utils.isKnoxMode() && Features.isJapanDCM() ? PKG_CONTACTS_IN_DCM : PKG_CONTACTS;
            if (!Utils.isAppEnabled(mContext, pkg)) {
                Utils.showToast(activity, R.string.ss_application_not_found);
            } else {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                Utils.startActivity(activity, intent);
            }
        }
    };

    static final Action ACTION_ADD_TO_BOOKMARKS = new Action(R.string.add_to_bookmark) {
        @Override
        public void execute(Activity activity, String url, String text) {

            // The insert intent is sent only under these conditions and always targets the Samsung
            // browser package. Without the Samsung browser the tap shows that the application was
            // not found.
            if (Utils.isUPSM() || Utils.isMemoPinned(activity) || Utils.isKnoxMode() || Features.IsChineseModel()
                    || (Utils.isAFWEnabledPkg(activity, PKG_SBROWSER) && (!Utils.isAFWEnabledPkg(activity, PKG_CHROME)))) {
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType("vnd.android.cursor.dir/bookmark");
                    intent.setPackage(PKG_SBROWSER);
                    intent.putExtra("url", url);
                    Utils.startActivity(activity, intent);
            } else if (!Utils.isAFWEnabledPkg(activity, PKG_SBROWSER)) {
                Utils.showToast(activity, R.string.ss_application_not_found);
            }
        }
    };

    static final Action ACTION_COPY_TEXT = new Action(R.string.copy) {
        public void execute(Activity activity, String url, String text) {
            // Copies the link's display text, not the url, through the clipboard proxy service
            // when it is enabled.
            ClipboardEXProxy proxy = ClipboardEXProxy.newInstance(mContext);
            if (proxy.isClipBoardExServiceEnabled()) {
                ClipProxyData d = new ClipProxyData();
                d.setFormat(4);
                d.setData(text);
                proxy.setData(mContext, d);
            } else {
                // Fallback: puts a plain-text clip with a null label on the system clipboard.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, text);
                clipboard.setPrimaryClip(clipData);
            }
        }
    };

    static final Action ACTION_ADD_TO_CONTACTS = new Action(R.string.menu_add_to_contacts) {
        public void execute(Activity activity, String url, String text) {

            final String pkg = Utils.isKnoxMode() && Features.isJapanDCM() ? PKG_CONTACTS_IN_DCM : PKG_CONTACTS;
            if (!Utils.isAppEnabled(mContext, pkg)) {
                Utils.showToast(activity, R.string.ss_application_not_found);
            } else {
                // SHOW_OR_CREATE_CONTACT gets the mailto: or tel: url itself; NEW_TASK is added
                // when the memo is pinned.
                Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse(url));
                if (Utils.isMemoPinned(activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                Utils.startActivity(activity, intent);
            }
        }
    };

    /**
     * Returns the _ID of the first PhoneLookup row for the number, or -1 for a null number, a
     * missing permission, a null cursor or no match.
     */
    public static int getContactIDfromNumber(Activity _activity, String contactNumber) {
        Uri personUri = null;
        Cursor cur = null;
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID };

        if (contactNumber == null) {
            return -1;
        }

        // The number is URI-encoded before it is appended, so characters such as '#' or spaces
        // stay part of the path segment.
        personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
        // Without READ_CONTACTS the activity held in the shared context is finished, and -1 is
        // returned without a query.
        if (mContext != null && !hasReadContactsPermission()) {
            ((Activity) mContext).finish();
            return -1;
        }
        try {
            cur = _activity.getContentResolver().query(personUri, mPhoneNumberProjection, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    return cur.getInt(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
                }
            }
        } finally {
            // The finally block closes the cursor on every exit, including the early return of a
            // matched id.
            if (cur != null) {
                cur.close();
            }
        }
        return -1;
    }

    /**
     * Returns the contact id of the first Data row whose data1 equals the address, or -1 as the
     * number lookup does.
     */
    public static int getContactIDfromMail(Activity _activity, String address) {
        Cursor cursor = null;
        if (address == null) {
            return -1;
        }
        // The same permission check as the number lookup: the shared activity is finished and no
        // query runs.
        if (mContext != null && !hasReadContactsPermission()) {
            ((Activity) mContext).finish();
            return -1;
        }

        try {
            cursor = _activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data.CONTACT_ID },
                    EMAIL_SELECTION, new String[] { address }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * The lookup is repeated at tap time; if it no longer finds a contact, nothing is launched.
     */
    static final Action ACTION_VIEW_CONTACT = new Action(R.string.ss_view_contact_info) {
        public void execute(Activity activity, String url, String text) {

            final String pkg = Utils.isKnoxMode() && Features.isJapanDCM() ? PKG_CONTACTS_IN_DCM : PKG_CONTACTS;
            if (!Utils.isAppEnabled(mContext, pkg)) {
                Utils.showToast(activity, R.string.ss_application_not_found);
            } else {
                int contactID = -1;
                // Any url without "tel:" is treated as mailto:, and the prefix length is stripped
                // from its start.
                if (url.contains("tel:")) {
                    contactID = getContactIDfromNumber(activity, url.substring("tel:".length()));
                } else {
                    contactID = getContactIDfromMail(activity, url.substring("mailto:".length()));
                }
                if (contactID >= 0) {
                    Intent intent = null;
                    Uri contactsUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            String.valueOf(contactID));
                    Uri contactsUriLookup = ContactsContract.RawContacts
                            .getContactLookupUri(activity.getContentResolver(), contactsUri);
                    // Tablets open a quick contact view on the lookup uri; other devices view the
                    // plain contact uri as a new document.
                    if (Features.isTablet()) {
                        intent = new Intent("android.provider.action.QUICK_CONTACT");
                        intent.setData(contactsUriLookup);

                        intent.putExtra("android.provider.extra.MODE", 3);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, contactsUri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    }
                    // setFlags replaces the flags, so when the memo is pinned, NEW_DOCUMENT is
                    // dropped and only NEW_TASK remains.
                    if (Utils.isMemoPinned(activity)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    Utils.startActivity(activity, intent);
                }
            }
        }

    };

    /**
     * The SMS recipient comes from the link's display text, not the url, so a tel: link shown as
     * "555 0100" addresses "555 0100".
     */
    static final Action ACTION_SEND_TEXT_MESSAGE = new Action(R.string.send_message) {
        public void execute(Activity activity, String url, String text) {
            Uri smsUri = Uri.fromParts("sms", text, null);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
            smsIntent.putExtra("exit_on_sent", true);
            smsIntent.putExtra("forwarded_message", false);
            smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.startActivity(activity, smsIntent);
        }
    };

    static final Action ACTION_ADD_EVENT = new Action(R.string.add_event) {
        void execute(Activity activity, String url, String text) {
            // The time string after the prefix is used twice: to decide all-day and to compute the
            // start time.
            String time = url.substring("time:".length());
            mIsAllDay = Utils.isAllday(text, time);
            // MemoLinkify.toDate turns the time string into a Date, and getTime gives the start in
            // epoch milliseconds.
            long when = MemoLinkify.toDate(time).getTime();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("beginTime", when);
            intent.putExtra("allDay", mIsAllDay);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started from the static context rather than the activity, and the NEW_TASK flag
            // above allows that.
            mContext.startActivity(intent);
        }
    };

    static final Action ACTION_GOTO_MAPS = new Action(R.string.goto_maps) {

        void execute(Activity activity, String url, String text) {

            // Spaces become '+' and other reserved characters are URI-encoded. For example,
            // "Main Street 5" becomes "geo:0,0?q=Main+Street+5".
            final String geoLink = "geo:0,0?q=" + Uri.encode(text, " ").replace(' ', '+');
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(geoLink));

            // Unlike most actions, this calls startActivity on the activity directly rather than
            // going through Utils.startActivity.
            activity.startActivity(intent);
        }
    };

    /**
     * Reads the static context, so both callers check it for null first.
     */
    private static boolean hasReadContactsPermission() {
        int res = mContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_CONTACTS);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

}
