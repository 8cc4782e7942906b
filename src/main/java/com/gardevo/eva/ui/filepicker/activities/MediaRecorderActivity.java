/*
 * Records microphone audio into the file at filePath, plays it back, deletes it, or returns its
 * URI as the activity result. onCreate asks for the record-audio permission, and InitUI wires the
 * buttons only after that request is answered; a denial finishes the activity. One record button
 * acts as record, stop and play, depending on whether recorder and player are null and on
 * recordingExists. updateButtons redraws all three buttons from those same fields after each
 * change. A java.util.Timer ticks every 10 ms to count recordTime up or playTime down in
 * hundredths of a second, and its tasks pass each text update to the UI thread.
 */
package com.gardevo.eva.ui.filepicker.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public abstract class MediaRecorderActivity extends BaseActivity {

    public static final String TAG = "MediaRecorderActivity";

    public MediaRecorder recorder;
    public MediaPlayer player;

    public boolean permissionToRecordAccepted = false;
    /**
     * Requested in onCreate with request code 200, the same code onRequestPermissionsResult
     * checks.
     */
    public String[] permissions = { Manifest.permission.RECORD_AUDIO };

    public TextView timer;

    public ImageButton recordButton;

    public ImageButton deleteButton;

    public ImageButton finishButton;

    /**
     * Path of the one audio file that is recorded, played, deleted and returned as the result; the
     * subclass fills it from the intent extras.
     */
    public String filePath;

    /**
     * Holds whichever timer is current: the record counter, the playback countdown or the one-shot
     * reset after playback. Each start replaces it and each stop cancels it.
     */
    public Timer textUpdateTimer;
    /**
     * Both counters are in hundredths of a second, one step per 10 ms tick; playTime starts at
     * recordTime and counts down.
     */
    public long playTime = 0;
    public long recordTime = 0;

    /**
     * Becomes true only after recorder.stop() succeeds, and false again on delete or when a new
     * recording starts; it gates playback, delete and finish.
     */
    public boolean recordingExists = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code 200 request from onCreate sets the flag and builds the UI. An empty
        // grantResults, as from an interrupted request, counts as denied.
        if (requestCode == 200) {
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            InitUI();
        }

        // Without the microphone permission nothing here can work, so the activity closes.
        if (!permissionToRecordAccepted) finish();
    }

    /**
     * Runs from the permission result, so the layout views must already be bound by then.
     */
    public final void InitUI() {
        mActionBarTitle.setText(R.string.attachment_dialog_audio);
        // actionbarheader
        mActionBarMenuLeft.setVisibility(View.VISIBLE);
        mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
        mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
        mActionBarMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mActionBar.setDisplayHomeAsUpEnabled(false);

        // actionbarheader

        recordButton = findViewById(R.id.bt_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branch order: an active recorder is always stopped first; with no recorder, an
                // existing recording toggles playback; otherwise a new recording starts.
                // updateRecordingButton picks the icon that matches each branch.
                if(recorder == null) {
                    if(recordingExists) {
                        if(player == null) {
                            startPlayback();
                        } else {
                            stopPlayback();
                        }
                    } else {
                        startRecording();
                    }
                } else {
                    stopRecording();
                }
                updateButtons();
            }
        });

        deleteButton = findViewById(R.id.bt_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when there is no recording, which matches the disabled look set by
                // updateDeleteButton.
                if(recordingExists) {
                    recordingExists = false;
                    // The display is reset to 00:00:00 before the file is removed.
                    recordTime = 0;
                    updateRecordTime();
                    File recording = new File(filePath);
                    recording.delete();
                    updateButtons();
                }
            }
        });

        finishButton = findViewById(R.id.bt_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second guard beside the disabled state, so no result is returned without a
                // finished recording.
                if(recordingExists)
                    returnWithResultOK();
            }
        });

        updateButtons();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivityCompat.requestPermissions(this, permissions, 200);
    }

    @Override
    public void onDestroy() {
        // Stops an active recording so its file is finalised and the microphone is released. An
        // active player is released together with its countdown timer.
        super.onDestroy();
        if (recorder != null) {
            stopRecording();
        }
        if (player != null) {
            textUpdateTimer.cancel();
            player.release();
            player = null;
        }
    }

    /**
     * prepare() runs synchronously, so a missing or unreadable file surfaces as IOException before
     * any timer starts. The player is then released and nulled, and the button goes back to play.
     */
    public final void startPlayback() {
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlayback();
                }
            });
            // Counts down from the recorded length. For example, recordTime 250 is 2.5 s, so 250
            // ticks of 10 ms bring playTime to 0, shown as 00:00:00.
            playTime = recordTime;
            textUpdateTimer = new Timer();
            textUpdateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    playTime--;
                    updatePlayTime();
                }
            }, 10, 10);
            updateButtons();
        } catch (IOException e) {
            player.release();
            player = null;
        }
    }

    public final void stopPlayback() {
        textUpdateTimer.cancel();
        textUpdateTimer.purge();
        player.stop();
        player.release();
        player = null;
        updateButtons();
        // A tick already running when the timer was cancelled can still post a play-time text.
        // This one-shot task runs 30 ms later and puts the total recorded length back on the
        // display.
        textUpdateTimer = new Timer();
        textUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateRecordTime();
            }
        }, 30);
    }

    public final void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MPEG-4 container with AAC audio at 12000 samples per second and 96000 bits per second.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(12000);
        recorder.setAudioEncodingBitRate(96000);
        recorder.setOutputFile(filePath);
        // An error during recording stops the counter and frees the recorder without marking a
        // recording as existing.
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int i, int i1) {
                textUpdateTimer.cancel();
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                updateButtons();
            }
        });
        recordTime = 0;
        // Cleared before recording starts, so the old recording no longer counts even if this
        // attempt fails.
        recordingExists = false;
        textUpdateTimer = new Timer();
        // The counter starts before prepare(), so a failed prepare must cancel it again below.
        textUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                recordTime++;
                updateRecordTime();
            }
        }, 10, 10);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            textUpdateTimer.cancel();
            recorder.release();
            recorder = null;
            // Returns with recorder null, so the click handler's updateButtons shows the record
            // icon again.
            return;
        }

        recorder.start();
    }

    public final void updatePlayTime() {
        // Negative values from ticks after the countdown reaches zero are not shown, so the
        // display holds its last value.
        if(playTime < 0)
            return;
        // Timer tasks run off the UI thread, so the TextView is touched only through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timer.setText(getTimerString(playTime));
            }
        });

    }

    public final void updateRecordTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timer.setText(getTimerString(recordTime));
            }
        });
    }

    // time is counted in hundredths of a second
    public final String getTimerString(long time) {
        // Example: 12345 hundredths is 123 whole seconds, which gives 2 minutes, 3 seconds and 45
        // hundredths, shown as 02:03:45. Minutes above 99 print with more digits, since %02d only
        // pads.
        int minutes = (int)(time / 100 / 60);
        int seconds = (int)(time / 100) % 60;
        int hundredths = (int)time % 100;
        String timerText = String.format("%02d", minutes) + ":"
                + String.format("%02d", seconds) + ":"
                + String.format("%02d", hundredths);
        return timerText;
    }

    public final void stopRecording() {
        // The counter stops first, so recordTime keeps the length just recorded.
        textUpdateTimer.cancel();
        try {
            // MediaRecorder.stop throws RuntimeException when no valid audio was captured, for
            // example on a stop right after start. The partial file is then deleted, the time is
            // reset, and recordingExists stays false.
            recorder.stop();
            recordingExists = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "stop() failed");
            recordTime = 0;
            new File(filePath).delete();
            updateRecordTime();
        }
        // Released on both paths, so the microphone is freed and the next click builds a new
        // recorder.
        recorder.release();
        recorder = null;
    }

    public final void returnWithResultOK() {
        Intent intent = new Intent();
        // The result carries a file URI for filePath, which the caller reads with getData().
        intent.setData(Uri.fromFile(new File(filePath)));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public final void updateButtons() {
        updateRecordingButton();
        updateDeleteButton();
        updateFinishButton();
    }

    public final void updateRecordingButton() {
        // Icon rules: stop while recording, record when there is no file, and for an existing file
        // play, or stop while it plays.
        if(recorder != null) {
            recordButton.setImageDrawable(recordButton.getContext().getResources().getDrawable(R.drawable.ic_stop_blue));
        } else if (!recordingExists) {
            recordButton.setImageDrawable(recordButton.getContext().getResources().getDrawable(R.drawable.ic_record_red));
        } else {
            if(player == null)
                recordButton.setImageDrawable(recordButton.getContext().getResources().getDrawable(R.drawable.ic_play_blue));
            else
                recordButton.setImageDrawable(recordButton.getContext().getResources().getDrawable(R.drawable.ic_stop_blue));
        }
    }

    public final void updateDeleteButton() {
        // Delete is enabled only with a finished recording and no playback in progress. Otherwise
        // it is disabled and drawn at half opacity.
        if(recordingExists && player == null) {
            deleteButton.setEnabled(true);
            deleteButton.setAlpha(1f);
        } else {
            deleteButton.setEnabled(false);
            deleteButton.setAlpha(0.5f);
        }
    }

    public final void updateFinishButton() {
        // Same rule as the delete button, so finishing is blocked during playback.
        if(recordingExists && player == null){
            finishButton.setEnabled(true);
            finishButton.setAlpha(1f);
        } else {
            finishButton.setEnabled(false);
            finishButton.setAlpha(0.5f);
        }
    }
}
