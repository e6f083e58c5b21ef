/*
 * Holds one row's title and image location, which ExampleAdapter reads as either a URL or a file
 * path.
 */
package com.example.AmpMeFree.mainActivity;

public class ExampleItem {
    private int mImageResource;
    private String mText1;
    private String mlink;

    public ExampleItem(String text1,String link){
        mText1 = text1;
        mlink = link;
    }


    public String getText1(){
        return mText1;
    }

    public String getimageurl(){return mlink;}
}
