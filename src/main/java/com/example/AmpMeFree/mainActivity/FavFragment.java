/*
 * Provides a lazily created single fragment that inflates the favorites layout and publishes its
 * root view, RecyclerView and a DataBaseHelper through static fields. Each onCreateView overwrites
 * these fields, so they refer to the most recently created view.
 */
package com.example.AmpMeFree.mainActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.AmpMeFree.handlers.DataBaseHelper;
import com.example.ampme.R;

public class FavFragment extends Fragment{
    public static FavFragment instance;
    public static RecyclerView mRecyclerView;
    public static DataBaseHelper dataBaseHelper;
    public static View FavFragmentView;


    /**
     * Returns the same instance on every call after the first; nothing here clears the static
     * field.
     */
    public static FavFragment getInstance(){
        if(instance == null){
            instance = new FavFragment();
            System.out.println("Creating new instance for Fav");
        }else {
            System.out.println("not creating Fav");
        }
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FavFragmentView = inflater.inflate(R.layout.fragment_fav, container, false);
        mRecyclerView = FavFragmentView.findViewById(R.id.recyclerView);
        dataBaseHelper = new DataBaseHelper(getActivity().getApplicationContext());
        return FavFragmentView;
    }


}
