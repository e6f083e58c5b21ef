/*
 * Stores favourite songs in one SQLite table and builds the on-screen favourites list from them.
 * favSong inserts a row, checkFaved tests whether a definer is stored, removeFav deletes by
 * definer and then rebuilds the list, and queue only counts the rows. allFav reads every row into
 * static arrays and a list on MainActivity, binds them to the RecyclerView of FavFragment, and
 * attaches a click handler that switches the player to the clicked song in offline mode. All of
 * this needs MainActivity.context and FavFragment.mRecyclerView to be set before the list is
 * built.
 */
package com.example.AmpMeFree.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.AmpMeFree.mainActivity.ExampleAdapter;
import com.example.AmpMeFree.mainActivity.ExampleItem;
import com.example.AmpMeFree.mainActivity.FavFragment;
import com.example.AmpMeFree.mainActivity.HomeFragment;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.AmpMeFree.mainActivity.PlayerFragment_Join;
import com.example.ampme.R;

import java.util.ArrayList;

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Definer of the favourite last chosen from the list; the click handler sets it and builds the
     * current id and watch URL from it.
     */
    public static String listiningnow = "";

    public DataBaseHelper(Context context) {
        // Database file AmpMe.db at schema version 1; onCreate runs only when the file does not
        // yet exist.
        super(context, "AmpMe.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns in order ID, NAME, IMAGE, DEFINER, so cursor index 1 is the name and index 3 the
        // definer. DEFINER has no unique constraint, so the same song can be stored twice.
        String cmdFAV = "CREATE TABLE FAV_SONGS (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, IMAGE TEXT, DEFINER TEXT)";
        db.execSQL(cmdFAV);
    }


    /**
     * With nothing done here, raising the version in the constructor leaves the existing table as
     * it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Adds one favourite row and returns false only when SQLite's insert reports -1; the new row
     * id is otherwise ignored.
     */
    public boolean favSong(String Name, String Definer, String Icon) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("NAME", Name);
        cv.put("IMAGE", Icon);
        cv.put("DEFINER", Definer);

        long resoult = db.insert("FAV_SONGS", null, cv);

        if (resoult == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Always returns true; the empty branch still installs an adapter, so a list emptied by
     * removeFav shows no rows.
     */
    public boolean allFav() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        String cmdSELECT = "SELECT * FROM FAV_SONGS";
        Cursor cursor = sqLiteDatabase.rawQuery(cmdSELECT, null);
        if (cursor.moveToFirst()) {
            MainActivity.FavexampleList = new ArrayList<>();
            // The arrays are sized by the row count and index advances once per row, so list
            // position i, which is also the click position, matches index i in each array.
            MainActivity.FavytIDarray = new String[cursor.getCount()];
            MainActivity.FavytNameVid = new String[cursor.getCount()];
            MainActivity.FavytImage = new String[cursor.getCount()];
            int index = 0;
            do {

                String name = cursor.getString(1);
                String definer = cursor.getString(3);
                // The image path is rebuilt from the definer, not read from the IMAGE column: a
                // definer abc gives .../files/Music/abc/abc.jpeg under public external storage.
                MainActivity.FavexampleList.add(new ExampleItem(name, Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music").toString() + "/" + definer + "/" + definer + ".jpeg"));
                MainActivity.FavytIDarray[index] = definer;
                MainActivity.FavytNameVid[index] = name;
                MainActivity.FavytImage[index] = Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music").toString() + "/" + definer + "/" + definer + ".jpeg";
                System.out.println(Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music").toString() + "/" + definer + "/" + definer + ".jpeg");
                index++;
            } while (cursor.moveToNext());

            FavFragment.mRecyclerView.setHasFixedSize(true);
            MainActivity.FavmLayoutManager = new LinearLayoutManager(MainActivity.context);
            MainActivity.FavmAdapter = new ExampleAdapter(MainActivity.FavexampleList, MainActivity.context, true);
            FavFragment.mRecyclerView.setLayoutManager(MainActivity.FavmLayoutManager);
            FavFragment.mRecyclerView.setAdapter(MainActivity.FavmAdapter);


            // Clicking an entry sets up playback of the stored copy: room number 0 and offline
            // mode, then the running timers are stopped before the settings are applied.
            MainActivity.FavmAdapter.setOnItemClickListner(new ExampleAdapter.OnItemClickListner() {
                @Override
                public void onItemClick(int favcurrentSongPlaying) {
                    PlayerFragment.roomNumber = 0;
                    PlayerFragment.isOffline = true;
                    PlayerFragment.isFavored = false;
                    PlayerFragment.IsFirstRunMasterPending = true;
                    // The clicked position indexes the arrays filled above, giving the definer,
                    // name and cover path of that song.
                    listiningnow= MainActivity.FavytIDarray[favcurrentSongPlaying];
                    MainActivity.favcurrentSongPlaying = favcurrentSongPlaying;
                    MainActivity.currentID = listiningnow;
                    MainActivity.lisitingnowName = MainActivity.FavytNameVid[favcurrentSongPlaying];
                    MainActivity.img = Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music").toString() + "/" + MainActivity.currentID + "/" + MainActivity.currentID + ".jpeg";
                    PlayerFragment.listningnnow = "https://www.youtube.com/watch?v=" + listiningnow;
                    PlayerFragment.listningnnowvid = MainActivity.lisitingnowName;
                    // Any exception while cancelling the timers is printed, and the switch to the
                    // player goes on.
                    try {
                        PlayerFragment.songstatusChecker.cancel();
                        PlayerFragment.durationTimer.cancel();
                    } catch (Exception e) {
                        System.out.println("Failed in Stopping Timers............");
                        e.printStackTrace();
                    }
                    MainActivity.allowedonce = true;
                    MainActivity.songcached = false;
                    // calling is read before it is overwritten with party, so a join player that
                    // is still visible is hidden first.
                    if (HomeFragment.calling.equals("join")) {
                        ((FragmentActivity) FavFragment.FavFragmentView.getContext()).getSupportFragmentManager().beginTransaction().hide(PlayerFragment_Join.instance).commit();
                    }
                    HomeFragment.calling = "party";
                    PlayerFragment.SetSettings();

                    //----------------------------------------setting player active
                    System.out.println("nav id == ==== ==== " + MainActivity.CurrentFragmentName);
                    // Hides whichever fragment the bottom bar last selected; an id not listed here
                    // hides nothing before the player is shown.
                    switch (MainActivity.CurrentFragmentName) {
                        case R.id.nav_home:
                            ((FragmentActivity) FavFragment.FavFragmentView.getContext()).getSupportFragmentManager().beginTransaction().hide(HomeFragment.instance).commit();
                            System.out.println("1");
                            break;
                        case R.id.nav_favorites:
                            ((FragmentActivity) FavFragment.FavFragmentView.getContext()).getSupportFragmentManager().beginTransaction().hide(FavFragment.instance).commit();
                            System.out.println("2");
                            break;
                        case R.id.nav_player:
                            ((FragmentActivity) FavFragment.FavFragmentView.getContext()).getSupportFragmentManager().beginTransaction().hide(PlayerFragment.instance).commit();
                            System.out.println("3");
                            break;
                    } // hide the current fragment

                    // Recording nav_player before showing the player means the next switch hides
                    // the right fragment.
                    MainActivity.CurrentFragmentName = R.id.nav_player;
                    ((FragmentActivity) FavFragment.FavFragmentView.getContext()).getSupportFragmentManager().beginTransaction().show(PlayerFragment.getInstance()).commit();
                    MainActivity.bottomNav.setSelectedItemId(R.id.nav_player);
                }
            });
        } else {
            //----------------------// set the adapter to an empty list
            MainActivity.FavexampleList = new ArrayList<>();
            MainActivity.FavmLayoutManager = new LinearLayoutManager(MainActivity.context);
            MainActivity.FavmAdapter = new ExampleAdapter(MainActivity.FavexampleList, MainActivity.context, true);
            FavFragment.mRecyclerView.setLayoutManager(MainActivity.FavmLayoutManager);
            FavFragment.mRecyclerView.setAdapter(MainActivity.FavmAdapter);
            System.out.println("no favsssssssssssssssssssss");
        }
        // The cursor and database are closed only after the arrays and adapter have been filled
        // from them.
        cursor.close();
        sqLiteDatabase.close();
        return true;
    }
    /**
     * Returns true when at least one row has this definer.
     */
    public boolean checkFaved(String Definer){
        String selectquery = "SELECT * FROM FAV_SONGS WHERE DEFINER = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectquery, new String[]{String.valueOf(Definer)});

        if(cursor.moveToFirst()) {
            System.out.println("is faved");
            cursor.close();
            return true;
        }else {
            System.out.println("not faved");
            cursor.close();
            return false;
        }
    }
    /**
     * Deletes every row with this definer, then rebuilds the list through allFav so FavFragment
     * shows the change at once.
     */
    public void removeFav(String Definer){
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("FAV_SONGS", "DEFINER = ?", new String[]{String.valueOf(Definer)});

        allFav();

    }

    /**
     * Stores the number of favourite rows in MainActivity.favCount without reading any column.
     */
    public void queue() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String cmdSELECT = "SELECT * FROM FAV_SONGS";
        Cursor cursor = sqLiteDatabase.rawQuery(cmdSELECT, null);
        MainActivity.favCount = cursor.getCount();
        cursor.close();
    }
}
