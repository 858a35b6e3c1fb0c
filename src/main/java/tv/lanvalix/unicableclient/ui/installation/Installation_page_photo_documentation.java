/*
 * Keeps a gallery of installation photos. It takes pictures with a camera app into the app's
 * external pictures directory, shrinks and rotates each new picture on disk, and shows small
 * decoded copies in a GridView. Two lists run in parallel by index: mImages holds the thumbnails
 * for the adapter, and mImagePathLookup, the report's shared photo list, holds the matching file
 * paths. mCurrentPhotoPath carries the current file between createImageFile, onActivityResult,
 * rescaleImage and addImage. The select button switches a delete mode in which tapped thumbnails
 * are marked, and the options menu then deletes them from both lists and from disk.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.ui.installation.adapter.ImageAdapter;
import tv.lanvalix.unicableclient.ui.installation.view.SelectableImageLayout;

public class Installation_page_photo_documentation
        extends Fragment
        implements AdapterView.OnItemClickListener
{
    private static final String TAG = Installation_page_photo_documentation.class.getSimpleName();

    /**
     * Request code sent with the camera intent. onActivityResult processes a capture only when
     * this code comes back together with RESULT_OK.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private OnFragmentInteractionListener mListener;
    private ImageAdapter mImageAdapter;
    private Button mSelectPhotoBtn;

    /**
     * Thumbnails shown by the adapter, index-aligned with mImagePathLookup. The field is null
     * until the first onCreate, which fills both lists.
     */
    private List<Bitmap>  mImages = null;
    private GridView      mPhotoGallery;
    /**
     * Content URI handed to the camera app. It is kept in the saved state so the grant can still
     * be revoked if the fragment is recreated while the camera is open.
     */
    private Uri           mPhotoUri;
    private String        mCurrentPhotoPath;

    /**
     * In delete mode, gallery taps toggle selection. mSelectedCount counts the selected thumbnails
     * and decides whether the delete menu item is shown.
     */
    private boolean       mDeleteMode = false;
    private int           mSelectedCount = 0;

    private List<String>  mImagePathLookup;
    public int            mPageNumber;

    public static final String ARG_PAGE = "page";

    public interface OnFragmentInteractionListener
    {}


    public Installation_page_photo_documentation()
    {
        // Takes the report's photo list itself, so every path added or removed here changes the
        // report's photo list.
        mImagePathLookup = InstallationReport.getInstance().getReport().getPhotosList();
    }


    public static Installation_page_photo_documentation newInstance(int pageNumber)
    {
        Installation_page_photo_documentation fragment = new Installation_page_photo_documentation();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mImages across configuration changes, so the pictures are
        // not decoded again each time.
        setRetainInstance(true);

        if (getArguments() != null)
            mPageNumber = getArguments().getInt(ARG_PAGE);

        if (savedInstanceState != null)
            mPhotoUri = savedInstanceState.getParcelable("photo_uri");

        // Only when mImages is still null is the shared path list cleared and rebuilt from the
        // files in the pictures directory, which keeps it aligned with the newly built mImages.
        if (mImages == null)
        {
            mImages = new ArrayList<>();
            mImagePathLookup.clear();
            openImageFiles();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_installation_page_photo_documentation, container, false);

        Button button = rootView.findViewById(R.id.photo_take);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // If the permission is not granted yet, the capture starts later from
                // onRequestPermissionsResult.
                if (hasCameraRights())
                    takePicture();
            }
        });

        mSelectPhotoBtn = rootView.findViewById(R.id.photo_select);
        mSelectPhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                toggleDeleteMode();
                // Update option menu to modify the activity menu.
                getActivity().invalidateOptionsMenu();
            }
        });

        mPhotoGallery = rootView.findViewById(R.id.photo_gallery2);
        // The adapter wraps mImages directly, so changes to that list show after
        // notifyDataSetChanged.
        mPhotoGallery.setAdapter(mImageAdapter = new ImageAdapter(getActivity(), mImages));
        mPhotoGallery.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", mPhotoUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK)
        {
            // Revoke uri read and write permissions.
            getContext().revokeUriPermission(mPhotoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The full-size file is first shrunk and rotated in place, and only then is a
            // thumbnail of the rewritten file added. As a result, the thumbnail shows the
            // corrected orientation.
            rescaleImage();
            addImage();
            mImageAdapter.notifyDataSetChanged();
        }
        else
        {
            // No picture taken, remove the file.
            File file = new File(mCurrentPhotoPath);
            // Any other outcome, including a cancelled capture, deletes the file that
            // createImageFile made, whose path is still in mCurrentPhotoPath.
            file.delete();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Attaching fails with a RuntimeException unless the host implements the empty callback
        // interface.
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.photo_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.photo_delete:
                deleteSelected();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.photo_delete);
        // The delete item is visible only while at least one thumbnail is selected. The
        // invalidateOptionsMenu calls made after each selection change make this run again.
        item.setVisible(mSelectedCount > 0);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (mDeleteMode)
        {
            // Selection is stored on the tapped cell's SelectableImageLayout, and the counter
            // follows it: a cell that becomes selected adds one, and a cell that is deselected
            // subtracts one.
            SelectableImageLayout imageLayout = (SelectableImageLayout) view.findViewById(R.id.select_image);
            imageLayout.setSelected(!imageLayout.isSelected());

            if (imageLayout.isSelected())
                mSelectedCount += 1;
            else
                mSelectedCount -= 1;

            getActivity().invalidateOptionsMenu();
            mImageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 5 is the request code passed by hasCameraRights; a grant here starts the capture that
        // the button click could not start.
        if (requestCode == 5)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takePicture();
        }
    }

    /**
     * Ends delete mode.
     */
    public void endDeleteMode()
    {
        // Clears the counter and leaves delete mode. Cell selection and the button label are
        // handled by the callers.
        mSelectedCount = 0;
        mDeleteMode = false;
    }

    /**
     * Delete selected images.
     */
    private void deleteSelected()
    {
        if (mSelectedCount > 0)
        {
            // The loop runs backwards so that removing a child's list position does not shift the
            // positions of children not yet visited.
            for (int i = mPhotoGallery.getChildCount() - 1; i >= 0; i--)
            {
                // Only the cells currently present as GridView children are checked.
                View view = mPhotoGallery.getChildAt(i);
                SelectableImageLayout imageLayout = (SelectableImageLayout)view.findViewById(R.id.select_image);

                if (imageLayout.isSelected())
                {
                    imageLayout.setSelected(false);
                    // The index that the layout reports addresses both lists. The bitmap at that
                    // index is removed, then the file named by the path at that index is deleted
                    // and the path removed, which keeps mImages and mImagePathLookup aligned.
                    mImages.remove(imageLayout.getPosition());
                    deleteImageFile(mImagePathLookup.get(imageLayout.getPosition()));
                    mImagePathLookup.remove(imageLayout.getPosition());
                    mSelectedCount -= 1;
                }
            }

            mImageAdapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();

            mSelectPhotoBtn.setText(getResources().getString(R.string.select));
            mDeleteMode = false;
        }
    }

    /**
     * Toggle delete mode.
     */
    private void toggleDeleteMode()
    {
        if (mDeleteMode)
        {
            mSelectPhotoBtn.setText(getResources().getString(R.string.select));
            // cancelSelected clears marked cells and the counter only when something is selected,
            // while mDeleteMode is set to false here in either case.
            cancelSelected();
            mDeleteMode = false;
        }
        else
        {
            mSelectPhotoBtn.setText(getResources().getString(R.string.cancel));
            mDeleteMode = true;
        }
    }

    /**
     * Cancel images selected in deletion mode.
     */
    private void cancelSelected()
    {
        if (mSelectedCount > 0)
        {
            for (int i = 0; i < mPhotoGallery.getChildCount(); i++)
            {
                View view = mPhotoGallery.getChildAt(i);
                SelectableImageLayout imageLayout = (SelectableImageLayout)view.findViewById(R.id.select_image);

                if (imageLayout.isSelected())
                    imageLayout.setSelected(false);
            }

            mImageAdapter.notifyDataSetChanged();
            endDeleteMode();
        }
    }

    /**
     * Generate file name.
     * @return A file.
     */
    private File createImageFile() throws IOException
    {
        // The name is JPEG_ followed by a yyyyMMdd_HHmmss timestamp. createTempFile adds a unique
        // part before .jpg, so two pictures taken in the same second still get separate files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // The path is kept for onActivityResult, which either rescales and adds this file or
        // deletes it.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Actual deletion of the image file.
     * @param filepath Full file path.
     * @return True is file deleted.
     */
    private boolean deleteImageFile(String filepath)
    {
        File file = new File(filepath);
        return file.delete();
    }

    /**
     * Open all image files and get the path.
     */
    private void openImageFiles()
    {
        File[] files = null;
        // getExternalFilesDir can return null when shared storage is not available. The
        // NullPointerException that follows is caught, and no images are loaded.
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        try
        {
            files = dir.listFiles();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        if (files != null)
        {
            for (File file : files)
            {
                // addImage reads its file from mCurrentPhotoPath, so each listed file's path is
                // set there before the call. Afterwards the field holds the last file's path.
                mCurrentPhotoPath = file.getAbsolutePath();
                addImage();
            }
        }
    }

    /**
     * Rescale the newly taken picture.
     */
    private void rescaleImage()
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            int inputWidth = options.outWidth;
            int inputHeight = options.outHeight;

            int orientation = getRotation();

            int ratio = 1;
            // The longer side gives an integer divisor toward a side of 1280 pixels. For example,
            // 4000x3000 gives ratio 3 and a 1333x1000 result, while a longer side below 2560 gives
            // ratio 1 and keeps the size.
            if (inputWidth > inputHeight)
                ratio = inputWidth / 1280;
            else
                ratio = inputHeight / 1280;

            if (ratio < 1)
                ratio = 1;

            int reqWidth = inputWidth / ratio;
            int reqHeight = inputHeight / ratio;

            Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
            // Scaling comes before rotation, and the result replaces the original file as a JPEG
            // at quality 80.
            Bitmap scaled = rotate(Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false), orientation);

            File imageFile = new File(mCurrentPhotoPath);
            try (FileOutputStream fOut = new FileOutputStream(imageFile)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, fOut);

                fOut.flush();
            }

            bitmap.recycle();
            scaled.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (java.lang.OutOfMemoryError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Get the rotation status of the image.
     * @return Rotation
     */
    private int getRotation()
    {
        // Returns the raw EXIF orientation tag, or 0 when the tag or metadata is missing or the
        // file cannot be read. Since 0 is ORIENTATION_UNDEFINED, rotate then leaves the picture as
        // it is.
        int rotation = 0;

        File imageFile = new File(mCurrentPhotoPath);
        try
        {
            Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
            if (metadata != null)
            {
                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                if (directory != null)
                {
                    if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
                        rotation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rotation;
    }

    /**
     * Rotate the image.
     * @param src source bitmap
     * @param orientation type of rotation
     * @return Resulting bitmap
     */
    private Bitmap rotate(Bitmap src, int orientation)
    {
        Matrix matrix;
        Bitmap retval;

        switch (orientation)
        {
            // For these orientations and the undefined value, the source bitmap is returned
            // unchanged.
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return src;
        }

        try
        {
            matrix = new Matrix();

            // Any orientation that is neither listed above nor matched by these three checks keeps
            // an identity matrix, so createBitmap gives an unrotated bitmap.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                matrix.setRotate(90);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                matrix.setRotate(270);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                matrix.setRotate(180);

            retval = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On failure the unrotated source is returned.
            retval = src;
        }
        catch (java.lang.OutOfMemoryError e)
        {
            e.printStackTrace();
            retval = src;
        }

        return retval;
    }

    /**
     * Add image to the list of images.
     */
    private void addImage()
    {
        try
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            int inputWidth = options.outWidth;
            int inputHeight = options.outHeight;

            options.inJustDecodeBounds = false;
            // Decoding with a sample size of 10 means the gallery holds only reduced copies
            // instead of full pictures.
            options.inSampleSize = 10;
            options.inPurgeable = true;

            Bitmap larger = BitmapFactory.decodeFile(mCurrentPhotoPath, options);

            // A path that is already in the lookup is not added again, so each file appears only
            // once in both lists.
            if (!mImagePathLookup.contains(mCurrentPhotoPath))
            {
                mImages.add(larger);
                mImagePathLookup.add(mCurrentPhotoPath);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (java.lang.OutOfMemoryError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Check user rights. If not granted, request rights.
     */
    private boolean hasCameraRights()
    {
        // Passes request code 5, which is the code onRequestPermissionsResult checks.
        return PermissionsManager.requestPermissions(getActivity(), 5);
    }

    /**
     * Take picture with the camera app into the application's external pictures directory.
     */
    private void takePicture()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Activity activity = getActivity();

        // Ensure that there's a camera activity to handle the intent.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null)
        {
            File photoFile = null;
            try
            {
                photoFile = createImageFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (photoFile != null)
            {
                // The file location for camera use.
                Context context = getContext();
                String packageName = takePictureIntent.resolveActivity(context.getPackageManager()).getPackageName();
                mPhotoUri = FileProvider.getUriForFile(context,"tv.lanvalix.unicableclient.fileprovider", photoFile);
                // The camera app's package gets read and write access to the FileProvider URI so
                // it can write the picture, and onActivityResult revokes this after a successful
                // capture. The authority string must match the FileProvider declared for the app.
                context.grantUriPermission(packageName, mPhotoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }
}
