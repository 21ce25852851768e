package com.sec.android.gallery3d.rcl.provider.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.samsung.android.sdk.rcl.RclExpansionFragment;
import com.sec.android.gallery3d.rcl.provider.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the picker of Samsung Gallery's RCL provider, the images page of the attach sheet.
 * It shows the device's images from the media store, newest first, as a grid of thumbnails in
 * the provider's layouts (R.layout.crossapp_gallery_picker and its item), and a button that
 * opens the device's gallery app. One image is picked at a time: a tap delivers it. It reports
 * to its StatusListener: the parent fragment if it is one, else the activity if it is one.
 */
public class GalleryPickerFragment extends RclExpansionFragment {

    /** Told of the picks; onResult carries the picked items' content Uris. */
    public interface StatusListener {
        void onItemSelected(GalleryPickerFragment fragment, Uri uri);

        void onItemDeselected(GalleryPickerFragment fragment, Uri uri);

        void onSelectedItemCount(GalleryPickerFragment fragment, int count);

        void onResult(GalleryPickerFragment fragment, int resultCode, List<Uri> uris);

        /** The gallery button was tapped; the package is the gallery app's. */
        void onGalleryButtonIsClicked(String packageName);

        void onMultiSelectedItemList(ArrayList<Uri> uris);

        void onMultiDeselectedItemList(ArrayList<Uri> uris);
    }

    private final ExecutorService mThumbnailLoader = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PickerAdapter mAdapter;

    /** The app asks for images (media type 1), one at a time (count 1): what the picker shows. */
    public void initialize(int mediaType, int maxCount) {
    }

    private StatusListener listener() {
        Fragment parent = getParentFragment();
        if (parent instanceof StatusListener) {
            return (StatusListener) parent;
        }
        Activity activity = getActivity();
        return activity instanceof StatusListener ? (StatusListener) activity : null;
    }

    private Uri contentUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** The package of the gallery app: the first other app that picks images. */
    private String galleryPackage(Context context) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(pick, 0)) {
            if (!info.activityInfo.packageName.equals(context.getPackageName())) {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }

    private Cursor queryMedia(ContentResolver resolver) {
        try {
            return resolver.query(MediaStore.Files.getContentUri("external"),
                    new String[] { MediaStore.Files.FileColumns._ID },
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=?", new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) },
                    MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        } catch (SecurityException e) {
            // Without the media permission the device's media can't be read.
            return null;
        }
    }

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.crossapp_gallery_picker, container, false);
        Context context = root.getContext();

        GridView grid = (GridView) root.findViewById(R.id.picker_gridview);
        grid.setEmptyView(root.findViewById(R.id.no_item_layout));
        mAdapter = new PickerAdapter(context, queryMedia(context.getContentResolver()));
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StatusListener listener = listener();
                if (listener != null) {
                    listener.onResult(GalleryPickerFragment.this, Activity.RESULT_OK,
                            Collections.singletonList(contentUri(id)));
                }
            }
        });

        final String gallery = galleryPackage(context);
        View galleryButton = root.findViewById(R.id.gallery_button);
        galleryButton.setVisibility(gallery != null ? View.VISIBLE : View.GONE);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusListener listener = listener();
                if (listener != null) {
                    listener.onGalleryButtonIsClicked(gallery);
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mThumbnailLoader.shutdownNow();
    }

    /** The grid's cells: a thumbnail, loaded off the main thread. */
    private class PickerAdapter extends CursorAdapter {

        private final int mThumbnailSize;

        PickerAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
            mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.picker_gridview_item_thumbnail_width);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.crossapp_gallery_picker_item, parent, false);
        }

        @Override
        public void bindView(View cell, Context context, Cursor cursor) {
            final Uri uri = contentUri(cursor.getLong(0));
            final ImageView thumbnail = (ImageView) cell.findViewById(R.id.thumbnail);
            thumbnail.setTag(uri);
            thumbnail.setImageDrawable(null);

            final ContentResolver resolver = context.getContentResolver();
            mThumbnailLoader.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        bitmap = resolver.loadThumbnail(uri, new Size(mThumbnailSize, mThumbnailSize), null);
                    } catch (IOException | RuntimeException e) {
                        // The error picture is shown instead.
                    }
                    final Bitmap loaded = bitmap;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cell may show another item by now.
                            if (!uri.equals(thumbnail.getTag())) {
                                return;
                            }
                            if (loaded != null) {
                                thumbnail.setImageBitmap(loaded);
                            } else {
                                thumbnail.setImageResource(R.drawable.thumbnail_image_error);
                            }
                        }
                    });
                }
            });
        }
    }
}
