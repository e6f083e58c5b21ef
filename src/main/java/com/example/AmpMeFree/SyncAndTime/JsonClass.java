/*
 * Fetches a URL's response body as text off the main thread and routes it by role when the task
 * finishes. On the host path the body goes to MainActivity.jsonfile and an atomicTime task is
 * started, which takes a clock reading and loads the song. On the slave path it goes to
 * SyncingClass.SyncSlavejsonString, and SlaveJsonFinisher moves the local player toward the
 * master's reported position. That correction reads the NTP offset that SyncingClass keeps in a
 * static field, so SyncingClass must have run first for the projection to use a real offset.
 */
package com.example.AmpMeFree.SyncAndTime;

import android.os.AsyncTask;
import android.util.Log;

import com.example.AmpMeFree.mainActivity.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonClass extends AsyncTask<String,String,String> {
    public long ntpTimeStamp;
    public long position;
    public int duration;
    /**
     * A fresh atomicTime for each JsonClass, because an AsyncTask instance can be executed only
     * once; onPostExecute starts it on the host path.
     */
    public atomicTime atomicTime = new atomicTime();
    public boolean isSlaveTask = false;
    public long slavePosition;
    public long slaveSysTime;


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] is the URL and params[1] is the role, and both must be present. Any role other
        // than "slave" takes the host path.
        if (params[1].equals("slave")) {
            isSlaveTask = true;
        }
        HttpURLConnection connection=null;
        BufferedReader reader = null;

        try{
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            InputStream stream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));

            StringBuffer buffer = new StringBuffer();
            String line="";

            while ((line=reader.readLine())!=null){
                // Each line gets a trailing newline, so the returned text ends with "\n" even when
                // the body is a single line.
                buffer.append(line+"\n");
                Log.d("Response: ", "> " + line);
            }
            return buffer.toString();

        }catch (MalformedURLException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        finally {
            if (connection!=null){
                connection.disconnect();
            }
            try {
                if (reader!=null){
                    reader.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        // Reached only after an exception is caught above, so null is what onPostExecute receives
        // as the result.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (isSlaveTask) {
            SyncingClass.SyncSlavejsonString = result;
            SlaveJsonFinisher();
        }else {
            MainActivity.jsonfile = result;
            atomicTime.execute();
        }
    }
       public void SlaveJsonFinisher(){
            try {
                // A failed fetch (null) or a malformed string (JSONException here) skips the whole
                // correction.
                if (SyncingClass.SyncSlavejsonString == null) return;
                SyncingClass.SyncSlavejson = new JSONObject(SyncingClass.SyncSlavejsonString);
                duration = SyncingClass.SyncSlavejson.getInt( "duration" );
                position = SyncingClass.SyncSlavejson.getLong( "position" );
                ntpTimeStamp = SyncingClass.SyncSlavejson.getLong( "ntpTimeStamp" );
                MainActivity.lisitingnowName = SyncingClass.SyncSlavejson.getString( "vidName" );
                System.out.println("img 222 ----  " + SyncingClass.SyncSlavejson.getString( "imgLink" ));
                if (SyncingClass.SyncSlavejson.getString( "imgLink" ) == "YT Shared"){
                    MainActivity.img = SyncingClass.SyncSlavejson.getString( "imgLink" );}
                // The slave's playback position and wall clock are sampled back to back, so the
                // projection below works from a matching pair.
                slavePosition = MainActivity.mediaPlayer.getCurrentPosition();
                slaveSysTime = System.currentTimeMillis();

                System.out.println("slave system time = " + slaveSysTime);
                System.out.println("slave offset = " + SyncingClass.offset);
                System.out.println("master ntpTimeSTAMP = " + ntpTimeStamp);
                System.out.println("master Position = " + position);
                System.out.println("Slave position = " + slavePosition);
                // Project the slave position back to the moment of the master's NTP timestamp
                long adjustedPos = slavePosition - ((slaveSysTime + SyncingClass.offset) - ntpTimeStamp);
                System.out.println("After = " + adjustedPos);
                // A positive value means the slave is ahead of the master. With a master position
                // of 9400, the example above gives +100.
                int positionOffset = (int)(adjustedPos - position);
                System.out.println("positionOffset = " + positionOffset);
                // Differences of 50 ms or less are left uncorrected.
                if (Math.abs(positionOffset) > 50){
                    if (positionOffset > 0){
                        System.out.println("we are ahead");
                        // Ahead by 100 seeks back 100 ms from the player's current position.
                        MainActivity.mediaPlayer.seekTo(MainActivity.mediaPlayer.getCurrentPosition() - positionOffset );
                    } else {
                        System.out.println("we are late");
                        // Late by 80 gives a positionOffset of -80, so this seeks forward 80 ms
                        // plus a fixed 250 ms.
                        int positionToCorrect = MainActivity.mediaPlayer.getCurrentPosition() - positionOffset + 250;
                        MainActivity.mediaPlayer.seekTo(positionToCorrect);
                        System.out.println("seek millis = " + positionToCorrect);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
