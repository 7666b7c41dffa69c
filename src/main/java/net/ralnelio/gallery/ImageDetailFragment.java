/*
 * Each page is built by newInstance, which stores the path in the arguments, and onCreate reads it
 * back. onCreateView inflates the page and has the Universal Image Loader singleton display the
 * file after CCGalleryUtils.absolutePath2Uri has converted its path. A placeholder stands in for
 * an empty uri, and an error icon replaces a picture that cannot be loaded.
 */
package net.ralnelio.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import professionellcamera.camera.hd.filter.effect.R;

/**
 * One page of ImageDetailPager: shows the picture at the file path it was built with.
 */
public class ImageDetailFragment extends Fragment {

    /**
     * Argument key written by newInstance and read by onCreate.
     */
    private static final String IMAGE_PATH = "image_path";

    private String mImagePath;

    /**
     * The path goes into the arguments so it survives re-creation of the fragment.
     */
    public static ImageDetailFragment newInstance(String imagePath) {
        ImageDetailFragment f = new ImageDetailFragment();

        Bundle args = new Bundle();
        args.putString(IMAGE_PATH, imagePath);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null for a fragment not built by newInstance, and this line would then
        // throw.
        mImagePath = getArguments().getString(IMAGE_PATH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ccgallery_image_detail_fragment, container, false);

        ImageView imageView = (ImageView) v.findViewById(R.id.image);

        // Decoded pictures stay in the memory cache, and EXIF orientation is honoured so rotated
        // photos stand upright.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.icon_photo)
                .showImageOnFail(R.drawable.icon49_images_load_error)
                .cacheInMemory(true).considerExifParams(true).build();

        // The ImageLoader singleton must already be initialised with a configuration before the
        // first page is shown.
        ImageLoader.getInstance().displayImage(CCGalleryUtils.absolutePath2Uri(mImagePath), imageView, options);

        return v;
    }

}
