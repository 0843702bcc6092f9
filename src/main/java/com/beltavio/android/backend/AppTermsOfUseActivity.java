package com.beltavio.android.backend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;

/**
 * Activity to show the application terms of use screen
 */
public class AppTermsOfUseActivity extends Activity 
{
   private static final String TAG = AppTermsOfUseActivity.class.getSimpleName();

   /**
    *  intent extra key for an asset file path to the file that contains the terms of use.
    *  Expects a String value
    */
   public static final String TERMS_ASSET_FILEPATH_INTENT_EXTRA_KEY = "terms_asset_filename_intent_extra_key";

   /**
    *  intent extra key for the decision of showing a back button on top of the screen to get back to the previous screen.
    *  Expects a boolean value. Defaults to false, if not given.
    */
   public static final String SHOW_BACK_BUTTON_ON_TOP_INTENT_EXTRA_KEY = "AppTermsOfUseActivity.showBackButtonOnTopIntentExtraKey";


   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The title feature has to be requested before setContentView, otherwise Android throws when
      // the window is already decorated.
      requestWindowFeature(Window.FEATURE_NO_TITLE);  // remove window title
      getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));  // remove window background
      setContentView(R.layout.app_terms_of_use_screen_layout);

      // file to open terms of use text file from
      String termsOfUseAssetFilePath = null;
      Intent intent = getIntent();
      termsOfUseAssetFilePath = intent.getStringExtra(TERMS_ASSET_FILEPATH_INTENT_EXTRA_KEY);
      if(termsOfUseAssetFilePath == null)
         finish();

      // back button on top
      boolean showBackButtonOnTop = intent.getBooleanExtra(SHOW_BACK_BUTTON_ON_TOP_INTENT_EXTRA_KEY, false);
      TextView backButton = (TextView) this.findViewById(R.id.backButton);
      if(backButton != null)
      {
         if(showBackButtonOnTop)
         {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  finish();
               }
            });
         }
         else
            backButton.setVisibility(View.GONE);
      }

      // initialize the controls
      this.createControls(termsOfUseAssetFilePath);
   }


   /**
    * initializes the controls
    *
    * @param termsOfUseAssetFilePath path to the file to open the terms of use text file from
    */
   private void createControls(final String termsOfUseAssetFilePath)
   {
      final View termsOfUseLayout = this.findViewById(R.id.termsOfUseLayout);
      // The terms stay hidden until the web view reports the page as finished, so a half-loaded
      // page is never shown.
      termsOfUseLayout.setVisibility(View.GONE);  // make layout invisible
      ((TextView) this.findViewById(R.id.termsHeadlineText)).setText(AndroidTaskProvider.getInstalledApplicationName());
      final View acceptTermsOfUseBtn = this.findViewById(R.id.acceptTermsOfUseButton);
      acceptTermsOfUseBtn.setClickable(true);

      // set accept terms of use button click action
      acceptTermsOfUseBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            // closing this activity with result OK
            AppTermsOfUseActivity.this.setResult(RESULT_OK);
            AppTermsOfUseActivity.this.finish();
         }
      });
      // set decline terms of use button click action
      final View declineTermsOfUseBtn = this.findViewById(R.id.declineTermsOfUseButton);
      declineTermsOfUseBtn.setClickable(true);
      declineTermsOfUseBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            // closing this activity with result CANCELED
            AppTermsOfUseActivity.this.setResult(RESULT_CANCELED);
            AppTermsOfUseActivity.this.finish();
         }
      });
      // check of the accept button visibility when the scrollview changes
      final ScrollView termsScrollView = ((ScrollView) this.findViewById(R.id.termsScrollView));
      // Every scroll re-checks the bottom, and the accept button is only ever switched to visible,
      // never hidden again.
      termsScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
         @Override
         public void onScrollChanged()
         {
            updateOkButtonVisibility(termsScrollView, acceptTermsOfUseBtn);
         }
      });
      termsScrollView.scrollTo(0, 0);
      // initialize web view with terms of use data
      final WebView termsOfUseWebview = (WebView) this.findViewById(R.id.termsOfUseWebview);
      termsOfUseWebview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
      termsOfUseWebview.setScrollContainer(false);
      termsOfUseWebview.setFocusable(true);
      termsOfUseWebview.setFocusableInTouchMode(true);
      String termsOfUseFileURL = "file:///android_asset/" + termsOfUseAssetFilePath;
      Log.i(TAG, "terms of use file URL " + termsOfUseFileURL);
      termsOfUseWebview.setWebViewClient(new WebViewClient() {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url)
         {
            // Links inside the terms are handed to the system viewer, and returning true keeps
            // this web view on the terms page.
            AndroidTaskProvider.systemViewUri(url);
            // the url is opened by the system instead of this web view
            return true;
         }

         @Override
         public void onPageFinished(WebView view, String url)
         {
            termsOfUseLayout.setVisibility(View.VISIBLE);
            
            // schedule task to check heights of views
            new Handler().postDelayed(new Runnable() {
               @Override
               public void run()
               {
                  // A height of zero means layout has not run yet, and the bottom check would then
                  // give a wrong answer.
                  if(termsScrollView.getHeight() > 0 || termsOfUseLayout.getHeight() > 0)
                     updateOkButtonVisibility(termsScrollView, acceptTermsOfUseBtn);
               }
            }, 300);
         }
      });
      // load the text from a file into the web view
      termsOfUseWebview.loadUrl(termsOfUseFileURL);
   }


   /**
    * Makes the button visible when the bottom of terms is reached
    *
    * @param termsScrollView terms view to check if bottom is reached
    * @param acceptTermsOfUseBtn button to show
    */
   private void updateOkButtonVisibility(final ScrollView termsScrollView, final View acceptTermsOfUseBtn)
   {
      if (isBottomOfTermsReached(termsScrollView))
      {
         acceptTermsOfUseBtn.setVisibility(View.VISIBLE);
      }
   }


   /**
    * Checks if bottom is reached
    *
    * @param scrollView scroll view to check
    * @return true if bottom is reached
    */
   private boolean isBottomOfTermsReached(ScrollView scrollView)
   {
      View childView = scrollView.getChildAt(scrollView.getChildCount() - 1);
      int diff = (childView.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + 0));
      scrollView.getChildCount();
      return diff <= 0;
   }
}
