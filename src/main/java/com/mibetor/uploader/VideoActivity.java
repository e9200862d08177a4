/*
 * Plays the video whose URI comes as the launching intent's data, with standard playback controls,
 * and closes the activity when playback completes. With no URI, it shows a message and closes at
 * once. The playback position is saved when the activity is recreated and restored by seeking
 * before playback starts.
 */
package com.mibetor.uploader;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Video player
 *
 */
public final class VideoActivity extends Activity
{
   
   /**
    * Current postion key.
    */
   private static final String KEY_POSITION = "position";

   /**
    * Video player.
    */
   private VideoView mPlayer;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.video);

      Uri uri = getIntent().getData();
      if (uri != null)
      {
         mPlayer = (VideoView)findViewById(R.id.video_player);
         mPlayer.setVideoURI(uri);
         mPlayer.setMediaController(new MediaController(this));
         // Bundle.getInt returns 0 for an absent key, so if no position was saved (the video was
         // not playing at save time) playback restarts from the beginning.
         if (savedInstanceState != null)
         {
            mPlayer.seekTo(savedInstanceState.getInt(KEY_POSITION));
         }
         mPlayer.start();
         mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
         {
            public void onCompletion(MediaPlayer mp)
            {
               finish();
            }
         });
      }
      else
      {
         Toast.makeText(this, R.string.message_no_video, Toast.LENGTH_LONG)
            .show();
         finish();
      }

   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // mPlayer stays null when the activity closed for lack of a URI, so the null check is
      // needed.
      if (mPlayer != null && mPlayer.isPlaying())
      {
         outState.putInt(KEY_POSITION, mPlayer.getCurrentPosition());
      }
   }

}
