/*
 * Shows the store held in MainActivity.gSelectedStroe: its name in a custom action bar, its image,
 * address and opening hours. Buttons wired from the layout open the reservation list or a map. The
 * store must be set before this activity starts, as the store-list fragments do when a row is
 * tapped. An asyncTaskUpdateProgress dialog, checked through mShow, blocks repeat launches, and
 * onResume closes it when the user comes back.
 */
package com.cq2.cq2reservation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class StoreReservationActivity extends AppCompatActivity {
    public asyncTaskUpdateProgress mTaskUpdateProgress;
    TextView mtext,mtextAddress,mtextTime;
    ImageView mimageView;

    /**
     * The Up button closes any open progress dialog before finishing, so the dialog does not
     * outlive the activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mTaskUpdateProgress.close();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_reservation);




        // The default title is replaced by a custom view centred in the action bar, which shows
        // the selected store's name.
        View customNav = getLayoutInflater().inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        TextView textView = (TextView) customNav.findViewById(R.id.actionbar_title);//自訂toolbar上除了返回按鈕外的文字
        textView.setText(MainActivity.gSelectedStroe.Name);
        getSupportActionBar().setCustomView(customNav, layoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true); // Enable custom view
        getSupportActionBar().setDisplayShowTitleEnabled(false); // Disable default title




        mTaskUpdateProgress = new asyncTaskUpdateProgress(this,MainActivity.WAIT_PRG_TIME);

        mimageView = (ImageView) findViewById(R.id.imageView3);
        mtext = (TextView) findViewById(R.id.textViewStoreName);
        mtextAddress = (TextView) findViewById(R.id.textViewStoreAddress);
        mtextTime = (TextView) findViewById(R.id.textViewStoreName);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This closes the dialog that OnLunchActivity opened once the user returns from the
        // reservation screen.
        mTaskUpdateProgress.close();

        StoreInfo store = MainActivity.gSelectedStroe;
        // Glide loads ImageUrl asynchronously and shows cq2_house until the image arrives.
        Glide.with(this)
                .load(store.ImageUrl)
                .placeholder(R.drawable.cq2_house)
                .into(mimageView);

        // City, area and address are joined with no separator.
        mtextAddress.setText(store.City + store.Area + store.Address);
        mtextTime.setText( getString(R.string.time) + " : "+ store.openStoreTime + " ~ " + store.closeStoreTime);
    }

    /**
     * The View parameter lets the layout call this as a click handler. mShow blocks a second
     * launch while the first is still opening.
     */
    public void OnLunchActivity(View v){
        if( mTaskUpdateProgress.mShow)
            return;

        mTaskUpdateProgress.show();
        //預約
        Intent intent = new Intent(this, ReservationDesignerListActivity.class);
        // The type extra tells ReservationDesignerListActivity that it was opened from a store
        // point.
        intent.putExtra("type",ReservationDesignerListActivity.typeStorePoint);
        startActivity(intent);
    }

    public void OnGoogleMap(View v){
        StoreInfo store = MainActivity.gSelectedStroe;
        try {
            Intent intent;
            String http = store.mapHttp;
            // A non-empty mapHttp is opened with any app that handles ACTION_VIEW. Otherwise a geo
            // URI is built and sent only to the Google Maps package.
            if( !http.isEmpty()){
                Uri gmmIntentUri = Uri.parse(http);
                intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            }
            else{
                String lat = store.lat;
                String lng = store.lng;
                // With lat "25.0" and lng "121.5", this gives "geo:25.0, 121.5?q=" followed by the
                // joined address. Note the space after the comma.
                String google_url = String.format("geo:%s, %s?q=%s", lat, lng,store.City + store.Area + store.Address);
                Uri gmmIntentUri = Uri.parse( google_url);
                intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intent.setPackage("com.google.android.apps.maps");
            }
            startActivity(intent);
        }
        catch (Exception ex){
            ShowMessageBox msgBox = new ShowMessageBox(this);
            msgBox.onShow( "\n\n無法連接 Google Maps" );
        }
    }
}
