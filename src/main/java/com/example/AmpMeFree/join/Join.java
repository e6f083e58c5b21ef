/*
 * Runs the screen a listener sees after joining a party by room number. onCreate reads the room ID
 * from the launch intent, publishes views, the wait dialog, a toast and flags as public static
 * fields, and starts a 250 ms poll; when favedTrue turns 1 the poll calls musicOffline, which
 * loads the song named by respone into the shared MainActivity player. The sync button runs
 * SyncingClass with the same "slave" role written into MainActivity.iAm. onDestroy stops both
 * timers, cancels the alarm and notifications and resets the player, so a later join starts from
 * an empty state.
 */
package com.example.AmpMeFree.join;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.AmpMeFree.SyncAndTime.SyncingClass;
import com.example.AmpMeFree.SyncAndTime.atomicTime;
import com.example.AmpMeFree.handlers.DataBaseHelper;
import com.example.AmpMeFree.handlers.httpHandler;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.notifications.AlertReceiver;
import com.example.ampme.R;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class Join extends AppCompatActivity {
    public DataBaseHelper dataBaseHelper;
    public static AlertReceiver alertReceiver;
    public static int synClicked = 0;
    public static Context contextJoin;
    public static TextView statcolor;
    public static Button btn_sync;
    public static TextView alertsign;
    /**
     * Holds the song's file name, for example "song.mp3"; musicOffline derives both the folder and
     * the file name from it, so it must be set before favedTrue becomes 1.
     */
    public static String respone = "";
    public static String roomnumber;
    public static ProgressDialog pd;
    public static boolean pdsongcheckerjoinrunonce;
    public static Toast NetworkErrorToast;
    /**
     * Poll flag: 0 keeps the 250 ms checker rescheduling itself, 1 triggers musicOffline, and any
     * other value ends polling without loading anything.
     */
    public static int favedTrue;
    httpHandler httpHandler;
    atomicTime atomicTime;
    AdView adJoinTop;


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);

        favedTrue = 0;
        pdsongcheckerjoinrunonce = false;
        dataBaseHelper = new DataBaseHelper(this);
        alertReceiver = new AlertReceiver();
        synClicked = 0;
        contextJoin = getApplicationContext();
        NetworkErrorToast = Toast.makeText(getApplicationContext(),"Network Error : Check your internet connection", Toast.LENGTH_LONG);
        MainActivity.iAm = "slave";
        pd = new ProgressDialog(Join.this);
        pd.setMessage("Please wait While song loads...");
        pd.setCancelable(false);
        // The launch intent must carry a "roomnumberid" string extra; when it has no extras at
        // all, getExtras() returns null and this line throws.
        roomnumber = getIntent().getExtras().getString("roomnumberid");

        statcolor = findViewById(R.id.statuscolorJoin);
        btn_sync = findViewById(R.id.btn_sync_join);
        alertsign = findViewById(R.id.alertSignJoin);
        alertsign.setText("Party ID\n " + roomnumber);
        MainActivity.context = getApplicationContext();
        statcolor.setTextColor(Color.RED);
        httpHandler = new httpHandler();
        atomicTime = new atomicTime();
        btn_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SyncingClass().execute("slave");
            }
        });


        // Its work is all in onFinish: each finish sends the room number to the server's
        // checkFinishSlaveJoin query, and the wait dialog is shown on the first finish only.
        songstatusChecker = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // This flag is static and reset in onCreate, so the dialog shows on the first
                // finish of each join only.
                if(!pdsongcheckerjoinrunonce){
                    pd.show();
                    pdsongcheckerjoinrunonce = true;
                }
                // check if prepared
                httpHandler.CheckSongFullyDownloadedOnserverSlaveJoin("http://ampme-server.example/ampme?checkFinishSlaveJoin=" + roomnumber);
            }
        };

        // A CountDownTimer fires once, so onFinish restarts it while favedTrue is 0, giving about
        // four checks a second until the flag changes or onDestroy cancels it.
        songOnDevicestatusChecker = new CountDownTimer(250, 250) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if(favedTrue == 1) {
                    musicOffline();
                }
                else if (favedTrue == 0){
                    songOnDevicestatusChecker.start();
                }
            }
        };
        songOnDevicestatusChecker.start();


        // Sent once the 250 ms poll is already running; the room number is appended to the
        // getRoomDefiner query.
        httpHandler.urlOFFlineJoin("http://ampme-server.example/ampme?getRoomDefiner=" + roomnumber);

    }

    public static CountDownTimer songstatusChecker, songOnDevicestatusChecker;

    public void musicOffline() {
        // The songcached guard makes loading happen once per session; onDestroy clears it again.
        if(!MainActivity.songcached){
        // Example: respone "song.mp3" gives .../Music/song/song.mp3, and the next line turns that
        // into .../Music/song/song.webm.
        String wholePath = Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music").toString() + "/" + respone.replaceAll(".mp3","").replaceAll(".webm","") + "/" + respone;
        wholePath = wholePath.replace(".mp3", ".webm");
        // A file that cannot be set or prepared leaves the player unstarted and the song uncached.
        try {
            MainActivity.mediaPlayer.setDataSource(wholePath);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            MainActivity.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The end listener, the cached flag and the hand-off to alertReceiver come only after
        // prepare has succeeded.
        MainActivity.listenforEnd();
        MainActivity.songcached = true;
        alertReceiver.offline();
    }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelAlarm();
        MainActivity.allowedonce = true;
        MainActivity.cameBack = true;
        songstatusChecker.cancel();
        songOnDevicestatusChecker.cancel();
        // reset returns the shared MediaPlayer to the idle state, which setDataSource in
        // musicOffline needs on the next join.
        MainActivity.mediaPlayer.reset();
        MainActivity.songcached = false;
        if(pd.isShowing()){pd.dismiss();}
    }

    private void cancelAlarm() {
        // Cancels the alarm whose PendingIntent matches this one, a broadcast to AlertReceiver
        // with request code 1, then clears every notification from MainActivity's manager.
        AlarmManager alarmManager = (AlarmManager) MainActivity.context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(MainActivity.context, AlertReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.context, 1, intent, 0);
        alarmManager.cancel(pendingIntent);
        MainActivity.notificationManager.cancelAll();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
