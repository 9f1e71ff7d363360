/*
 * Landing screen that shows a banner ad and lets the user open another app whose package name is
 * kept in a string resource. onCreate inflates the layout and then calls initAdView, which needs
 * the layout in place to find the banner. launchApp starts the other app through its launch intent
 * and falls back to openPlayStore when that fails. openPlayStore opens the store page for the same
 * package and shows a toast if that fails too.
 */
package arcana.appspotlandingapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import toast.ToastHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.ma.appspot.R;

public class ASMainActivity extends AppCompatActivity
{
    private static final String TAG = ASMainActivity.class.getSimpleName();
    private AdView adView;

    /**
     * Sets up the ads SDK with the app ID resource, then finds the banner and requests an ad. Any
     * exception is logged and swallowed, so the screen still appears without an ad.
     */
    private void initAdView()
    {
        try
        {
            String pubID = getString(R.string.AppspotLandingApp_AdMob_App_ID);

            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this,
                    pubID);

            // findViewById returns null if the layout lacks this id; loadAd then throws and the
            // catch below logs it.
            adView = findViewById(
                    R.id.adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.loadAd(adRequest);

            String adUnitID = adView.getAdUnitId();

            Log.d(TAG,
                    " \n" + "Publisher Id: " + pubID + "\n" + "Ad Unit Id: +" + adUnitID + " \n");

        }
        catch(Exception e)
        {
            Log.e(TAG,
                    "initAdView()",
                    e);
        }

        // adView stays null if the lookup failed or initialize threw before it, so the listener is
        // attached only when a banner exists.
        if(adView != null)
        {

            // Each callback only logs; none changes app state.
            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdOpened()
                {
                    Log.d(TAG, "Code to be executed when an ad opens an overlay that covers the screen.");
                }

                @Override
                public void onAdClosed()
                {
                    Log.e(TAG, "Code to be executed when when the user is about to return to the app after tapping on an ad.");
                }

                @Override
                public void onAdLoaded()
                {
                    Log.e(TAG, "Code to be executed when an ad finishes loading.");
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    Log.e(TAG, "Code to be executed when an ad request fails.");
                }

                @Override
                public void onAdLeftApplication()
                {
                    Log.e(TAG, "Code to be executed when the user has left the app.");
                }
            });
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * entry. A null intent makes startActivity throw, which sends control to the store fallback.
     */
    public void launchApp(View view)
    {
        try
        {
            // Extract the package from the string resource
            String packagename = getString(R.string.new_appspot_pkg);

            // Get the launch intent from the PackageManager
            Intent launchNewAppspotIntent = (
                    ASMainActivity.this.getPackageManager()).getLaunchIntentForPackage(
                    packagename);

            // Start the Activity
            startActivity(launchNewAppspotIntent);
        }
        catch(Exception e)
        {
            //The app could not be launched, therefore redirect the user to
            //its page on the play-store
            openPlayStore();
        }
    }

    public void openPlayStore()
    {
        try
        {
            // The two resources are joined with no separator, so the URL resource must end exactly
            // where the package name belongs.
            String url = getString(R.string.goole_play_url) + getString(R.string.new_appspot_pkg);
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));

            startActivity(playStoreIntent);
        }
        catch(Exception e)
        {
            // Reached when nothing can handle the view intent, such as when no browser or store
            // app is present.
            ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.error_msg),
                    Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        // Runs after setContentView so the banner view can be found.
        initAdView();
    }
}
