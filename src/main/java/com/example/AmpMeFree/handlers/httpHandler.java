/*
 * Talks to the party sync server over OkHttp and keeps the sync polling going. Each method queues
 * an asynchronous request whose callback runs on an OkHttp thread. The callback either starts
 * JsonClass with a role flag (notSlave or slave) to fetch sync data, or restarts a timer
 * (songstatusChecker or durationTimer) on PlayerFragment, PlayerFragment_Join or Join. Which
 * player is served depends on the shared statics HomeFragment.calling and MainActivity.iAm. The
 * constructor needs Join.contextJoin to be set, since the favourites helper is built from it.
 */
package com.example.AmpMeFree.handlers;

import com.example.AmpMeFree.SyncAndTime.JsonClass;
import com.example.AmpMeFree.join.Join;
import com.example.AmpMeFree.mainActivity.HomeFragment;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.AmpMeFree.mainActivity.PlayerFragment_Join;
import com.example.AmpMeFree.party.party;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class httpHandler {
    /**
     * JsonClass task for the sync data fetch; CheckSongFullyDownloadedOnserver replaces it before
     * each use, while the other two methods that fetch execute the one made in the constructor.
     */
    JsonClass jsontasker;
    /**
     * Used only by urlOFFlineJoin, to test whether the song named by the server is stored as a
     * favourite.
     */
    DataBaseHelper dataBaseHelper;
    public httpHandler(){
        jsontasker = new JsonClass();
        dataBaseHelper = new DataBaseHelper(Join.contextJoin);
    }
    /**
     * Polls the server. A body of exactly "1" means the song is ready and starts the sync fetch.
     * Any other body restarts the status checker that fits the current role, so polling repeats. A
     * network failure restarts the checker of the player that calling names.
     */
    public void CheckSongFullyDownloadedOnserver(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (HomeFragment.calling.equals("join")) {
                    PlayerFragment_Join.NetworkErrorToast.show();
                    PlayerFragment_Join.songstatusChecker.start();
                } else {
                    PlayerFragment.NetworkErrorToast.show();
                    PlayerFragment.songstatusChecker.start();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    System.out.println("succefull");
                    String responeStatus = response.body().string();
                    System.out.println(responeStatus);
                    if (responeStatus.equals("1")) {
                        System.out.println("before jsontasker");
                        // A new JsonClass is made for each ready response; the room number comes
                        // from the join player when calling is join, otherwise from the party
                        // player.
                        jsontasker = new JsonClass();
                        if (HomeFragment.calling.equals("join")){
                            jsontasker.execute("http://partysync.example/ampme?join=" + PlayerFragment_Join.roomNumber,"notSlave");
                        }else{
                            jsontasker.execute("http://partysync.example/ampme?join=" + PlayerFragment.roomNumber,"notSlave");
                        }
                        System.out.println("after jsontasker");
                    } else {
                        System.out.println("doesnt equal");

                        // When the song is not ready, the master restarts the checker of its own
                        // player, while any other role restarts the one on Join.
                        if (MainActivity.iAm.equals("master")) {


                            if (HomeFragment.calling.equals("join")){
                                PlayerFragment_Join.songstatusChecker.start();
                            }else{
                                PlayerFragment.songstatusChecker.start();
                            }

                        } else {
                            Join.songstatusChecker.start();

                        }

                    }


                }
            }
        });
    }

    /**
     * Join-screen variant: a body of 1 starts the sync fetch with Join.roomnumber, and any other
     * body restarts Join's checker. A network failure only shows the toast, so polling stops
     * there.
     */
    public void CheckSongFullyDownloadedOnserverSlaveJoin(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Join.NetworkErrorToast.show();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responeStatus = response.body().string();
                    if (responeStatus.equals("1")) {

                        jsontasker.execute("http://partysync.example/ampme?join=" + Join.roomnumber,"notSlave");

                    } else {

                        Join.songstatusChecker.start();
                    }


                }
            }
        });
    }

    /**
     * Sends the master's duration, position and timestamp for its room; with 180, 42, 5 and room 7
     * the query ends masterUpload&duration=180&position=42&ntpTimeStamp=5&roomNumber=7.
     */
    public void SyncingMasterDurationStampUplaod(final int duration, int position, long ntptimestamp) {

        String url = "http://partysync.example/ampme.php?masterUpload&duration=" + duration + "&position=" + position + "&ntpTimeStamp=" + ntptimestamp + "&roomNumber=" + PlayerFragment.roomNumber;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PlayerFragment.NetworkErrorToast.show();
                // The timer is restarted after a failure just as after a success.
                PlayerFragment.durationTimer.start();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An unsuccessful status does not restart the timer, so it stays stopped until it
                // is started elsewhere.
                if (response.isSuccessful()) {

                    PlayerFragment.durationTimer.start();

                }
                // Closing the response releases its body, which is never read here.
                response.close();


            }
        });
    }


    /**
     * Asks for the room's sync data as a slave: for room 7 the query is slaveRequest&roomNumber=7,
     * and the fetch runs through the shared JsonClass with the slave flag.
     */
    public void SyncingSlaveRequestData() {
        System.out.println("IN SALVE http data request");
        System.out.println("room number from player join : " + PlayerFragment_Join.roomNumber);


        StringBuilder url = new StringBuilder();
        url.append("http://partysync.example/ampme");
        url.append("?slaveRequest&roomNumber=");
        url.append(PlayerFragment_Join.roomNumber);


        jsontasker.execute(url.toString(), "slave");

    }

    /**
     * Reads the server's reply for a joiner: a reply of error leaves everything unchanged, and any
     * other reply, minus its extension, is looked up as a favourite definer.
     */
    public void urlOFFlineJoin(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure shows the party screen's toast and starts no checker.
                party.NetworkErrorToast.show();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {

                    try {
                        Join.respone = response.body().string();
                        if (!Join.respone.equals("error")) {
                            System.out.println("responed");

                            // A reply of abc.mp3 or abc.webm becomes abc before the lookup;
                            // favedTrue 1 means stored and -1 means not, and only the -1 case
                            // restarts the status checker.
                            if (dataBaseHelper.checkFaved(Join.respone.replaceAll(".mp3", "").replaceAll(".webm", ""))) {
                                System.out.println("faved");
                                Join.favedTrue = 1;
                            } else {
                                System.out.println("else");
                                Join.favedTrue = -1;
                                Join.songstatusChecker.start();
                            }


                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        // The definer is unknown, so the song is treated as not on the device.
                        Join.favedTrue = -1;
                        Join.songstatusChecker.start();
                    }
                }
            }
        });
    }

    /**
     * Reads the party's room number from the reply: any body other than error must be a whole
     * number, which becomes PlayerFragment.roomNumber. A reply of 42 shows Party ID and 42 on two
     * lines, then starts the duration timer.
     */
    public void urlOFFlineParty(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only shows the toast; the duration timer is not started.
                PlayerFragment.NetworkErrorToast.show();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String respond = response.body().string();

                        if (!respond.equals("error")) {

                            PlayerFragment.roomNumber = Integer.parseInt(respond);
                            // This callback runs on OkHttp's thread: the label is set on the main one.
                            PlayerFragment.alertsign.post(new Runnable() {
                                @Override
                                public void run() {
                                    PlayerFragment.alertsign.setText("Party ID\n " + PlayerFragment.roomNumber);
                                }
                            });
                            PlayerFragment.durationTimer.start();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


}
