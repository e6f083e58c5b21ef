/*
 * Drives favourites playback for the party player through static state shared with MainActivity,
 * PlayerFragment and DataBaseHelper. Favouring a cached song queues downloads of its audio and
 * cover into a per-song folder under the Music directory and records it in the database.
 * Unfavouring removes the database row and those two files. Stepping forward or back resets the
 * shared MediaPlayer, points the global current-song fields at the new favourite and calls
 * musicOffline to load the local file. After a track is prepared, listenforEndParty makes its
 * completion call MoveForward, so tracks chain until the index passes favCount.
 */
package com.example.AmpMeFree.party;

import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import com.example.AmpMeFree.handlers.DataBaseHelper;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.ampme.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class party_handler {

    /**
     * MainActivity.currentID serves as both the database key and the folder and file base name, so
     * the targets are Music/<id>/<id>.webm and Music/<id>/<id>.jpeg; each file is deleted only if
     * it exists, so a download that never finished leaves nothing to remove.
     */
    public void removeFavoredSong() {
        System.out.println("current idddd ==== " + MainActivity.currentID);
        PlayerFragment.dataBaseHelper_party_handler.removeFav(MainActivity.currentID);

        // favourites are stored as .webm even though the name is built with .mp3
        String finalpathDeleteMP3 = (Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music").toString() + "/" + MainActivity.currentID + "/" + MainActivity.currentID + ".mp3");
        finalpathDeleteMP3 = (finalpathDeleteMP3.replace(".mp3", ".webm"));
        File deleteFinalPathMP3 = new File(finalpathDeleteMP3);

        File fileToDeleteImg = new File(Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music").toString() + "/" + MainActivity.currentID + "/" + MainActivity.currentID + ".jpeg");

        if (deleteFinalPathMP3.exists()) {
            deleteFinalPathMP3.delete();
        }
        if (fileToDeleteImg.exists()) {
            fileToDeleteImg.delete();
        }
    }

    /**
     * When the song is already favoured, this only shows the dialog and changes nothing else here;
     * otherwise it acts only while songcached is true, so a song still loading cannot be favoured.
     */
    public void favButton() {

        if (PlayerFragment.isFavored) {

            PlayerFragment.dialog.show();

        } else if (MainActivity.songcached) {

            // Drops the last four characters, the extension: "abc123.mp3" becomes "abc123", the
            // base name used for the folder and both files, matching the Music/<id>/<id> layout
            // that removeFavoredSong and musicOffline read; a name shorter than four characters
            // makes substring throw.
            String onlyForFilePath = MainActivity.song.substring(0, MainActivity.song.length() - 4);

            PlayerFragment.downloadManager = (DownloadManager) MainActivity.MainContext.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri songUri = Uri.parse("http://media-server.example/mp3/" + MainActivity.song.replaceAll(".mp3", ".webm"));
            System.out.println("Donwloadd path = ");
            DownloadManager.Request songRequest = new DownloadManager.Request(songUri);
            songRequest.setDestinationInExternalFilesDir(MainActivity.MainContext, Environment.DIRECTORY_MUSIC + "/" + onlyForFilePath, MainActivity.song.replaceAll(".mp3", ".webm"));
            // DownloadManager accepts VISIBILITY_HIDDEN only when the app holds the
            // DOWNLOAD_WITHOUT_NOTIFICATION permission, otherwise it throws a SecurityException.
            songRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            songRequest.setTitle(PlayerFragment.listningnnowvid);
            // enqueue returns at once and the download runs in the background, so the song is
            // marked favoured before its files exist on disk.
            PlayerFragment.downloadManager.enqueue(songRequest);

            Uri imageUri = Uri.parse(MainActivity.img);
            DownloadManager.Request imageRequest = new DownloadManager.Request(imageUri);
            imageRequest.setDestinationInExternalFilesDir(MainActivity.MainContext, Environment.DIRECTORY_MUSIC + "/" + onlyForFilePath, onlyForFilePath + ".jpeg");
            imageRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            imageRequest.setTitle(PlayerFragment.listningnnowvid);
            PlayerFragment.downloadManager.enqueue(imageRequest);

            // The base name is passed for two arguments; the result is only logged, and the button
            // icon and isFavored are set whatever it returns.
            boolean saved = PlayerFragment.dataBaseHelper_party_handler.favSong(PlayerFragment.listningnnowvid, onlyForFilePath, onlyForFilePath);

            if (saved) {
                System.out.println("tureeeeeeeeeeeeeeeeeeeeeeeee");
            }
            PlayerFragment.partyFavButton.setImageResource(R.drawable.ic_favorite_black_24dp);
            PlayerFragment.isFavored = true;


        }
    }

    // Each move steps the index back again when no favourite stands there, so it stays in the list.
    public void MoveForward() {

        // Increments before checking the bound: with favCount 3 and index 2, the index becomes 3,
        // fails the test and the else branch restores it to 2.
        MainActivity.favcurrentSongPlaying++;
        if (MainActivity.favcurrentSongPlaying < MainActivity.favCount) {
            // reset returns the player to the idle state, which MediaPlayer requires before
            // musicOffline can call setDataSource on it.
            MainActivity.mediaPlayer.reset();
            PlayerFragment.IsFirstRunMasterPending = true;
            // Clearing songcached is what lets musicOffline load the new track instead of
            // returning at once.
            MainActivity.songcached = false;
            DataBaseHelper.listiningnow = MainActivity.FavytIDarray[MainActivity.favcurrentSongPlaying];
            MainActivity.currentID = DataBaseHelper.listiningnow;
            // Same per-song cover path that favButton downloads into, so the image can be read
            // from disk.
            MainActivity.img = Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music").toString() + "/" + DataBaseHelper.listiningnow + "/" + DataBaseHelper.listiningnow + ".jpeg";
            MainActivity.lisitingnowName = MainActivity.FavytNameVid[MainActivity.favcurrentSongPlaying];
            PlayerFragment.listningnnowvid = MainActivity.lisitingnowName;
            // The local load happens first; the network request below is sent whether or not that
            // load succeeded.
            musicOffline();
            if (PlayerFragment.NetworkHandlers.isNetworkAvailable()) {
                // Uri.encode escapes the song name so spaces and symbols in it do not break the
                // query string.
                PlayerFragment.httpHandler.urlOFFlineParty("http://media-server.example/ampme?urlOffline&link=https://www.youtube.com/watch?v=" + DataBaseHelper.listiningnow + "&name=" + Uri.encode(PlayerFragment.listningnnowvid));

            } else {
                PlayerFragment.alertsign.setText("NO INTERNET");

            }
            // In offline mode Picasso gets a File for the local cover; otherwise it gets the img
            // string directly.
            if (PlayerFragment.isOffline) {
                File imgFile = new File(MainActivity.img);
                Picasso.with(PlayerFragment.PlayerFragmentContext).load(imgFile).into(PlayerFragment.videoView);

            } else {
                Picasso.with(PlayerFragment.PlayerFragmentContext).load(MainActivity.img).into(PlayerFragment.videoView);
            }

        } else {
            // Undoes the increment so the index stays on the last favourite, and clears the app's
            // notifications.
            MainActivity.favcurrentSongPlaying--;
            MainActivity.notificationManager.cancelAll();
        }
    }

    public void MoveBackwards() {
        MainActivity.favcurrentSongPlaying--;
        // Checks both ends because decrementing from 0 gives -1; in that case the else branch puts
        // the index back to 0.
        if (MainActivity.favcurrentSongPlaying >= 0 && MainActivity.favcurrentSongPlaying < MainActivity.favCount) {
            MainActivity.mediaPlayer.reset();
            PlayerFragment.IsFirstRunMasterPending = true;
            MainActivity.songcached = false;
            DataBaseHelper.listiningnow = MainActivity.FavytIDarray[MainActivity.favcurrentSongPlaying];
            MainActivity.currentID = DataBaseHelper.listiningnow;
            MainActivity.img = Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music").toString() + "/" + DataBaseHelper.listiningnow + "/" + DataBaseHelper.listiningnow + ".jpeg";
            MainActivity.lisitingnowName = MainActivity.FavytNameVid[MainActivity.favcurrentSongPlaying];
            PlayerFragment.listningnnowvid = MainActivity.lisitingnowName;
            musicOffline();
            if (PlayerFragment.NetworkHandlers.isNetworkAvailable()) {
                PlayerFragment.httpHandler.urlOFFlineParty("http://media-server.example/ampme?urlOffline&link=https://www.youtube.com/watch?v=" + DataBaseHelper.listiningnow + "&name=" + Uri.encode(PlayerFragment.listningnnowvid));

            } else {
                PlayerFragment.alertsign.setText("NO INTERNET");

            }
            if (PlayerFragment.isOffline) {
                File imgFile = new File(MainActivity.img);
                Picasso.with(PlayerFragment.PlayerFragmentContext).load(imgFile).into(PlayerFragment.videoView);

            } else {
                Picasso.with(PlayerFragment.PlayerFragmentContext).load(MainActivity.img).into(PlayerFragment.videoView);
            }
        } else {
            MainActivity.favcurrentSongPlaying++;
            MainActivity.notificationManager.cancelAll();
        }
    }


    /**
     * Returns without doing anything when songcached is true. If setDataSource throws, it returns
     * early and songcached stays false.
     */
    public void musicOffline() {

        if (!MainActivity.songcached) {
            System.out.println("nooww == " + DataBaseHelper.listiningnow);
            String wholePath = (Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music").toString() + "/" + DataBaseHelper.listiningnow + "/" + DataBaseHelper.listiningnow + ".mp3");
            wholePath = (wholePath.replace(".mp3", ".webm"));
            try {
                MainActivity.mediaPlayer.setDataSource(wholePath);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // When not offline, only a prepared listener is registered and the setup runs inside
            // onPrepared; offline, prepare blocks until the file is ready and the same steps run
            // inline.
            if (!PlayerFragment.isOffline) {

                try {
                    MainActivity.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            System.out.println(" prepared in listener");
                            listenforEndParty();
                            MainActivity.songcached = true;
                            PlayerFragment.alertReceiver.offline();
                            PlayerFragment.durationTimer.start();
                            // getDuration is in milliseconds, so the seek bar's maximum equals the
                            // track length in milliseconds.
                            PlayerFragment.seekBarParty.setMax(MainActivity.mediaPlayer.getDuration());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    MainActivity.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                listenforEndParty();
                MainActivity.songcached = true;
                PlayerFragment.alertReceiver.offline();
                PlayerFragment.durationTimer.start();
                PlayerFragment.seekBarParty.setMax(MainActivity.mediaPlayer.getDuration());
            }

        }
    }

    /**
     * A MediaPlayer keeps one completion listener, so each call replaces the previous one. Every
     * finished track calls MoveForward, which loads the next favourite; past the last one
     * MoveForward only restores the index and cancels notifications, so the chain stops.
     */
    public void listenforEndParty() {
        MainActivity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                MoveForward();
            }
        });

    }


}
