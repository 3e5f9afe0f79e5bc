/*
 * Shows one photo full-screen, loaded by Universal Image Loader from a URI string kept in the
 * fragment arguments. newInstance stores the string under "extra_image_data" and onCreate reads it
 * back. onCreateView inflates the layout and makes a tap on the image toggle the host activity's
 * bars. onActivityCreated starts the load only when the host is a MulPhotoDetailActivity, and
 * onDestroy detaches the drawable.
 */
package com.teltario.robot.multimediashare.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.teltario.robot.multimediashare.R;
import com.teltario.robot.multimediashare.activity.MulPhotoDetailActivity;

public class MulPhotoDetailFragment extends Fragment {

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;
    private String imageData;
    private ImageView imageView;
    private ProgressBar progressBar;

    /**
     * Keeping the URI in the arguments bundle rather than only in a field lets the framework
     * rebuild the fragment with the same image when it recreates it.
     */
    public static MulPhotoDetailFragment newInstance(String imageData) {
        final MulPhotoDetailFragment f = new MulPhotoDetailFragment();
        final Bundle args = new Bundle();
        args.putString("extra_image_data", imageData);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without arguments imageData stays null.
        imageData = getArguments() != null ? getArguments().getString("extra_image_data") : null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.mul_photo_detail_fragment, container, false);
        imageView = (ImageView) v.findViewById(R.id.mul_photo_detail_fragment_imageView);
        progressBar = (ProgressBar ) v.findViewById(R.id.mul_photo_detail_fragment_progressbar);

        // 設置點圖片觸發的事件
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 我們需要的是呼叫MulPhotoDetailActivity的toggleBars()方法
                MulPhotoDetailActivity parent = (MulPhotoDetailActivity) getActivity();
                // The cast assumes the host is MulPhotoDetailActivity; any other host makes it
                // throw ClassCastException.
                parent.toggleBars();
            }
        });

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // TODO: 檢查是否必要
        if(MulPhotoDetailActivity.class.isInstance(getActivity())) {
            imageLoader = ImageLoader.getInstance();
            // The shared loader must be configured before displayImage is called; this uses the
            // library's default configuration.
            imageLoader.init(ImageLoaderConfiguration.createDefault(this.getContext()));

            // Resetting the view before loading keeps a previous bitmap from showing while the new
            // one arrives; images are cached in memory and on disk, EXIF orientation is honoured
            // and decoding uses full 32-bit colour.
            displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();

            imageLoader.displayImage(imageData, imageView, displayOptions);

        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (imageView != null) {
            // Dropping the drawable removes the view's reference to the loaded bitmap once the
            // fragment is destroyed.
            imageView.setImageDrawable(null);
        }
    }

}
