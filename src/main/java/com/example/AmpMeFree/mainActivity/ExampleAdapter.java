/*
 * Binds a list of ExampleItem rows to a RecyclerView, each row showing a title and an image loaded
 * by Picasso. The isfav flag decides how the image location is read: as a local file path when
 * true, as a URL otherwise. A row click reaches the listener set through setOnItemClickListner as
 * the row's adapter position.
 */
package com.example.AmpMeFree.mainActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.ampme.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ExampleAdapter extends RecyclerView.Adapter<ExampleAdapter.ExampleViewHolder> {
    /**
     * Kept by reference, not copied, so changes to the caller's list appear once the RecyclerView
     * is notified.
     */
    private ArrayList<ExampleItem> mExampleList;
    private OnItemClickListner mListner;
    private Context context;
    public boolean isfav = false;

    public ExampleAdapter(ArrayList<ExampleItem> exampleList, Context applicationContext , boolean isfav){
        mExampleList = exampleList;
        context = applicationContext;
        this.isfav = isfav;
    }

    public interface OnItemClickListner{
        void onItemClick(int position);
    }

    /**
     * Holders get the listener when they are created, so a listener set after rows exist does not
     * reach them; set it before attaching the adapter.
     */
    public void setOnItemClickListner(OnItemClickListner listener){
        mListner = listener;
    }
    public static class ExampleViewHolder extends RecyclerView.ViewHolder{
        public ImageView mImageView;
        public TextView mTextView1;

        public ExampleViewHolder(View itemView , OnItemClickListner listener){
            super(itemView);
            mImageView = itemView.findViewById(R.id.imageView);
            mTextView1 = itemView.findViewById(R.id.textView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        int position = getAdapterPosition();
                        // Ignores clicks on a row that is being removed or not yet laid out, where
                        // no valid position exists.
                        if (position != RecyclerView.NO_POSITION){
                            listener.onItemClick(position);
                        }
                    }
                }
            });

        }
    }

    @NonNull
    @Override
    public ExampleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.example_item,parent,false);
        return new ExampleViewHolder(v ,mListner);
    }

    @Override
    public void onBindViewHolder(@NonNull ExampleViewHolder holder, int position) {

        ExampleItem currentItem = mExampleList.get(position);

        // Favorite rows store a file path, so it is wrapped in a File; other rows pass the string
        // straight to Picasso as a URL.
        if(isfav){
            Picasso.with(context).load(new File(currentItem.getimageurl())).into(holder.mImageView);
        }else {
            Picasso.with(context).load(currentItem.getimageurl()).into(holder.mImageView);
        }

        holder.mTextView1.setText(currentItem.getText1());


    }

    @Override
    public int getItemCount() {
        return mExampleList.size();
    }

}
