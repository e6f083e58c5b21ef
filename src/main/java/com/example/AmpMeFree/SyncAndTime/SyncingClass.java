/*
 * Takes an NTP reading from a public pool and keeps the clock offset in a static field, then acts
 * by role. A master uploads its song duration, playback position and NTP-corrected time, while a
 * slave asks for the master's data through httpHandler. JsonClass later reads the static offset
 * when it applies the slave's reply. onPostExecute publishes the corrected time to
 * MainActivity.currentNTPtime on the main thread.
 */
package com.example.AmpMeFree.SyncAndTime;

import android.os.AsyncTask;

import com.example.AmpMeFree.handlers.httpHandler;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.json.JSONObject;

public class SyncingClass extends AsyncTask<String,String,String>{
    NTPUDPClient client;
    InetAddress inetAddress;
    /**
     * Because this field is static, it keeps the value from an earlier run when a later reading
     * reports no offset.
     */
    public static long offset;
    public static JSONObject SyncSlavejson;

    public static long currentTime;
    public static long systemntptimetoretrun;

    public static String SyncSlavejsonString = "nothing";
    httpHandler httpHandler = new httpHandler();

    private static final String SERVER_NAME = "pool.ntp.org";

    @Override
    public String doInBackground(String... params) {
        PlayerFragment.duration = MainActivity.mediaPlayer.getDuration();
        client = new NTPUDPClient();
        client.setDefaultTimeout(10000);
        inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(SERVER_NAME);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        MainActivity.timeInfo = null;
        try {
            MainActivity.timeInfo = client.getTime(inetAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // If the host lookup or the request failed, timeInfo is null and this throws. The
            // catch below swallows it, so nothing is uploaded or requested.
            MainActivity.timeInfo.computeDetails();

            if (MainActivity.timeInfo.getOffset() != null) {
                offset = MainActivity.timeInfo.getOffset();
            }

            currentTime = System.currentTimeMillis();
            PlayerFragment.position = MainActivity.mediaPlayer.getCurrentPosition();
            // An offset of exactly 0 counts as no reading, so the published time becomes 0 and
            // neither role call is made.
            if (offset != 0) {
                // For example, a currentTime of 1000000 and an offset of 200 give 1000200.
                systemntptimetoretrun = (currentTime + offset);
                if (params[0].equals("master")) {
                    System.out.println("new master Time Check");
                    httpHandler.SyncingMasterDurationStampUplaod(PlayerFragment.duration, PlayerFragment.position, systemntptimetoretrun);
                } else if (params[0].equals("slave")) {
                    httpHandler.SyncingSlaveRequestData();
                }
            } else {
                systemntptimetoretrun = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
        }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        MainActivity.currentNTPtime = systemntptimetoretrun;
    }
    }
