/*
 * Shows one gallery image in a pager page. newInstance puts the image URL, a placeholder drawable
 * id and a placeholder URI into the fragment's arguments, so they survive the framework
 * re-creating the fragment. onCreate reads them back and onCreateView finds the ImageView.
 * onActivityCreated runs after the view exists and starts the load through
 * ImageLoader.loadImageCachedUri.
 */
package com.zentaro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentaro.datamodel.GalleryItem;
import com.zentaro.main.R;

public class ImageFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "image_url";
    private static final String PLACE_HOLDER_ID = "place_holder";
    private static final String PLACE_HOLDER_URI = "place_holder_uri";
    
    String imageUrl;
    String placeHolderUri;
    ImageView imageView;
    /**
     * onCreate overwrites this from the arguments, so this default is not the value the load uses.
     */
    int placeHolderId = R.drawable.place_holder;
    
    //Util methods
    static ImageFragment newInstance(GalleryItem item, int placeHolderId, String placeHolderUri) {
    String imageUrl = item.getImageUri();
    final ImageFragment f = new ImageFragment();
    final Bundle args = new Bundle();
    args.putString(IMAGE_DATA_EXTRA, imageUrl);
    args.putInt(PLACE_HOLDER_ID, placeHolderId);
    args.putString(PLACE_HOLDER_URI, placeHolderUri);
    f.setArguments(args);
    return f;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the cached place holder first, then the image
        ImageLoader.loadImageCachedUri(placeHolderUri, placeHolderId, imageUrl, imageView);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the URL and placeholder URI are null and the id is -1; arguments
        // lacking the id key give 0 from getInt, which means no placeholder.
        imageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
		placeHolderId = getArguments() != null ? getArguments().getInt(PLACE_HOLDER_ID) : -1;
		placeHolderUri = getArguments() != null ? getArguments().getString(PLACE_HOLDER_URI) : null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image, container, false);
        // The layout must contain an ImageView with id ivImage; the load started in
        // onActivityCreated writes into this field.
        imageView = (ImageView) v.findViewById(R.id.ivImage);
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(IMAGE_DATA_EXTRA, imageUrl);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
    }
}
