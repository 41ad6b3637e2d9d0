package de.evlator.gong.app;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.util.Log;

abstract public class AbstractActivity extends AnalyticsActivity
{
    protected static final int REQUEST_CODE_LAST = 0;


    @Override
    protected void onStart()
    {
        super.onStart();
        // A session refresh is required: go through the splash screen
        if (getSessionHandler().isSessionRefreshRequired() && !(this instanceof SplashActivity))
        {
            // createIntent may return null. Then the network and rating checks below still run.
            Intent intent = SplashActivity.createIntent(this, true, false);
            if (intent != null)
            {
                startActivity(intent);
                // Once the splash screen is started, the network and rating checks are skipped.
                return;
            }
        }
        if (!isNetworkUp())
        {
            Log.d(this, ".onStart() - NetworkDownActivity request");
            NetworkDownActivity.startActivity(this);
        }
        // The rating invitation is never started from the splash screen itself.
        if (!(this instanceof SplashActivity) && AbstractApplication.shouldShowRatingInfo(this))
        {
            RatingInvitationActivity.startActivity(this);
        }
    }

    public SessionHandler getSessionHandler()
    {
        return ((AbstractApplication) getApplication()).getSessionHandler();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Network state is checked before the session state. A refresh happens only when the
        // network is up and no session refresh is pending.
        if (!isNetworkUp())
        {
            Log.d(this, ".onResume() - NetworkDownActivity request");
            NetworkDownActivity.startActivity(this);
        }
        else if (!(this instanceof SplashActivity) && getSessionHandler().isSessionRefreshRequired())
        {
            // A session refresh is required: go through the splash screen
            Intent intent = SplashActivity.createIntent(this, true, false);
            if (intent != null)
            {
                startActivity(intent);
            }
        }
        else
        {
            dispatchRefresh();
        }
    }

    @Override
    protected void onSessionStart()
    {
        super.onSessionStart();
        BroadcastFactoryNG.update();
    }

    /**
     * Test to see if there is any network.
     *
     * @return {@code true} if the network informs us that it have some connectivity
     */
    protected boolean isNetworkUp()
    {
        return NetworkStatusTracker.isNetworkUp(this);
    }

    /**
     * Disables the transition animation before calling Supers {@link #startActivityForResult(Intent, int, Bundle)}
     */
    @Override
    public void startActivityForResult(@NonNull final Intent intent, final int requestCode, @Nullable final Bundle options)
    {
        // This changes the caller's Intent object. addFlags only ORs the flag in, so setting it in
        // both overloads is harmless if one delegates to the other.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Disables the transition animation before calling Supers {@link #startActivityForResult(Intent, int)}
     */
    @Override
    public void startActivityForResult(@NonNull final Intent intent, final int requestCode)
    {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        super.startActivityForResult(intent, requestCode);
    }


    /**
     * Posted by doRefresh when it is called off the UI thread. It calls dispatchRefresh without
     * checking aInRefresh.
     */
    private final Runnable aRefreshRunnable = new Runnable()
    {
        public void run()
        {
            dispatchRefresh();
        }
    };

    public final void doRefresh()
    {
        // on the UI thread, skip the call while a refresh is already running
        if (getMainLooper().getThread() == Thread.currentThread())
        {
            if (!aInRefresh)
                dispatchRefresh();
        }
        else
            runOnUiThread(aRefreshRunnable);
    }

    /** Flag to prevent nested calls to {@link AbstractActivity#onRefresh()}. */
    private boolean aInRefresh;

    protected final boolean isRefreshing()
    {
        return aInRefresh;
    }

    private void dispatchRefresh()
    {
        // Set around onRefresh so that doRefresh calls made from within onRefresh on the UI thread
        // are skipped.
        aInRefresh = true;

        onRefresh();

        aInRefresh = false;
    }

    protected void onRefresh()
    {
    }

    /** Sets the window format to RGBA_8888 unless it already is RGBA_8888, RGBX_8888 or RGB_888. **/
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Window window = getWindow();
        if(window != null)
        {
            WindowManager.LayoutParams params = window.getAttributes();
            if(params != null)
            {
                switch(params.format)
                {
                    case PixelFormat.RGBA_8888:
                    case PixelFormat.RGBX_8888:
                    case PixelFormat.RGB_888:
                        break;
                    default:
                        window.setFormat(PixelFormat.RGBA_8888);
                }
            }
        }
    }

}
