/*
 * Holds the image and four text views of one store row. The labels are loaded once from string
 * resources in the constructor. SetItemView fills the row from a StoreInfo, loading the image with
 * Glide behind a placeholder and splitting the distance into a km part and the remainder.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class StoreItemView{
    public ImageView  imageStroe;
    public TextView     text1;
    public TextView     text2;
    public TextView     text3;
    public TextView     text4;

    private String store_name;
    private String store_area;
    private String today_work;
    private String name;
    private String sex;
    private String store_address;
    private String distance;
    private String unit_mm;
    private String unit_km;

    public StoreItemView(  Context  active, ImageView iv ,TextView   t1,TextView   t2,TextView   t3,TextView   t4){
        imageStroe = iv ;
        text1 = t1;
        text2 = t2;
        text3 = t3;
        text4 = t4;

        // The labels are read once per holder instead of on every bind.
        store_name = active.getString(R.string.store_name);
        store_area = active.getString(R.string.store_area);
        today_work = active.getString(R.string.today_work);
        name = active.getString(R.string.name);
        sex  = active.getString(R.string.sex);
        store_address = active.getString(R.string.store_address);
        distance = active.getString(R.string.distance);
        unit_mm   = active.getString(R.string.mm);
        unit_km   = active.getString(R.string.km);

    }

    public void SetItemView( Context  active ,  StoreInfo info  ){
        // A null store leaves the row's views as they were.
        if( info == null )  return ;
        Glide.with(active)
                .load(info.ImageUrl)
                .placeholder(R.drawable.cq2_house)
                .into(imageStroe);
        // The dot is escaped because split takes a regex; only the part before the first dot is
        // shown below, so the fraction is dropped.
        String[] sp =  info.distance.split("\\.");
        text1.setText( store_name+ " : " +info.Name);
        text2.setText( store_area +" : " +info.City+ " " + info.Area );
        text3.setText( store_address + " : " +info.Address );
        if( sp  == null || sp.length == 0 ){
            text4.setText( String.format(  "%s :  %s %s" , distance , info.distance  ,unit_mm));
        }else {
            // split the integer part into a km part and the last three digits
            if (sp[0].length() > 3) {
                String sa = sp[0].substring(0, sp[0].length() - 3);
                String sb = sp[0].substring(sp[0].length() - 3, sp[0].length());
                text4.setText(String.format("%s : %s %s , %s %s", distance, sa, unit_km, sb, unit_mm));
            } else {
                String sa = sp[0];
                text4.setText(String.format("%s :  %s %s", distance, sa, unit_mm));
            }
        }
    }
}
