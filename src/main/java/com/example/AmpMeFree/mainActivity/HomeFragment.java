/*
 * Runs the home screen's input box: digits-only input joins an existing party by room number, and
 * any other text starts a YouTube search. On creation, text shared into the activity through
 * EXTRA_TEXT is sent to the server as a party request; if the intent has no extras, the box's
 * current text is searched instead. Network calls go through OkHttp asynchronously, and the static
 * calling field records which action started a request so that the callback can decide whether to
 * switch to the join player. MainActivity.pd is shown before each request and dismissed on
 * failure.
 */
package com.example.AmpMeFree.mainActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.AmpMeFree.handlers.DataBaseHelper;
import com.example.ampme.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HomeFragment extends Fragment {
    public static HomeFragment instance;
    public static View HomeFragmentview;
    private EditText urlIputText;
    private ImageButton uploadButton;
    private Button FavoriteButton;
    public static RecyclerView mRecyclerView;
    private Button roomButtom;
    private EditText roomedittext;
    private String listiningnow = "";
    private String roominputnum = "";
    private String respone = "";

    public static HomeFragment getInstance(){
        if(instance == null){
            instance = new HomeFragment();
            System.out.println("Creating new instance for home");
        }else {
            System.out.println("not creating");
        }
        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        HomeFragmentview = inflater.inflate(R.layout.fragment_home, container, false);
        new DataBaseHelper(getActivity().getApplicationContext());
        mRecyclerView = HomeFragmentview.findViewById(R.id.recyclerView);
        urlIputText = HomeFragmentview.findViewById(R.id.url);
        // getExtras() returns null when the activity started without extras; the resulting
        // NullPointerException lands in the catch, which falls back to a search. Extras without
        // EXTRA_TEXT give null here and start nothing.
        try{
            String temp = getActivity().getIntent().getExtras().getString(Intent.EXTRA_TEXT);
            if (temp != null && !temp.isEmpty()) {
                MainActivity.pd.show();
                calling = "party";
                listiningnow = temp;
                request("http://ampme-server.example/ampme?url=" + Uri.encode(listiningnow)+"&name=YT Shared&img=YT Shared");
            }
        }
        catch (Exception e){
            listiningnow = urlIputText.getText().toString();
            // The text is encoded and its spaces become '+' to form the search query. Example: "lo fi"
            // becomes "lo+fi".
            youtubeDisplayRequest("https://www.youtube.com/results?search_query=" + Uri.encode(listiningnow, " ").replace(" ", "+"));
            e.printStackTrace();
        }

        urlIputText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on an Enter key-down with a non-empty box; returning false lets the
                // key event continue to normal handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && (!urlIputText.getText().toString().isEmpty())) {
                    // Example: "4821" is digits only and goes to the room check, while "4821 live"
                    // becomes a search.
                    if(TextUtils.isDigitsOnly(urlIputText.getText().toString()))
                    {
                        MainActivity.pd.show();
                        calling = "join";
                        roominputnum = urlIputText.getText().toString();
                        // The player tab is selected before the server confirms the room; the
                        // actual switch happens in request's callback.
                        MainActivity.bottomNav.setSelectedItemId(R.id.nav_player);
                        request("http://ampme-server.example/ampme?checkRoomValidity=" + roominputnum);
                        DismissKeyboard(getActivity().getApplicationContext() ,urlIputText);
                    }
                    else{
                        MainActivity.pd.show();
                        calling = "party";
                        listiningnow = urlIputText.getText().toString();
                        youtubeDisplayRequest("https://www.youtube.com/results?search_query=" + Uri.encode(listiningnow, " ").replace(" ", "+"));
                        DismissKeyboard(getActivity().getApplicationContext() ,urlIputText);
                    }
                }
                return false;
            }
        });

        return HomeFragmentview;
    }


    private boolean FragAlreadyMade = false;
    /**
     * It is static and read only when a response arrives, so a later Enter press changes how a
     * still-pending response is handled.
     */
    public static String calling = "";


    /**
     * Sends a GET and handles the reply on OkHttp's thread. For "join", a body other than "error"
     * sets up PlayerFragment_Join and swaps fragments; for "party", the reply only dismisses the
     * dialog.
     */
    public void request(String url) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainActivity.pd.dismiss();
                // Built on the main thread: this callback runs on OkHttp's, which has no looper.
                MainActivity.Networkerrortoast.show();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        MainActivity.pd.dismiss();
                        // OkHttp lets a body be read only once, so it is stored in respone before
                        // being compared.
                        respone = response.body().string();
                        // An "error" body leaves the home screen unchanged, with only the dialog
                        // dismissed.
                        if(!respone.equals("error")) {

                            if (calling.equals("join")) {
                                // A digits-only ID above Integer.MAX_VALUE (e.g. 2147483648)
                                // throws NumberFormatException, which the catch below handles.
                                PlayerFragment_Join.roomNumber = Integer.parseInt(roominputnum);
                                // Clears the join player's flags from any earlier session before
                                // it is shown.
                                PlayerFragment_Join.isOffline = false;
                                PlayerFragment_Join.isConneted = false;
                                PlayerFragment_Join.isFavored = false;
                                PlayerFragment_Join.IsFirstRunMasterPending = true;
                                MainActivity.CurrentFragmentName = R.id.nav_home;

                                // Each player's timers are stopped in a separate try, so a failure
                                // on one pair, such as a timer not yet created, still lets the
                                // other pair be cancelled.
                                try {
                                    PlayerFragment.songstatusChecker.cancel();
                                    PlayerFragment.durationTimer.cancel();
                                    System.out.println("Finsihed trying to stop all normal player timers");
                                } catch (Exception e) {
                                    System.out.println("Failed in Stopping normal player Timers............");
                                    e.printStackTrace();
                                }

                                try {
                                    PlayerFragment_Join.songstatusChecker.cancel();
                                    PlayerFragment_Join.durationTimer.cancel();
                                    System.out.println("Finsihed trying to stop all join player timers");
                                } catch (Exception e) {
                                    System.out.println("Failed in Stopping join player Timers............");
                                    e.printStackTrace();
                                }

                                MainActivity.allowedonce = true;
                                // songcached is cleared as in Join.onDestroy; home is then hidden
                                // and the join fragment shown in two separate transactions, both
                                // through the activity that owns the home view.
                                MainActivity.songcached = false;
                                ((FragmentActivity) HomeFragmentview.getContext()).getSupportFragmentManager().beginTransaction().hide(instance).commit();
                                MainActivity.CurrentFragmentName = 10;
                                ((FragmentActivity) HomeFragmentview.getContext()).getSupportFragmentManager().beginTransaction().show(PlayerFragment_Join.instance).commit();

                                // Runs right after the show is committed, but commit only
                                // schedules the transaction, so it may not have run yet.
                                PlayerFragment_Join.SetSettings();
                            }

                        }
                    } catch (IOException | NumberFormatException e) {
                        // Reached when the body read fails or a room ID does not fit in an int;
                        // the dialog is dismissed again.
                        e.printStackTrace();
                        MainActivity.pd.dismiss();
                    }
                } else {
                    // Closing releases the response body and its connection, which OkHttp requires
                    // when the body is not read.
                    MainActivity.pd.dismiss();
                    response.close();
                }
            }
        });
    }

    private View SavedFrag;

    /**
     * Hides the soft keyboard attached to the given field's window.
     */
    public void DismissKeyboard(Context con,EditText ed) {
        InputMethodManager imm = (InputMethodManager) con
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
    }

    /**
     * Fetches a YouTube results page and splits its raw HTML on "videoRenderer": N markers give
     * N+1 pieces, the first being the text before any marker. ytSearchJson then works from
     * MainActivity.ytvidsjson. The dialog is dismissed here only on failure or an unsuccessful
     * status.
     */
    public void youtubeDisplayRequest(String url){
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Unlike request, a failure here shows no network toast.
                MainActivity.pd.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    assert response.body() != null;
                    MainActivity.ytvidsjson = response.body().string().split("videoRenderer");
                    System.out.println(MainActivity.ytvidsjson.length);
                    try {
                        new ytSearchJson().execute();
                    }catch (Exception e){
                        // If ytSearchJson cannot be started, the same URL is requested again.
                        youtubeDisplayRequest(url);
                        e.printStackTrace();
                    }
                } else {
                    MainActivity.pd.dismiss();
                    response.close();
                }
            }
        });
    }

}
