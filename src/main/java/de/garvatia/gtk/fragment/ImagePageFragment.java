/*
 * Shows one picture-service image as a card in FrontFragment's pager and opens a larger version in
 * an external viewer when tapped. The image path and an optional scale type arrive as arguments.
 * onCreateView decodes the file into the ImageView and keeps the path, which onClick and
 * FrontFragment's delete receiver read later.
 */
package de.garvatia.gtk.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import java.io.File;

/**
 * fragment for image cards in the picture pager
 */
public final class ImagePageFragment extends CardFragment{
    /**
     * Package-private so FrontFragment's delete receiver can match cards to a folder; set in
     * onCreateView from the arguments and null before that.
     */
    String imagePath;

    private static final class ViewHolder {
        ImageView imageView;
    }

    private ViewHolder views;

    public ImagePageFragment() {
        this.views = new ViewHolder();
    }

    /**
     * Tapping the card opens the image in an external viewer; with no activity or context, for
     * example after detaching, the tap does nothing.
     */
    @Override
    public void onClick(View v){
        try {
            //open the (high-resolution) images by intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Context context = this.getContext();
            FragmentActivity activity = this.getActivity();
            if (activity != null && context != null) {
                try {
                    //determine the proper hi-res image
                    File highresImageFile = new File(this.imagePath.substring(0, this.imagePath.length() - 5) + "_hires.jpeg");

                    File imageFile;
                    if(!highresImageFile.exists()){//picture doesn't exist
                        imageFile = new File(this.imagePath);
                    }else{//pic exists
                        imageFile = highresImageFile;
                    }

                    // The authority is the package name plus .provider and has to match a
                    // FileProvider declared for the app; the read grant lets the viewing app open
                    // the content URI.
                    Uri uri = FileProvider.getUriForFile(activity, context.getPackageName() + ".provider", imageFile);
                    intent.setDataAndType(uri, "image/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.image_swipe_view_fragment_layout, container, false);
            rootView.setOnClickListener(this);       //we launch an intent for image preview
            this.views.imageView = (ImageView) rootView.findViewById(R.id.swipeImageView);
            // The fragment must carry arguments; without them this call throws and the catch shows
            // the error TextView.
            if(this.getArguments().containsKey("image-scale-bundle-key")){//there is a special case for images
                this.views.imageView.setScaleType((ImageView.ScaleType) this.getArguments().getSerializable("image-scale-bundle-key"));
            }
            this.imagePath = this.getArguments().getString("image-path-bundle-key");
            if(this.imagePath != null){
                // The whole file is decoded at full size; if decoding fails, decodeFile returns
                // null and the ImageView stays empty.
                Bitmap bitmap = BitmapFactory.decodeFile(this.imagePath);
                this.views.imageView.setImageBitmap(bitmap);
            }
            return rootView;
        } catch (Throwable t) {
            System.gc();
            t.printStackTrace();
            try {
                Context context = this.getContext();
                TextView textView = new TextView(context);
                textView.setText(context.getText(R.string.techErrorOnViewCreate));
                return textView;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            TextView textView = new TextView(this.getContext());
            textView.setText(t.getMessage());
            return textView;
        }
    }
}
