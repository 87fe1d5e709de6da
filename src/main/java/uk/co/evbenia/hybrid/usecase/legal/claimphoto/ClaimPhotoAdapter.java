package uk.co.evbenia.hybrid.usecase.legal.claimphoto;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.legal.fragments.EvidencePhotosFragment;

/**
 * Grid adapter showing the claim photos, three per row
 */
public class ClaimPhotoAdapter extends BaseAdapter {

    /**
     * Tag passed to Logger for each photo path read in getView.
     */
    private String logTag = "ClaimPhotoAdapter";

    private EvidencePhotosFragment fragment;
    /**
     * Flat list of cells, not rows. Holds photo paths, then at most one "EMPTY_PHOTO" marker for
     * the add tile, then "" blanks as padding. It is never null.
     */
    private ArrayList<String> photos = new ArrayList<>();
    private int offset = 0;

    /**
     * Number of columns per row to display
     * Number of images per row to display on the gridview
     **/
    private int columnsPerRow = 3;

    public ClaimPhotoAdapter(EvidencePhotosFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Counts entries in the flat list, including the marker and the blanks. It is not the number
     * of real photos.
     */
    private int photoCount() {
        return photos.size();
    }

    /**
     * The add tile logs a tag event, then asks the fragment returned by getInstance() to check
     * storage permission. It does not use the fragment held by this adapter.
     */
    private void bindAddListener(View view) {
        // Set the listener
        view.setOnClickListener(null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tealium tag
                TagManagerHelper.getInstance().pushScreenEvent(fragment.getString(R.string.str_gtm_page_name_legal_claim_photos), "claimphoto1");

                // Check for permissions
                EvidencePhotosFragment.getInstance().checkStoragePermission();
            }
        });
    }

    /**
     * Tapping a loaded photo passes its path to onRemovePhoto. The adapter's own list only changes
     * on the next setPhotos call.
     */
    private void bindPhotoListener(ImageView iv, final String photoPath) {
        // Set the click listener
        iv.setOnClickListener(null);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove the photo
                EvidencePhotosFragment.getInstance().onRemovePhoto(photoPath);
            }
        });
    }

    /**
     * Keeps one marker only, always after the photos. Any marker already in the list is removed
     * before it is appended. The list is then padded.
     */
    private void addEmptyPhoto() {
        // Insert the empty photo
        if (photos.contains("EMPTY_PHOTO")) {
            photos.remove("EMPTY_PHOTO");
        }
        photos.add("EMPTY_PHOTO");

        // Add more empty positions
        padWithEmpty();
    }

    /**
     * Pads the list with "" up to six entries, which fills two rows of three. With 2 photos plus
     * the marker (3 entries), three blanks are added. A list already at six or more is left as is.
     */
    private void padWithEmpty() {
        int count = photos.size();
        int max = 6;
        if (count < max) {
            for (int i = count; i < max; i++) {
                photos.add("");
            }
        }
    }

    /**
     * Copies the entries into this adapter's own list, so the caller's list is not held. The add
     * tile only appears when there are fewer than 6 photos. At 6 or more there is no marker and no
     * padding, so at most six can be added from the grid.
     */
    public void setPhotos(ArrayList<String> photos) {
        this.photos.clear();
        this.photos.addAll(photos);

        if (this.photos.size() < 6) {
            addEmptyPhoto();
        }
    }

    /**
     * Method invoked to check how many items are available in the list to be displayed
     * This method must take in to account how many columns are required per row on the grid and if there is some left over
     * @return int - number of rows used on the grid, including a partially full one with not enough items to complete a full row
     */
    @Override
    public int getCount()
    {

        // Divide the count by the number of columns (integer division)
        if (photos.size() % columnsPerRow == 0) {
            // Return the total
            return photos.size()/columnsPerRow;
        }
        else {
            // Partial rows, so rows is +1 as well
            return (photos.size()/columnsPerRow) + 1;
        }

    }

    /**
     * Get item method
     * @param position - 'position' index starts from 0
     */
    @Override
    public Object getItem(int position)
    {
        // Takes a flat index into the list, not a row index. getView converts a row to flat
        // indices with row * columnsPerRow + column.
        return photos.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the row index.
        return position;
    }

    /**
     * Get view method inflates the view and fills with data. It only called when the view is visible.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Holding variable for the filenames as we loop
        String filenameOne = null;
        // Row n covers flat indices 3n, 3n+1 and 3n+2. A cell past the end of the list stays null
        // and is hidden below.
        String filenameTwo = null;
        String filenameThree = null;

        // Obtain the filename
        if (photoCount() > (position * columnsPerRow)) {
            filenameOne = (String) getItem(position*columnsPerRow);
            Logger.log(logTag, "PHOTO: " + filenameOne, Log.ERROR);
        }

        // Obtain the filename
        if (photoCount() > ((position * columnsPerRow) + 1)) {
            filenameTwo = (String) getItem((position * columnsPerRow) + 1);
            Logger.log(logTag, "PHOTO: " + filenameTwo, Log.ERROR);
        }

        // Obtain the filename
        if (photoCount() > ((position * columnsPerRow) + 2)) {
            filenameThree = (String) getItem((position * columnsPerRow) + 2);
            Logger.log(logTag, "PHOTO: " + filenameThree, Log.ERROR);
        }

        // create inflater
        convertView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.legal_claim_photo_row, null);

        // Define variables for controls
        LinearLayout lytPhotoOne = (LinearLayout)convertView.findViewById(R.id.photoRow_lytPhotoOne);
        ImageView ivBackgroundPhotoOne = (ImageView)convertView.findViewById(R.id.photoRow_ivBackgroundPhotoOne);
        RelativeLayout lytForegroundPhotoOne = (RelativeLayout)convertView.findViewById(R.id.photoRow_lytForegroundPhotoOne);
        ImageView ivPhotoOneStar = (ImageView)convertView.findViewById(R.id.photoRow_ivPhotoOneStar);
        TextView tvPhotoOneName = (TextView)convertView.findViewById(R.id.photoRow_tvPhotoOneName);
        tvPhotoOneName.setTypeface(FontManager.getInstance().italic);
        TextView tvPhotoOneCamera = (TextView)convertView.findViewById(R.id.photoRow_tvPhotoOneCamera);
        tvPhotoOneCamera.setTypeface(FontManager.getInstance().icons);

        LinearLayout lytPhotoTwo = (LinearLayout)convertView.findViewById(R.id.photoRow_lytPhotoTwo);
        ImageView ivBackgroundPhotoTwo = (ImageView)convertView.findViewById(R.id.photoRow_ivBackgroundPhotoTwo);
        RelativeLayout lytForegroundPhotoTwo = (RelativeLayout)convertView.findViewById(R.id.photoRow_lytForegroundPhotoTwo);
        ImageView ivPhotoTwoStar = (ImageView)convertView.findViewById(R.id.photoRow_ivPhotoTwoStar);
        TextView tvPhotoTwoName = (TextView)convertView.findViewById(R.id.photoRow_tvPhotoTwoName);
        tvPhotoTwoName.setTypeface(FontManager.getInstance().italic);
        TextView tvPhotoTwoCamera = (TextView)convertView.findViewById(R.id.photoRow_tvPhotoTwoCamera);
        tvPhotoTwoCamera.setTypeface(FontManager.getInstance().icons);

        LinearLayout lytPhotoThree = (LinearLayout)convertView.findViewById(R.id.photoRow_lytPhotoThree);
        ImageView ivBackgroundPhotoThree = (ImageView)convertView.findViewById(R.id.photoRow_ivBackgroundPhotoThree);
        RelativeLayout lytForegroundPhotoThree = (RelativeLayout)convertView.findViewById(R.id.photoRow_lytForegroundPhotoThree);
        ImageView ivPhotoThreeStar = (ImageView)convertView.findViewById(R.id.photoRow_ivPhotoThreeStar);
        TextView tvPhotoThreeName = (TextView)convertView.findViewById(R.id.photoRow_tvPhotoThreeName);
        tvPhotoThreeName.setTypeface(FontManager.getInstance().italic);
        TextView tvPhotoThreeCamera = (TextView)convertView.findViewById(R.id.photoRow_tvPhotoThreeCamera);
        tvPhotoThreeCamera.setTypeface(FontManager.getInstance().icons);

        // Populate images on view
        if (filenameOne != null) {
            // Display the appropriate icon
            if ("EMPTY_PHOTO".equals(filenameOne)) {
                // Marker cell: the overlay shows the camera icon and acts as the add button.
                lytForegroundPhotoOne.setVisibility(View.VISIBLE);
                tvPhotoOneCamera.setVisibility(View.VISIBLE);

                // Bind the add photo listener
                bindAddListener(lytForegroundPhotoOne);
            } else if ("".equals(filenameOne)) {
                // Padding cell: the overlay shows without an icon and has no listener.
                lytForegroundPhotoOne.setVisibility(View.VISIBLE);
                tvPhotoOneCamera.setVisibility(View.INVISIBLE);
            } else {
                // Hiding the overlay lets the loaded photo in the background ImageView show
                // through.
                lytForegroundPhotoOne.setVisibility(View.GONE);

                // Load the photo
                PicassoProvider.getPicasso(fragment.getActivity())
                        .load(new File(filenameOne))
                        .fit()
                        .centerCrop()
                        .into(ivBackgroundPhotoOne);

                // Setup the listener
                bindPhotoListener(ivBackgroundPhotoOne, filenameOne);
            }

            tvPhotoOneName.setText(filenameOne);

            lytPhotoOne.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the cell's space, so a partly filled last row keeps
            // its three columns.
            lytPhotoOne.setVisibility(View.INVISIBLE);
        }
        if (filenameTwo != null) {
            // Display the appropriate icon
            if ("EMPTY_PHOTO".equals(filenameTwo)) {
                lytForegroundPhotoTwo.setVisibility(View.VISIBLE);

                // Bind the add photo listener
                bindAddListener(lytForegroundPhotoTwo);

                tvPhotoTwoCamera.setVisibility(View.VISIBLE);
            } else if ("".equals(filenameTwo)) {
                lytForegroundPhotoTwo.setVisibility(View.VISIBLE);
                tvPhotoTwoCamera.setVisibility(View.INVISIBLE);
            } else {
                lytForegroundPhotoTwo.setVisibility(View.GONE);

                // Load the photo
                PicassoProvider.getPicasso(fragment.getActivity())
                        .load(new File(filenameTwo))
                        .fit()
                        .centerCrop()
                        .into(ivBackgroundPhotoTwo);

                // Setup the listener
                bindPhotoListener(ivBackgroundPhotoTwo, filenameTwo);
            }

            tvPhotoTwoName.setText(filenameTwo);

            lytPhotoTwo.setVisibility(View.VISIBLE);
        } else {
            lytPhotoTwo.setVisibility(View.INVISIBLE);
        }
        if (filenameThree != null) {
            // Display the appropriate icon
            if ("EMPTY_PHOTO".equals(filenameThree)) {
                lytForegroundPhotoThree.setVisibility(View.VISIBLE);

                // Bind the add photo listener
                bindAddListener(lytForegroundPhotoThree);

                tvPhotoThreeCamera.setVisibility(View.VISIBLE);
            } else if ("".equals(filenameThree)) {
                lytForegroundPhotoThree.setVisibility(View.VISIBLE);
                tvPhotoThreeCamera.setVisibility(View.INVISIBLE);
            } else {
                // Show the photo
                lytForegroundPhotoThree.setVisibility(View.GONE);

                // Load the photo
                PicassoProvider.getPicasso(fragment.getActivity())
                        .load(new File(filenameThree))
                        .fit()
                        .centerCrop()
                        .into(ivBackgroundPhotoThree);

                // Setup the listener
                bindPhotoListener(ivBackgroundPhotoThree, filenameThree);
            }

            // Assign name
            tvPhotoThreeName.setText(filenameThree);

            lytPhotoThree.setVisibility(View.VISIBLE);
        } else {
            lytPhotoThree.setVisibility(View.INVISIBLE);
        }

        // Return the view
        return convertView;
    }
}
