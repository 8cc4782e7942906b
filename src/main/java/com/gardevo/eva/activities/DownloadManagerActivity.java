/*
 * Drives a download progress screen that a concrete subclass binds to its layout. onCreate records
 * this instance and reads the shared DownloadProgressController from the application. initViews,
 * run after binding, restores a paused state into the UI. Buttons and EventBus events move the
 * download between running, paused and aborted by posting events and replacing the shared
 * controller. updateProgress and downloadDone may be called off the UI thread and hop onto it
 * before touching views. The isDownloadRunning flag, together with currentValue and maxValue,
 * mirrors the download so that a pause followed by a resume continues from the same count.
 */
package com.gardevo.eva.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.DownloadProgressController;
import com.gardevo.eva.controllers.DownloadProgressController.DownloadStatus;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.NetworkConnectivityHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class DownloadManagerActivity
    extends BaseNotificationActivity
{
    public ImageView close;

    public TextView done;
    
    public TextView continuePause;
    
    public TextView stop;
    
    public TextView title;
    
    public TextView progressState;    
    
    public ViewGroup buttonArea;
    
    public ProgressBar progress;
    
    /**
     * Snapshot of the application's progress controller taken in onCreate. It is later read only
     * by initViews, so replacements made by continuePause do not update this field.
     */
    public DownloadProgressController mDownloadProgress;
    
    /**
     * Last known progress. It stays 0 until initViews restores a paused state or updateProgress
     * reports, and continuePause passes it on when resuming.
     */
    public int currentValue;
    
    public int maxValue;
    
    
    /**
     * True while this screen believes the download is running. It decides whether a continuePause
     * click pauses or resumes.
     */
    public boolean isDownloadRunning = false;
        
    /**
     * Set true only in initViews, after the views are bound. It guards the connectivity handler
     * from clicking a null continuePause.
     */
    public boolean isAfterViews;
    
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy.
     */
    public static DownloadManagerActivity mInstance;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mInstance = this;
        // Read before the subclass sets the layout, so initViews can see it. The value may be null
        // when no download state is stored.
        mDownloadProgress = EVApplication.mInstance.getDownloadProgress();
        // Reset on each create so connectivity events are ignored until the views exist again.
        isAfterViews = false;
    }
        
    public void initViews(){
        
        isAfterViews = true;
        
        if(mDownloadProgress != null){
            
            // Only the two paused statuses restore the UI. With RUN, any other status or a null
            // controller, the layout defaults stay and the counts keep their defaults. Example:
            // PAUSE_AUTO at 4 of 20 shows "4/20", sets the bar to max 20 and progress 4, and
            // stores both numbers for a later resume.
            if(mDownloadProgress.status == DownloadStatus.PAUSE_AUTO ||
                    mDownloadProgress.status == DownloadStatus.PAUSE_MANUEL){
                continuePause.setText(R.string.download_continue);
                title.setText(R.string.download_process_pause);
                
                progressState.setText(mDownloadProgress.currentValue + "/" + mDownloadProgress.maxValue);
                
                isDownloadRunning = false;
                
                progress.setMax(mDownloadProgress.maxValue);
                progress.setProgress(mDownloadProgress.currentValue);
    
                currentValue = mDownloadProgress.currentValue;
                maxValue = mDownloadProgress.maxValue;
                
            }
        }
    }
    
    @Override
    public void onDestroy()
    {
        
        // The static field is cleared only if it still points to this instance, so destroying an
        // older instance does not clear a newer one.
        if (mInstance == this) {
            mInstance = null;
        }
        
        super.onDestroy();
        
        if (null != mEventBus)
        {
            // Unregistering is wrapped so that any failure is logged and never aborts destruction.
            try
            {
                mEventBus.unregister(this);
            } 
            catch (Throwable e)
            {
                LogWrapper.e("DonloadManagerActivity", "mEventBus.unregister", e);
            }
        }
    }

    public void close(){
        finish();
    }
    public void continuePause(){

        // Pausing posts a manual-pause abort and changes only the labels. The counts are kept so
        // the resume branch can reuse them.
        if(isDownloadRunning){
            
            mEventBus.post(new Event.AbortMapsDownload(DownloadStatus.PAUSE_MANUEL));
            continuePause.setText(R.string.download_continue);
            title.setText(R.string.download_process_pause);
            
        }else {
            continuePause.setText(R.string.download_pause);
            title.setText(R.string.download_process_start);
            
            // Resuming installs a fresh RUN controller seeded with the saved counts before posting
            // the continue event. Example: paused at 3 of 10 gives controller(3, 10, RUN).
            EVApplication.mInstance.setDownloadProgress(new DownloadProgressController(
                    currentValue, maxValue, DownloadStatus.RUN));
            mEventBus.post(new Event.ContinueMapsDownload());
        }
        // The flag flips after either branch, so consecutive clicks alternate between pause and
        // resume.
        isDownloadRunning = !isDownloadRunning;
    }
    
    
    public void stop(){

        // Stop aborts the download, clears the stored progress and marks the download to be done
        // later before closing the screen.
        mEventBus.post(new Event.AbortMapsDownload(DownloadStatus.ABORT));
        
        EVApplication.mInstance.resetDownloadProgress();
        EVApplication.mInstance.markDownloadForLater(true);
        
        //remove notification
        NotificationManager notMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notMgr)
        {
            // Removes the notification with id 111. Cancelling an id that is not showing does
            // nothing.
            notMgr.cancel(111);
        }
        finish();
    }
    
    public void updateProgress(final int max, final int current)
    {
        // Returns early before the views are bound, since the runnable below would touch a null
        // bar.
        if (progress == null)
        {
            return;
        }

        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                maxValue = max;
                currentValue = current;
                // Any progress report counts as proof that the download is running, so the next
                // continuePause click pauses it.
                isDownloadRunning = true;
                
                progressState.setText(current + "/" + max);
                progress.setMax(max);
                progress.setProgress(current);
            }
        });

    }
    
    public void downloadDone(){
        
        // Skipped until the views are bound. Otherwise the button area is hidden and the done view
        // is shown, whose click closes the screen.
        if (buttonArea == null)
        {
            return;
        }

        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                isDownloadRunning = false;
                buttonArea.setVisibility(View.GONE);
                done.setVisibility(View.VISIBLE);
                title.setText(R.string.download_process_done);
            }
        });
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.NetworkConnectivityChanged event)
    {
      // Losing connectivity while running pauses through performClick, so the labels, the event
      // and the flag all change exactly as with a user click, which is the manual pause path.
      if(event.isConnected == false && isAfterViews && isDownloadRunning){
          continuePause.performClick();
      }else if (event.isConnected == true && isAfterViews 
              && NetworkConnectivityHelper.isWifiConnectedWithInternet(this)){
          DownloadProgressController progressController = EVApplication.mInstance.getDownloadProgress();
          if(progressController != null && progressController.status == DownloadStatus.PAUSE_AUTO){
              continuePause.performClick();              
          }
      }
    }
}
