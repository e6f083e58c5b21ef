/*
 * Turns search-result text chunks already held in MainActivity.ytvidsjson into a list of songs,
 * then sends a tapped song to the party server and opens the party player. doInBackground does
 * nothing, so all parsing happens in onPostExecute on the main thread, where the title, thumbnail
 * URL and watch path of each chunk go into parallel arrays and an ExampleAdapter on HomeFragment's
 * RecyclerView. A tap records the song and calls request, which makes an asynchronous OkHttp call.
 * On a numeric reply, request stores it as PlayerFragment's room number, cancels both player
 * fragments' timers, hides the current fragments, calls PlayerFragment.SetSettings and shows
 * PlayerFragment.
 */
package com.example.AmpMeFree.mainActivity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.ampme.R;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result type is unused: doInBackground always returns null.
 */
public class ytSearchJson extends AsyncTask<String, String, String> {
    /**
     * The tapped song's "/watch?v=…" path, kept static so request's callback can rebuild the full
     * link.
     */
    public static String listiningnow = "";
    public static JSONObject JSONyt;
    public static JSONArray JSONYTARRAY;
    /**
     * Scratch fields that each loop pass overwrites.
     */
    public String currentVid, title, imageurl,id;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... args) {
        // Returning null leaves all the work to onPostExecute, which ignores its argument.
        return null;
    }

    //Run After Do in Background
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        MainActivity.exampleList = new ArrayList<>();
        // The arrays are one shorter than ytvidsjson because chunk 0 is skipped and chunk i goes
        // to index i-1: 21 chunks give 20 entries, and chunk 5 lands at index 4.
        MainActivity.ytIDarray = new String[(MainActivity.ytvidsjson.length-1)]; //Size of video arry -1
        MainActivity.ytNameVid = new String[(MainActivity.ytvidsjson.length-1)]; //Size of video arry -1
        MainActivity.ytImage = new String[(MainActivity.ytvidsjson.length-1)];

        //Parsing all search results into the lists, skipping the first chunk
        for (int i = 1; i < MainActivity.ytvidsjson.length; i++) {
            // Each field is cut out by marker offsets: the title starts 26 characters (the
            // marker's length) after the title marker and ends at the first "}] after it; the
            // thumbnail starts 23 past its marker and runs through the first ".jpg"; the video ID
            // starts 12 past its marker and ends at the chunk's first "," sequence.
            currentVid = MainActivity.ytvidsjson[i];
            //Parsing Title
            title = currentVid.substring(currentVid.indexOf("\"title\":{\"runs\":[{\"text\":\"") + 26, (currentVid.indexOf("\"title\":{\"runs\":[{\"text\":\"") + currentVid.substring(currentVid.indexOf("\"title\":{\"runs\":[{\"text\":\""), currentVid.length()).indexOf("\"}]")));
            //Parsing thumbnail link
            imageurl = currentVid.substring(currentVid.indexOf("{\"thumbnails\":[{\"url\":\"") + 23, (currentVid.indexOf(".jpg") + 4));
            //Parsing ID for Youtube
            id = "/watch?v=" + currentVid.substring(currentVid.indexOf("{\"videoId\":\"") + 12, currentVid.indexOf("\",\""));
            //Adding item to list
            MainActivity.exampleList.add(new ExampleItem(title, imageurl));
            //Saving ID for later use
            MainActivity.ytIDarray[i-1] = id;
            // ID, title and image share the list position as index, so the click handler can look
            // all three up by position.
            MainActivity.ytNameVid[i-1] = title;
            MainActivity.ytImage[i-1] = imageurl;
        }



        // Each run builds a new layout manager and adapter, replacing the list shown before.
        HomeFragment.mRecyclerView.setHasFixedSize(true);
        MainActivity.mLayoutManager = new LinearLayoutManager(MainActivity.context);
        MainActivity.mAdapter = new ExampleAdapter(MainActivity.exampleList, MainActivity.context,false);
        HomeFragment.mRecyclerView.setLayoutManager(MainActivity.mLayoutManager);
        HomeFragment.mRecyclerView.setAdapter(MainActivity.mAdapter);
        MainActivity.mAdapter.setOnItemClickListner(new ExampleAdapter.OnItemClickListner() {
            @Override
            public void onItemClick(int position) {

                // The progress dialog stays up until request's callback dismisses it.
                MainActivity.pd.show();
                listiningnow = MainActivity.ytIDarray[position];
                // The last piece after "=" is the video ID: "/watch?v=abc" splits into "/watch?v"
                // and "abc", so currentID becomes "abc".
                String[] split = listiningnow.split("=");
                //Saving current Song
                MainActivity.currentID = split[split.length-1];
                // Makes PlayerFragment fill its total-duration label again for the new song.
                PlayerFragment.IsFirstRunMasterPending = true;

                MainActivity.lisitingnowName = MainActivity.ytNameVid[position];
                // The image URL and name are Uri-encoded so spaces or "&" do not break the query;
                // the watch path is appended as is.
                MainActivity.img = MainActivity.ytImage[position];
                //Send To Server Current Song ID So It Will Process
                request("http://party-server.example/ampme?url=https://www.youtube.com" + listiningnow + "&img="+Uri.encode(MainActivity.img)+"&name="+Uri.encode(MainActivity.lisitingnowName));
            }
        });
        // Hides the dialog once the list is built.
        MainActivity.pd.dismiss();
    }

    //Sends the selected song to the server and opens the party player
    public void request(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue runs the callbacks on an OkHttp background thread, which is why view changes
        // below are posted to the main looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the dialog is dismissed and the shared error toast is
                // shown.
                MainActivity.pd.dismiss();
                MainActivity.Networkerrortoast.show();
                System.out.println("err");
            }

            //Processing the response
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        MainActivity.pd.dismiss();
                        final String myResponse = response.body().string();
                        if (!myResponse.equals("error")) { //If No Error

                            System.out.println("In");
                            // A reply such as "42" becomes room 42.
                            PlayerFragment.roomNumber = Integer.parseInt(myResponse); //Parsing Room Number
                            PlayerFragment.isOffline = false;
                            PlayerFragment.isConneted = false;
                            PlayerFragment.isFavored = false;
                            PlayerFragment.listningnnow = "https://www.youtube.com" + listiningnow;
                            PlayerFragment.listningnnowvid = MainActivity.lisitingnowName;
                            MainActivity.CurrentFragmentName = R.id.nav_home;
                            //Cancel running timers
                            try {
                                // All four cancels sit in one try, so if an earlier timer is still
                                // null the later cancels are skipped and the exception is printed.
                                PlayerFragment.songstatusChecker.cancel();
                                PlayerFragment.durationTimer.cancel();
                                PlayerFragment_Join.songstatusChecker.cancel();
                                PlayerFragment_Join.durationTimer.cancel();
                            } catch (Exception e) {
                                System.out.println("Failed in Stopping Timers............");
                                e.printStackTrace();
                            }
                            //Allowing Music Download ...
                            MainActivity.allowedonce = true;
                            MainActivity.songcached = false;
                            // A view is changed on the main thread, before SetSettings' own work there.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Resets the favourite icon to its unfilled state for the new
                                    // song.
                                    PlayerFragment.partyFavButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                                }
                            });
                            // If the join screen opened this search, the join player is hidden
                            // first; calling then becomes "party".
                            if (HomeFragment.calling.equals("join")) {
                                FragmentTransaction ft = ((FragmentActivity) HomeFragment.HomeFragmentview.getContext()).getSupportFragmentManager().beginTransaction();
                                ft.hide(PlayerFragment_Join.instance).commit();
                            }
                            HomeFragment.calling = "party";

                            PlayerFragment.SetSettings(); //This Method Actually Starts the party player

                            // CurrentFragmentName was set to nav_home above, so this switch hides
                            // HomeFragment.
                            switch (MainActivity.CurrentFragmentName) {
                                case R.id.nav_home: {
                                    FragmentTransaction ft = ((FragmentActivity) HomeFragment.HomeFragmentview.getContext()).getSupportFragmentManager().beginTransaction();
                                    ft.hide(HomeFragment.instance).commit();
                                    break;
                                }
                                case R.id.nav_favorites: {
                                    FragmentTransaction ft = ((FragmentActivity) HomeFragment.HomeFragmentview.getContext()).getSupportFragmentManager().beginTransaction();
                                    ft.hide(FavFragment.instance).commit();
                                    break;
                                }
                                case R.id.nav_player: {
                                    FragmentTransaction ft = ((FragmentActivity) HomeFragment.HomeFragmentview.getContext()).getSupportFragmentManager().beginTransaction();
                                    ft.hide(PlayerFragment.instance).commit();
                                    break;
                                }
                            }
                            // Recorded after hiding so later navigation knows the player is
                            // showing.
                            MainActivity.CurrentFragmentName = R.id.nav_player;

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    //Asking BottomNavigation to select the player item
                                    MainActivity.bottomNav.setSelectedItemId(R.id.nav_player);
                                }

                            });

                            // Shows the party player only after the other fragments were hidden.
                            FragmentTransaction ft = ((FragmentActivity)HomeFragment.HomeFragmentview.getContext()).getSupportFragmentManager().beginTransaction();
                            ft.show(PlayerFragment.getInstance()).commit();


                        } else {
                            System.out.println("error jointt");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // For a non-success status the dialog is dismissed and the response closed,
                    // since its body is never read.
                    MainActivity.pd.dismiss();
                    response.close();
                }
            }
        });
    }
}
