/*
 * Shows one image on its own screen: the address comes from the url extra and is handed to an
 * ImageFetcher, which loads it into the layout's single ImageView through the cache added to it.
 * The fetcher is sized with the display's pixel width and height, read from the app-wide display
 * metrics.
 */
package com.ixterio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.tools.SigmaLogger;
import com.qualafen.async_image_cache.ImageFetcher;

/**
 * View an image in an activity
 *
 */

public class ImageViewActivity extends BaseActivity {

    public static final String TAG = "ImageViewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set up custom title
        boolean windowIsUsingCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        // set the content view
        setContentView(R.layout.image_view);
        
        if ( windowIsUsingCustomTitle ) {
            // set the custom title, overriding whatever was set as custom prior
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_default); 
        }

        int maxImageLength = IxterioApp.displayMetrics.widthPixels;       
        int maxImageHeight = IxterioApp.displayMetrics.heightPixels; 

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        SigmaLogger.i(TAG, "IMAGE URL = "+url);

        // The display's width and height in pixels are the fetcher's size limits, and the cache
        // must be added before loadImage is called.
        ImageFetcher imageFetcher = new ImageFetcher(this, maxImageLength,maxImageHeight);
        imageFetcher.addImageCache(this);

        // find imageview
        ImageView imageView = (ImageView) findViewById(R.id.image_view_image);
        imageFetcher.loadImage(url, imageView);
    }
}
