/*
 * Shows a vehicle's stored photos in a swipeable pager and lets the user add one from the camera
 * or from an existing image, or delete the one on screen. onCreate looks up the vehicle by the VIN
 * argument, and onCreateView loads its image records from the database, drops those whose file is
 * gone, and hands the shared _imagePaths list to the adapter. A new image goes from
 * onActivityResult into copyMoveImage, where CopyMoveImageTask writes a scaled copy on a
 * background thread and posts the path to CopyMoveHandler, which calls attachNewImage to record it
 * on the vehicle and append it to the list. runCameraIntent must set _imgFile before the camera
 * result arrives.
 */
package com.zenrino.vinny.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zenrino.vinny.R;
import com.zenrino.vinny.consts.REQUEST_CODES;
import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.ImageRef;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.util.Conversions;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.ImageFragmentAdapter;
import com.zenrino.vinny.util.ImageUtil;
import com.zenrino.vinny.util.Trace;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotosFragment extends Fragment {
    /**
     * Bundle key for the VIN. onCreate calls containsKey on getArguments(), so arguments must be
     * set; without this key _vin stays null when the vehicle is looked up.
     */
    public static final String ARG_VIN = "arg_vin";
    /**
     * Saved-state key under which onSaveInstanceState stores the capture file path.
     */
    private static final String IMG_FILE = "img_file";

    /**
     * Static so the camera output file survives between launching the capture and
     * onActivityResult, even if this fragment instance is recreated in between; the saved state
     * keeps it across a restart of the process.
     */
    private static File _imgFile;

    private ViewPager _pager = null;
    private CirclePageIndicator _indicator = null;
    private ImageFragmentAdapter _imgAdapter = null;
    private String _vin = null;
    private Vehicle _vehicle = null;

    /**
     * Image records shown by the pager; the same list object is given to the adapter, so adds and
     * removes here are what the pager shows after notifyDataSetChanged.
     */
    private List<ImageRef> _imagePaths = null;

    /**
     * Spinner shown while an image is copied; null when none is open, which
     * setProgressDialogMessage uses to decide between creating and dismissing it.
     */
    private Dialog _progressDialog = null;

    /**
     * Set in onPause so onResume runs the migration checks only when coming back, not on the first
     * resume.
     */
    private boolean _wasPaused = false;

    public PhotosFragment() {
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // If the process was killed while the camera was open, the capture file comes back from
        // the saved state.
        if (_imgFile == null && icicle != null && icicle.containsKey(IMG_FILE)) {
            _imgFile = new File(icicle.getString(IMG_FILE));
        }

        if (getArguments().containsKey(ARG_VIN)) {
            _vin = getArguments().getString(ARG_VIN);
        }

        // onCreateView calls _vehicle.getPhotoIds() without a null check, so the VIN must match a
        // vehicle in the garage.
        _vehicle = Garage.getInstance().getVehicle(_vin);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_imgFile != null) {
            // Only the path is saved; onCreate rebuilds the File from it when the static field has
            // been lost.
            outState.putString(IMG_FILE, _imgFile.getPath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photos, container, false);

        List<Long> ids = _vehicle.getPhotoIds();
        _imagePaths = CoreApp.getDatabaseHandler().imageRead(ids);

        // Records whose file no longer exists are collected first and removed afterwards, since
        // removing during the for-each loop would disturb the iteration. They are only hidden from
        // the pager; the vehicle's photo ids are left as they are.
        List<ImageRef> removeList = new ArrayList<>();
        for (ImageRef ref : _imagePaths) {
            File f = new File(ref.getFilePath());
            if (!f.exists()) {
                removeList.add(ref);
            }
        }

        for (ImageRef ref : removeList) {
            _imagePaths.remove(ref);
        }

        // Page fragments go through the activity's fragment manager, and the adapter shares
        // _imagePaths rather than holding its own list.
        _imgAdapter = new ImageFragmentAdapter(getActivity().getSupportFragmentManager(), _imagePaths);

        _pager = (ViewPager) rootView.findViewById(R.id.photo_pager);
        _pager.setAdapter(_imgAdapter);

        _indicator = (CirclePageIndicator) rootView.findViewById(R.id.photo_indicator);
        _indicator.setViewPager(_pager);
        _indicator.setSnap(true);

        ImageButton btn = (ImageButton) rootView.findViewById(R.id.photo_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                showImageSourceDialog();
            }
        });
        // Both buttons share onTouchDarken, which only tints and returns false, so the click
        // listeners still fire.
        btn.setOnTouchListener(onTouchDarken);

        ImageButton deleteBtn = (ImageButton) rootView.findViewById(R.id.photo_delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                deleteCurrentPhoto();
            }
        });
        deleteBtn.setOnTouchListener(onTouchDarken);

        if (_imagePaths.size() <= 0) {
            // auto-show image source if there is nothing here yet
            showImageSourceDialog();
        }

        return rootView;
    }

    /**
     * Cancel only dismisses; Camera leads to runCameraIntent and Existing to runExistingIntent,
     * and both results come back through onActivityResult.
     */
    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Capture Image");
        builder.setMessage("Use the camera to take a photo or choose an exisitng image.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Camera", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                dialog.dismiss();

                runCameraIntent();
            }
        });
        builder.setPositiveButton("Existing", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                dialog.dismiss();

                runExistingIntent();
            }
        });

        builder.show();
    }

    private void runExistingIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick any app that returns an image; the result arrives with
        // PHOTO_REQUEST_EXISTING.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODES.PHOTO_REQUEST_EXISTING);
    }

    private void runCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Kept in the static _imgFile so onActivityResult knows where the camera wrote; if no file
        // could be created the camera is not started at all.
        _imgFile = getImageFile();
        if (_imgFile != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_imgFile));
            startActivityForResult(takePictureIntent, REQUEST_CODES.PHOTO_REQUEST);
        }
    }

    private void deleteCurrentPhoto() {
        // Removes the shown record from the list and the vehicle, commits, then deletes its file.
        // Example: with three photos on page 2, index 2 is removed and the pager moves to page 1;
        // on page 0 it stays at 0. Setting the adapter and indicator again makes the pager rebuild
        // its pages for the shorter list.
        int index = _pager.getCurrentItem();

        // With an empty list there is nothing on screen to remove, so nothing happens.
        if (_imagePaths.size() > 0) {
            ImageRef reference = _imagePaths.remove(index);

            _vehicle.removeImage(reference.getKey());
            _vehicle.commit();

            _pager.setAdapter(_imgAdapter);
            _imgAdapter.notifyDataSetChanged();

            if (index > 0) {
                _pager.setCurrentItem(index - 1);
            } else {
                _pager.setCurrentItem(0);
            }

            _indicator.setViewPager(_pager);

            // The file is removed only after the vehicle change is committed; the result of delete
            // is not checked.
            File f = new File(reference.getFilePath());
            f.delete();
        }
    }

    /**
     * On press, draws black at alpha 0x40 over the button background, and clears the filter on
     * release or cancel; returning false leaves the event to the view's own click handling.
     */
    private View.OnTouchListener onTouchDarken = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.getBackground().setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
                v.getBackground().invalidateSelf();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.getBackground().setColorFilter(null);
                v.getBackground().invalidateSelf();
            }

            return false;
        }
    };

    /**
     * Creates a uniquely named temp JPEG for the camera to write into, first under the app's
     * external pictures directory and, if that throws, under internal storage. Returns null when
     * both attempts fail, which runCameraIntent checks.
     */
    private File getImageFile() {
        File file = null;

        try {
            File dir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), ".vinny");
            dir.mkdirs();
            file = File.createTempFile("active_capture", ".jpg", dir);
        } catch (Exception e) {
            try {
                File dir = new File(getActivity().getFilesDir(), ".vinny");
                dir.mkdirs();
                file = File.createTempFile("active_capture", ".jpg", dir);
            } catch (Exception ee) {
                e.printStackTrace();
                ee.printStackTrace();
            }
        }

        return file;
    }

    private void copyMoveImage(File src) {
        // An empty string, being non-null, makes setProgressDialogMessage show the spinner; the
        // handler later passes null to dismiss it.
        setProgressDialogMessage("");

        // The handler is created here on the main thread, so its messages are handled there too.
        CopyMoveImageTask task = new CopyMoveImageTask(src, new CopyMoveHandler(this));
        task.execute();
    }

    /**
     * Static with a weak reference so a pending message does not keep the fragment alive; if it
     * has been collected, the result is dropped without any dialog. A fragment detached from its
     * activity still gets the image, but no dialog.
     */
    private static class CopyMoveHandler extends Handler {
        private final WeakReference<PhotosFragment> _fragment;

        public CopyMoveHandler(PhotosFragment fragment) {
            _fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Trace.i("PHOTO", "Handle copy/move start");
            PhotosFragment frag = _fragment.get();

            boolean attached = false;

            // The task sends a null obj when the copy failed; attached then stays false and an
            // error is shown if the fragment is still added.
            if (msg.obj != null && msg.obj instanceof String) {
                String newPath = (String) msg.obj;
                if (newPath != null) {
                    File f = new File(newPath);
                    if (f.exists()) {
                        if (frag != null) {
                            frag.attachNewImage(newPath);
                        }
                        attached = true;
                    }
                }
            }

            if (!attached) {
                if (frag != null && frag.isAdded()) {
                    frag.showSaveError();
                }
            }

            // The spinner is dismissed on success and on failure alike, as long as the fragment is
            // still added.
            if (frag != null && frag.isAdded()) {
                frag.setProgressDialogMessage(null);
            }
            Trace.i("PHOTO", "Handle copy/move done");
        }
    }

    /**
     * Runs on a background thread: writes a copy of the source image into the app's private
     * .images directory and returns its absolute path, or null if any step throws.
     */
    private class CopyMoveImageTask extends AsyncTask<String, Integer, String> {

        private File _source = null;
        private Handler _handler = null;

        public CopyMoveImageTask(File source, Handler handler) {
            super();

            _source = source;
            _handler = handler;
        }

        @Override
        protected String doInBackground(String... params) {
            String path = null;

            try {
                File dst = new File(CoreApp.getContext().getFilesDir() + "/.images/");
                dst.mkdirs();

                // The current time is the name prefix; createTempFile adds a random part, so two
                // saves in the same millisecond still get distinct files.
                dst = File.createTempFile(Long.toString(System.currentTimeMillis()), ".jpg", dst);


                FileOutputStream fOut = null;
                // The bitmap comes from ImageUtil.getOrientatedBitmap with the source path and
                // 640, and is written as PNG, where the quality argument has no effect.
                Bitmap scaledBitmap = ImageUtil.getOrientatedBitmap(_source.getAbsolutePath(), 640);

                try {
                    fOut = new FileOutputStream(dst);

                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                    scaledBitmap.recycle();

                    // path is set only after the write and close succeed, so any earlier failure
                    // leaves it null.
                    path = dst.getAbsolutePath();
                } catch (Exception e) {
                    if (fOut != null) {
                        fOut.close();
                    }

                    if (scaledBitmap != null) {
                        scaledBitmap.recycle();
                    }
                }
            } catch (Exception e) {
            }

            return path;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread; the path, or null on failure, goes to the
            // handler as the message obj.
            if (_handler != null) {
                Message msg = new Message();
                msg.obj = result;

                _handler.sendMessage(msg);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Camera result: the photo is in _imgFile, which runCameraIntent set; the returned intent
        // is not read.
        if (requestCode == REQUEST_CODES.PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // Any exception here, including one from a null _imgFile, is printed and the
                // result is dropped.
                if (_imgFile.exists() && _imgFile.isFile()) {
                    copyMoveImage(_imgFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CODES.PHOTO_REQUEST_EXISTING && resultCode == Activity.RESULT_OK) {
            File file = null;

            // Existing-image result: the path comes from the media store DATA column when getPath
            // finds one, otherwise from the URI's own path component.
            Uri selectedImageUri = intent.getData();

            String fmPath = selectedImageUri.getPath();
            String imgPath = getPath(selectedImageUri);

            if (imgPath == null) {
                imgPath = fmPath;
            }

            if (imgPath != null) {
                file = new File(imgPath);
                copyMoveImage(file);
            }
        }
    }

    private void showSaveError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Error");
        builder.setMessage("Unable to save image");

        builder.show();
    }

    private void attachNewImage(String finalPath) {
        if (finalPath != null) {
            // addImage returns the new image id, which with the path forms the record added to the
            // pager list; commit stores the vehicle before the pager updates.
            long imgId = _vehicle.addImage(finalPath);
            ImageRef ref = new ImageRef(imgId, finalPath, null);

            _vehicle.commit();

            _imagePaths.add(ref);
            _imgAdapter.notifyDataSetChanged();

            // Moves to the newly added last page; with one photo before the add, index is 1.
            int index = _imagePaths.size() - 1;
            if (index >= 0 && index < _imagePaths.size()) {
                _pager.setCurrentItem(index);
            }
        }
    }

    /**
     * Reads the first row's DATA column; returns null when the query yields no cursor or no row.
     */
    public String getPath(Uri uri) {
        String path = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity, which manages its lifecycle, so it is not
        // closed here.
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
        }
        return path;
    }

    public void onResume() {
        // On a return from pause, MigrationAssistant is synced and vehicle and image migrations
        // are triggered when appropriate; the first resume skips this.
        if (_wasPaused) {
            MigrationAssistant ma = MigrationAssistant.getInstance();
            ma.sync();
            ma.triggerVehicleMigrationIfAppropriate();
            ma.triggerImageMigrationIfAppropriate();
        }
        _wasPaused = false;

        // Starts a timed photos event that onPause ends, so the two calls pair up across each
        // visit.
        FlurryUtil.onEventStart(getActivity(), R.string.photos);
        FlurryUtil.logPageView();

        super.onResume();
    }

    public void onPause() {
        _wasPaused = true;

        FlurryUtil.onEventEnd(getActivity(), R.string.photos);

        super.onPause();
    }

    /**
     * A null value dismisses an open spinner and any non-null value opens one if none is open; the
     * text itself is never displayed, and nothing happens once the activity is finishing.
     */
    private void setProgressDialogMessage(String value) {

        if (!getActivity().isFinishing()) {
            if (_progressDialog != null) {
                if (value == null) {
                    _progressDialog.dismiss();
                    _progressDialog = null;
                }
            } else if (value != null) {
                Dialog dialog = new Dialog(getActivity(), R.style.LinkDialog);
                View linkView = getActivity().getLayoutInflater().inflate(R.layout.custom_spinner, null);
                dialog.setContentView(linkView);

                dialog.show();

                // Conversions.pxToDp is called with 6, and the truncated result is used as padding
                // on all four sides of the spinner view.
                int pxdp = (int) Conversions.pxToDp(getActivity(), 6);

                linkView.setPadding(pxdp, pxdp, pxdp, pxdp);

                _progressDialog = dialog;
            }
        }
    }
}
