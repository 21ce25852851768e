package com.samsung.android.app.memo.control.ui.editor;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public final class MemoContentFragment extends Fragment implements View.OnClickListener,
        ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener, View.OnKeyListener,
        MemoKeyEventCallback, RichEditor.MemoContentLimitListner,
        AttachSheetFragment.OnAttachInterfaceListener {

    private View v;
    public ProgressDialog mProgress;
    private FragmentActionInterface mFragmentAction;

    private RichEditor mCurrentEditText;
    private Uri mDrawingTempUri;
    private boolean mWasTitleFocused;
    private boolean isDrawingImage;

    private CountDownTimer thresholdImageAdd;

    public static boolean FAILED_TO_INSERT_IMAGE = false;

    /**
     * Copies shared or drawn images into the session in the background, then inserts them into the
     * editor on the UI thread. At most 10 images are allowed in a memo.
     */
    public class AddImagesTask extends AsyncTask<Void, Integer, Void> {

        private Context mActivity;

        private int mCount;
        private boolean mContainsBrokenImage = false;

        private Uri uri;
        private String mimeType;
        private String subject;
        private Bitmap bitmap = null;

        HashMap<Uri, Vector> uriMap = new HashMap<Uri, Vector>();

        private Intent intent;
        private boolean fileDoesNoteExist = false;

        ArrayList<Uri> mReceiveMultiUris = null;

        private boolean isContainVideo = false;

        ArrayList<Uri> urisToBeRemoved = new ArrayList<>();

        /**
         * Multi-image form: the URIs are read from the intent's
         * "MemoContentFragment_actionSendImageUri" extra in doInBackground.
         */
        public AddImagesTask(Context context, Intent intent) {
            mActivity = context;
            this.intent = intent;
            mCount = 0;

        }

        /**
         * Single-image form: only this uri is processed, and subject becomes the alt text.
         */
        public AddImagesTask(Context context, Uri uri, String mimeType, String subject) {
            mActivity = context;
            this.uri = uri;
            this.mimeType = mimeType;
            this.subject = subject;
            mCount = 0;

        }

        @Override
        protected void onPreExecute() {

            // Only one dialog is shared across tasks. It is created only when none is showing, and
            // onPostExecute sets it back to null.
            if (mProgress == null && mActivity != null) {
                mProgress = new ProgressDialog(mActivity);
                mProgress.setProgressStyle(1000);
                mProgress.setCancelable(false);
                mProgress.setIndeterminate(true);
                mProgress.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            mWasTitleFocused = false;
            if (intent != null) {

                mReceiveMultiUris = intent.getParcelableArrayListExtra("MemoContentFragment_actionSendImageUri");
            } else {
                mReceiveMultiUris = new ArrayList<Uri>();
                mReceiveMultiUris.add(uri);

            }
            if (mReceiveMultiUris != null) {


                // The scan stops once 10 images have been freshly decoded. Cache hits do not
                // increase mCount, and URIs left after the stop stay in the list without being
                // checked.
                for (int i = 0; i < mReceiveMultiUris.size() && mCount < 10; i++) {
                    Uri uri = mReceiveMultiUris.get(i);

                    // The timer runs while each URI is classified and decoded, and is cancelled
                    // once that step ends.
                    thresholdImageAdd.start();
                    if (uri != null) {
                        // Files with a file scheme are judged only by the MIME type guessed from
                        // the name. Unknown or non-image types are dropped, and these files are
                        // not decoded here.
                        if ("file".equals(uri.getScheme())) {
                            String mimeType = URLConnection.guessContentTypeFromName(uri.toString());
                            if (mimeType != null) {
                                if (!mimeType.contains("image")) {
                                    urisToBeRemoved.add(uri);
                                }
                            } else {
                                urisToBeRemoved.add(uri);
                            }
                            thresholdImageAdd.cancel();
                        } else {
                            if (!isImageFile(uri)) {
                                urisToBeRemoved.add(uri);
                                thresholdImageAdd.cancel();
                            } else {
                                bitmap = HtmlImageSpan.getBitMapFromCache(uri);
                                if (bitmap != null) {
                                    thresholdImageAdd.cancel();
                                } else {
                                    bitmap = getDrawableFromLocalUri(uri);
                                    thresholdImageAdd.cancel();
                                    if (bitmap != null) {
                                        HtmlImageSpan.addBitMapToCache(uri, bitmap);
                                        mCount++;
                                    } else {
                                        // Any undecodable image sets the flag, so onPostExecute
                                        // shows one failure toast for the whole batch.
                                        if (!mContainsBrokenImage) {
                                            mContainsBrokenImage = true;
                                        }
                                        urisToBeRemoved.add(uri);
                                    }
                                }
                            }
                        }
                    }

                }

                // Dropped URIs are removed only after the loop, so removing them never shifts the
                // indexes being iterated.
                mReceiveMultiUris.removeAll(urisToBeRemoved);

                int receiveMultiUrisSize = mReceiveMultiUris.size();
                if(intent!=null) {
                    for (int i = 0; i < receiveMultiUrisSize; i++) {

                        Uri uri = mReceiveMultiUris.get(i);
                        addImage(uri, "image/jpeg", ImageUtil.removeDrawPrefix(subject));
                        // The path segment at index 1 is taken as the session file name. URIs with
                        // fewer than two segments are left alone.
                        boolean shouldDeleteInputFile = intent.getBooleanExtra("isToBeDeleted", false);
                        if (shouldDeleteInputFile && uri != null) {
                            if (uri.getPathSegments().size() >= 2) {
                                mFragmentAction.getSession().removeFile(uri.getPathSegments().get(1));
                            }
                        }

                    }
                }else{
                    // A drawing keeps the "MemoDraw_" prefix in its alt text, for example
                    // "MemoDraw_" + subject + ".png".
                    addImage(this.uri,"image/jpeg", (isDrawingImage?"MemoDraw_":"")+subject+".png");
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // If the fragment has already been detached, nothing below runs, including dismissing
            // the dialog.
            if (getActivity() != null) {

                // A static flag set by isImageFile when the query rejects a URI. It is reset after
                // the toast so the next task starts clear.
                if (FAILED_TO_INSERT_IMAGE) {
                    Utils.showToast(getActivity(), R.string.failed_to_insert_image);
                    FAILED_TO_INSERT_IMAGE = false;
                }
                if (mReceiveMultiUris != null) {

                    if (intent != null && Utils.containNotSupportedFormat(mReceiveMultiUris)) {
                        Utils.showToast(getActivity(), R.string.memo_send_not_supported);
                    }
                    if (intent != null && (ImageUtil.containVideoUri(mReceiveMultiUris) || isContainVideo)) {
                        // The toast is delayed 100 ms, so the activity is checked again when it
                        // fires.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(getActivity()!=null){
                                    Toast.makeText(getActivity(), R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }, 100);
                    }

                    int receiveMultiUrisSize = mReceiveMultiUris.size();
                    // The insert count is capped so the total stays at 10 or fewer. For example,
                    // with 7 images present and 5 received, only 3 are inserted.
                    if (getImageCount() + receiveMultiUrisSize > 10) {
                        receiveMultiUrisSize = 10 - getImageCount();
                    }

                    if (mContainsBrokenImage) {
                        Utils.showToast(getActivity(), R.string.failed_to_insert_image);
                    }

                    if(intent!=null) {
                        for (int i = 0; i < receiveMultiUrisSize; i++) {

                            Uri uri = mReceiveMultiUris.get(i);
                            // uriMap is filled by addImage in doInBackground. A URI with no entry
                            // is skipped.
                            Vector v = uriMap.get(uri);
                            if (v != null) {
                                boolean insertResult = insertImage(v.getAttachmentUri(), "image/jpeg", v.getOrientation(),
                                        ImageUtil.removeDrawPrefix(subject), false);

                                if (!insertResult) {
                                    if (mimeType != null && !mimeType.contains("image")) {
                                        Utils.showToast(getActivity(), R.string.filetype_not_supported);

                                    } else {
                                        Utils.showToast(getActivity(), R.string.failed_to_insert_image);
                                    }
                                }
                            }
                            boolean shouldDeleteInputFile = intent.getBooleanExtra("isToBeDeleted", false);
                            if (shouldDeleteInputFile && uri != null) {
                                if (uri.getPathSegments().size() >= 2) {
                                    mFragmentAction.getSession().removeFile(uri.getPathSegments().get(1));
                                }
                            }

                        }

                        if (intent.getBooleanExtra("MemoContentFragment_showMaxCharToast", false)) {
                            Utils.showToast(getActivity(), R.string.ss_maximum_number_of_characters_exceeded);
                        }
                    }else{
                        Vector v = uriMap.get(this.uri);
                        boolean insertResult=false;
                        if (!mContainsBrokenImage) {
                            if (v != null) {
                                insertResult = insertImage(v.getAttachmentUri(), "image/jpeg", v.getOrientation(),
                                        (isDrawingImage?"MemoDraw_":"") + subject + ".png", true);
                            }
                        }
                        if (!insertResult) {
                            if (isContainVideo) {
                                Toast.makeText(getActivity(), R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB, Toast.LENGTH_LONG)
                                        .show();
                            } else if (mimeType != null && !mimeType.contains("image")) {
                                Utils.showToast(getActivity(), R.string.filetype_not_supported);
                            } else if (getImageCount() != 10) {
                                Utils.showToast(getActivity(), R.string.failed_to_insert_image);
                            }
                        }
                    }


                    mCurrentEditText.requestFocus();

                    // Dismiss can throw IllegalArgumentException when the dialog's window is gone.
                    // The finally block still clears mProgress so the next task can create a new
                    // dialog.
                    try {
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    } catch (IllegalArgumentException ie) {
                        Logger.e("MemoContentFragment", "onPostExecute", ie);
                    } finally {
                        mProgress = null;
                    }

                    // When fewer than 3 characters remain of the 4096 limit, the attach view is
                    // hidden after 200 ms. For example, a length of 4094 leaves 2 characters.
                    if ((4096 - getContentLength(true)) < 3) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideAttachView();
                            }
                        }, 200);
                    }

                    if (fileDoesNoteExist) {
                        Utils.showToast(getActivity(), R.string.IDS_MH_POP_FILE_DOES_NOT_EXIST);
                        fileDoesNoteExist = false;
                    }
                    // Once a drawing is inserted, its temporary file is deleted, the keypad is
                    // allowed again, and the drawing state is cleared.
                    if (isDrawingImage) {
                        if (mDrawingTempUri != null) {
                            Utils.deleteTempDrawingFile(getActivity());


                        }
                        setPreventKeypadShow(false);
                        isDrawingImage = false;
                        mDrawingTempUri = null;
                    }
                    // At 10 images, the image and draw buttons are disabled and the attach sheet
                    // is hidden.
                    if (getImageCount() == 10) {
                        Toast.makeText(getActivity(), R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED, Toast.LENGTH_SHORT).show();
                        setEnableImageButton(false);
                        setEnableDrawButton(false);
                        hideAttachedFragment(false,true);

                    }
                } else {

                    try {
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    } catch (IllegalArgumentException ie) {
                        Logger.e("MemoContentFragment", "onPostExecute", ie);
                    } finally {
                        mProgress = null;
                    }
                }

                super.onPostExecute(result);
            }
        }

        /**
         * Decides whether a URI points to an image. As side effects it may set isContainVideo,
         * fileDoesNoteExist or FAILED_TO_INSERT_IMAGE.
         */
        private boolean isImageFile(Uri uri) {
            boolean returnVlaue = false;
            // Gmail content URIs are accepted without a query.
            if (uri.toString().startsWith("content://gmail")) {
                returnVlaue = true;
            } else {
                Cursor returnCursor = null;
                // Only all-lowercase or all-uppercase extensions match. A name such as "a.Jpg"
                // does not match.
                String re = ".*\\.(png|jpg|bmp|gif|jpeg|wbmp|PNG|JPG|GIF|BMP|JPEG|WBMP)";
                try {
                    returnCursor = mActivity.getContentResolver().query(uri, null, null, null, null);
                } catch (NullPointerException e) {
                    // If the query fails with NullPointerException or SecurityException, the URI
                    // is still treated as an image, and decoding decides.
                    return true;
                } catch (SecurityException se) {
                    Logger.e("MemoContentFragment", " isImageFile : ", se);
                    return true;
                }
                catch(IllegalArgumentException iae){
                    Logger.e("MemoContentFragment", " isImageFile : ", iae);
                    FAILED_TO_INSERT_IMAGE = true;
                    return false;
                }

                // The file name or the MIME type is enough to accept the URI. Any other named
                // file, or a video MIME type, is counted as video.
                if (returnCursor != null && returnCursor.getCount() > 0) {
                    returnCursor.moveToFirst();
                    int nameIndex = returnCursor.getColumnIndex("_display_name");
                    int mimeTypeIndex = returnCursor.getColumnIndex("mime_type");
                    try {


                        String fileName = null;
                        String mimeType = null;
                        if (nameIndex != -1) {
                            fileName = returnCursor.getString(nameIndex);
                        }
                        if (mimeTypeIndex != -1) {
                            mimeType = returnCursor.getString(mimeTypeIndex);
                        }

                        if ((fileName != null && fileName.matches(re)) ||
                                (mimeType != null && mimeType.startsWith("image/"))) {
                            returnVlaue = true;
                        } else if (fileName != null ||
                                (mimeType != null && mimeType.startsWith("video/"))) {
                            isContainVideo = true;
                        }
                    }catch(IllegalStateException e){
                        Logger.e("MemoContentFragment", "isImageFile", e);
                    }
                } else if (returnCursor != null && returnCursor.getCount() == 0) {
                    fileDoesNoteExist = true;
                }

                // Reached even after IllegalStateException, so the cursor is closed on every path
                // except the early returns.
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
            return returnVlaue;
        }

        /**
         * Copies the image into the session and records the copy's URI and orientation under the
         * source URI. An entry is stored even if the copy failed, with a null attachment URI.
         */
        private void addImage(Uri uri, String mimeType, String altText) {
            Uri attachmentUri = null;
            int orientation = 0;

            if (mimeType == null) {
                mimeType = "image/jpeg";
            }

            if (uri != null) {

                final Bundle bundle = ImageUtil.lookupImageInfo(uri);

                orientation = bundle.getInt("ImageUtil_orientation", 0);
                if (altText == null) {
                    // With no alt text given, the display name is used, or the URI path if there
                    // is none.
                    altText = bundle.getString("ImageUtil_displayname", uri.getPath());
                }
                try {
                    Session ss = mFragmentAction.getSession();
                    if (ss != null) {
                        // Only drawings keep the drawing prefix in the stored name.
                        attachmentUri = ss.addFile(uri, isDrawingImage ? altText : ImageUtil.removeDrawPrefix(altText),
                                mimeType, orientation, isDrawingImage);
                    }
                } catch (Session.SessionException sessionException) {
                    Logger.e("MemoContentFragment", "insertImage()", sessionException);
                }



            }

            Vector v = new Vector();
            v.setOrientation(orientation);
            v.setAttachmentUri(attachmentUri);
            uriMap.put(uri, v);
            Logger.d("MemoContentFragment", "addImage() from " + uri + " to " + attachmentUri);
        }

        /**
         * Pairs the session attachment URI with the image orientation for insertion on the UI
         * thread.
         */
        private class Vector {
            private Uri attachmentUri;
            private int orientation;

            public int getOrientation() {
                return orientation;
            }

            public void setOrientation(int orientation) {
                this.orientation = orientation;
            }

            public Uri getAttachmentUri() {
                return attachmentUri;
            }

            public void setAttachmentUri(Uri attachmentUri) {
                this.attachmentUri = attachmentUri;
            }
        }

    }

}
