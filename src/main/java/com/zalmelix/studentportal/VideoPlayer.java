/*
 * Plays a video from a URL in a fullscreen ExoPlayer activity, or hands YouTube links to another
 * app. onCreate reads the "Video" extra, finishes when it is empty, and forwards YouTube URLs with
 * ACTION_VIEW. setupPlayer creates and prepares the player. releasePlayer saves the play flag,
 * window index and position, then frees the player, so the next setup resumes where playback
 * stopped. From API N the pair runs from onStart and onStop; below N it runs from onResume and
 * onPause, and onResume also builds a player whenever none exists. The activity listens to its own
 * player, finishing when playback ends and showing a dialog on error.
 */
package com.zalmelix.studentportal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class VideoPlayer extends AppCompatActivity implements Player.EventListener
{
    public String videoUrl;

    public PlayerView playerView;
    public SimpleExoPlayer player;
    /**
     * Resume state, written by releasePlayer and read by setupPlayer. The defaults start playback
     * automatically from the beginning of the first window.
     */
    public boolean playWhenReady = true;
    public int resumeWindowIndex = 0;
    public long resumePosition = 0;

    @SuppressLint("InlinedApi")
    public final void hideSystemUi()
    {
        try
        {
            // These flags hide the status and navigation bars. IMMERSIVE_STICKY lets a swipe
            // reveal the bars briefly before they hide again. The method runs on every onResume,
            // so the bars are hidden again each time the activity returns to the foreground.
            findViewById(R.id.exoPlayer).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                                           | View.SYSTEM_UI_FLAG_FULLSCREEN
                                           | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                           | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                           | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                           | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        catch (Exception ignored) { }
    }

    public final void releasePlayer()
    {
        if (player != null)
        {
            // State is read before release because the player cannot be queried afterwards.
            playWhenReady = player.getPlayWhenReady();
            resumePosition = player.getCurrentPosition();
            resumeWindowIndex = player.getCurrentWindowIndex();
            player.removeListener(this);
            player.release();
            // Clearing the field is what makes setupPlayer build a new player next time, and what
            // makes onResume's null check trigger a rebuild.
            player = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must come before any content is set, so it precedes super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);

        videoUrl  = getIntent().getStringExtra("Video");
        // Calling finish inside onCreate sends the activity straight to onDestroy, so setupPlayer
        // never runs with an empty URL.
        if(videoUrl == null || videoUrl.equalsIgnoreCase(""))
        {
            Toast.makeText(this, "No Video Found, please re-try.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // YouTube links are detected by substring and handed to any app that can view them. If
        // starting that app throws, the exception is ignored, the activity stays open, and
        // ExoPlayer tries the URL itself.
        if(videoUrl.contains("youtube.com") || videoUrl.contains("youtu.be") || videoUrl.contains(".youtube."))
        {
            try
            {
                Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                videoIntent.putExtra("force_fullscreen", true);
                startActivity(videoIntent);
                finish();
            }
            catch (Exception ignored) { }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Below API N the player is released on pause. From N onward, an activity can stay visible
        // while paused in multi-window mode, so release waits for onStop.
        if (Util.SDK_INT < Build.VERSION_CODES.N)
            releasePlayer();
    }

    @Override
    public void onPlaybackStateChanged(int state)
    {
        // Reaching the end of the media closes the screen.
        if(state == Player.STATE_ENDED)
            finish();
    }

    public void onPlayerError(ExoPlaybackException e)
    {
        try
        {
            // Any playback error shows this dialog, and pressing OK both dismisses it and closes
            // the player screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Video Play Error");
            builder.setMessage("System is unable to find the requested video.\n\nPlease check if you have the active internet connection, and try again.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.create().show();
        } catch (Exception ignored) { }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        hideSystemUi();
        // Below N this is the setup point. From N onStart has usually built the player already, so
        // this only rebuilds when none exists.
        if (Util.SDK_INT < Build.VERSION_CODES.N || player == null)
            setupPlayer();
    }

    public void onStart()
    {
        super.onStart();
        if(Util.SDK_INT >= Build.VERSION_CODES.N)
            setupPlayer();
    }

    public void onStop()
    {
        super.onStop();
        if (Util.SDK_INT >= Build.VERSION_CODES.N)
            releasePlayer();
    }

    public void setupPlayer()
    {
        if(player == null)
        {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
            // Track selection is capped at standard-definition video sizes.
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd());
            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        }

        playerView = findViewById(R.id.exoPlayer);
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);
        playerView.requestFocus();

        // The MIME type hint makes ExoPlayer treat the URL as MP4 media regardless of its
        // extension.
        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(videoUrl)).setMimeType("application/mp4").build();
        player.setMediaItem(mediaItem);
        player.setPlayWhenReady(playWhenReady);
        // Restores the position saved by releasePlayer. On first setup this seeks to window 0 at
        // position 0.
        player.seekTo(resumeWindowIndex, resumePosition);
        player.prepare();

        // This registration is paired with removeListener in releasePlayer, which runs before each
        // player is freed.
        player.addListener(this);
    }
}
