/*
 * Loads the tw_area.json asset at construction and parses it into one JSON object. Its top-level
 * keys serve as the city list, and the array under each key serves as that key's area list.
 * InitData reads the raw text, the constructor parses it, and the getters copy names or array
 * entries into plain String arrays. Each getter returns null when the object failed to load or a
 * JSON lookup throws.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitiesInfo {
    String cityJson;
    JSONObject mJsonoObj;


    public CitiesInfo(Context context) {
        mJsonoObj=null;
        // If parsing throws JSONException, mJsonoObj stays null and every getter returns null.
        String res = InitData(context);


        try {
            mJsonoObj = new JSONObject(res);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    private String InitData(Context context){
        StringBuffer stringBuffer=new StringBuffer();
        AssetManager assetMgr=context.getAssets();
        String Result=null;
        InputStream istr;
        try {
            istr=assetMgr.open("tw_area.json");
            // Reads into a buffer sized from available() until read returns -1, decoding each
            // chunk as UTF-8 and appending it.
            byte[] data=new byte[istr.available()];
            int len=-1;
            while( (len = istr.read(data))!=-1 ){
                stringBuffer.append(new String(data,0,len,"utf8"));
            }
            istr.close();
            Result=stringBuffer.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the asset can't be opened or read.
        return Result;
    }



    /**
     * Returns the top-level keys in the order names() gives them.
     */
    public String[] GetCitiesList( ) {

        if(  mJsonoObj!=null ) {

            try {
                JSONArray jsonArray = mJsonoObj.names();

                String[] strArray = new String[jsonArray.length() ];

                for (int i = 0; i < jsonArray.length(); i++) {
                    strArray[i] = jsonArray.getString(i);
                }
                return strArray;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
     }

    /**
     * Same list with s placed first; keys [X, Y] and s "Z" give [Z, X, Y].
     */
    public String[] GetCitiesList( String s) {

        if(  mJsonoObj!=null ) {

            try {
                JSONArray jsonArray = mJsonoObj.names();

                String[] strArray = new String[jsonArray.length() + 1];
                strArray[0] = s;

                for (int i = 0; i < jsonArray.length(); i++) {
                    strArray[i + 1] = jsonArray.getString(i);
                }
                return strArray;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the array stored under key s; a missing key or a non-array value throws
     * JSONException and yields null.
     */
    public String[] GetAreaList( String s) {

        if(  mJsonoObj!=null ) {

            try {
                JSONArray jsonArray = mJsonoObj.getJSONArray(s);

                String[] strArray = new String[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    strArray[i] = jsonArray.getString(i);
                    Log.d( "kkkkkaaaa", jsonArray.getString(i));
                }
                return strArray;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Parses the given text apart from mJsonoObj and only logs each key with its index, then every
     * entry of its array; it returns and stores nothing.
     */
    private void parseCitiesJSON(String json){

        try {

            JSONObject jsonObj = new JSONObject(json);
            JSONArray jsonArray = jsonObj.names();

            String[] strArray = new String[jsonArray.length()];

            for (int i = 0 ; i < jsonArray.length() ; i++){
                strArray[i] = jsonArray.getString(i);
                Log.d( "kkkkkccccc", "[" + i + "]" + strArray[i]);

                JSONArray testArray = jsonObj.getJSONArray( strArray[i]);
                for (int j = 0 ; j < testArray.length();j++){
                    Log.d( "kkkkkaaaa", testArray.getString(j));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
