/*
 * Shows the selected checkout reservation, lets the user rate it with one to five stars and sends
 * a checkout request to the server, then reports the outcome in a message box. The screen reads
 * and writes the shared MainActivity.gUseInfo: details come from selectedCheckout, and after a
 * successful reply the status of lastReservation is copied into selectedCheckout. Network replies
 * arrive through the IHttpCallback methods. These store the message and post a runnable to the
 * handler made in onCreate, so the dialog and view updates run on the UI thread. UpdateStatus
 * keeps the checkout image usable only while the status is status_CheckoutToGo2.
 */
package com.cq2.cq2reservation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class CheckoutActivity extends AppCompatActivity implements IHttpCallback {
    /**
     * Shown before each request and closed by both result runnables; its mShow flag blocks a
     * second request while one is pending.
     */
    asyncTaskUpdateProgress mTaskUpdateProgress;
    TextView mArray[];
    ImageView mCheckoutView;
    Button    mCanel;
    Handler mHandler;
    /**
     * Star rating sent with each request, from 1 to 5; it stays 5 until a star is tapped.
     */
    int mGrade = 5;
    ImageView imageStars[];
    boolean mIsCancelCmd;
    /**
     * Last message from a server callback, written before a runnable is posted and read inside
     * that runnable.
     */
    String mhttpMsg;



    /**
     * Runs on the UI thread after command 10 succeeds; builds the summary from lastReservation and
     * appends a line chosen by its status.
     */
    final Runnable runnableQueryCheckoutFinish = new Runnable() {
        @Override
        public void run() {
            mTaskUpdateProgress.close();
            UserInfo.ReservationInfo reservationInfo = MainActivity.gUseInfo.lastReservation;
            // Copying the status here is what lets UpdateStatus, called at the end, disable the
            // checkout image for any state other than status_CheckoutToGo2.
            MainActivity.gUseInfo.selectedCheckout .status = reservationInfo .status;
            String status = String.format("\n\n預約單號:%s\n店名稱:%s\n設計師名稱:%s\n日期:%s",
                    reservationInfo.reservationID,
                    reservationInfo.stroeName,
                    reservationInfo.designerName,
                    reservationInfo.Time);

            // Statuses 3, 4 and 5 each disable the checkout image here; any other status gets the
            // failure line and leaves the image to UpdateStatus.
            if (reservationInfo.status == UserInfo.status_CheckoutFinished3) {
                // A non-empty lottery image URL adds the scratch-card sentence and later opens
                // LotteryActivity when the box is clicked.
                if (!  MainActivity.gUseInfo.lotteryInfo.imageUrl.isEmpty()) {
                    status += String.format("\n抵扣完成,獲得刮刮卡一張。", mhttpMsg);
                } else {
                    status += String.format("\n抵扣完成。", mhttpMsg);
                }
                mCheckoutView.setEnabled(false);
            }

            else  if (reservationInfo.status == UserInfo.status_UserCancel4) {
                status += "\n狀態：取消完成";
                mCheckoutView.setEnabled(false);
            }

            else if (reservationInfo.status == UserInfo.status_DesignerCanel5) {
                status += "\n狀態：設計臨時請假取消預約";
                mCheckoutView.setEnabled(false);

            }else {
                status += "\n狀態：失敗";
            }
            ShowMessageBox showMessageBox=new ShowMessageBox(CheckoutActivity.this);
            showMessageBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                @Override
                public void onMsgBoxClick() {
                    // Re-checks both conditions on click, so the lottery screen opens only for a
                    // finished checkout that came with a lottery image.
                    if(MainActivity.gUseInfo.lastReservation.status == UserInfo.status_CheckoutFinished3 && ! MainActivity.gUseInfo.lotteryInfo.imageUrl.isEmpty()) {
                        Intent intent = new Intent(CheckoutActivity.this, LotteryActivity.class);
                        startActivity(intent);
                    }
                }
            });
            showMessageBox. onShow(status);
            UpdateStatus();
        }
    } ;


    /**
     * Runs on the UI thread after any failure, showing the reservation ID, the time and the
     * server's failure text from mhttpMsg.
     */
    final Runnable runnableQueryFail = new Runnable() {
        @Override
        public void run() {
            mTaskUpdateProgress.close();
            UserInfo.ReservationCheckoutInfo reservationCheckoutInfo = MainActivity.gUseInfo.selectedCheckout;

            String status = String.format("\n\n預約單號:%s\n日期:%s\n失敗原因:\n   %s",
                    reservationCheckoutInfo.reservationID,
                    reservationCheckoutInfo.Time, mhttpMsg);

            ShowMessageBox showMessageBox=new ShowMessageBox(CheckoutActivity.this);
            // Clicking the box does nothing further, so the screen stays as it was for another
            // attempt.
            showMessageBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                @Override
                public void onMsgBoxClick() {

                }
            });
            showMessageBox. onShow(status);

        }
    } ;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();// back button
                // Sets a flag through the class name, so it is shared by every progress instance,
                // after finish() has been requested.
                asyncTaskUpdateProgress.mExit=true;

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        // Replaces the default action bar title with a centered custom view that shows the
        // activity title.
        View actionBar = getLayoutInflater().inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ((TextView) actionBar.findViewById(R.id.actionbar_title)).setText(getTitle());
        getSupportActionBar().setCustomView(actionBar, lp);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Created once per activity and reused for every request.
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this, MainActivity.WAIT_PRG_TIME);
        mHandler = new Handler();

        // Five detail fields: store, designer, service code, time and, filled further down, the
        // address.
        mArray = new TextView [5];
        mArray[0] = (TextView) findViewById(R.id.textView12);
        mArray[1] = (TextView) findViewById(R.id.textView22);
        mArray[2] = (TextView) findViewById(R.id.textView32);
        mArray[3] = (TextView) findViewById(R.id.textView42);
        mArray[4] = (TextView) findViewById(R.id.textView52);
        UserInfo.ReservationCheckoutInfo reservationCheckoutInfo = MainActivity.gUseInfo.selectedCheckout;
        mArray[0].setText(reservationCheckoutInfo.stroeName);
        mArray[1].setText(reservationCheckoutInfo.designerName);
        mArray[2].setText(reservationCheckoutInfo.serviceCode);
        mArray[3].setText(reservationCheckoutInfo.Time);
        imageStars=new ImageView[5];
        imageStars[0] = (ImageView) findViewById(R.id.imageStar1);
        imageStars[1] = (ImageView) findViewById(R.id.imageStar2);
        imageStars[2] = (ImageView) findViewById(R.id.imageStar3);
        imageStars[3] = (ImageView) findViewById(R.id.imageStar4);
        imageStars[4] = (ImageView) findViewById(R.id.imageStar5);

        // Each star gets the same kind of listener; it finds its own index by comparing the
        // clicked view with the array, so array order sets the score.
        for(int i=0; i< imageStars.length; i++) {
            imageStars[i] .setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {

                    for(int j=0; j<imageStars.length; j++) {
                        if (imageStars[j] == v) {
                            mGrade = j + 1;
                        }
                    }

                    // Stars below mGrade are lit and the rest greyed; tapping the third star gives
                    // mGrade 3, lighting stars 1 to 3 and greying 4 and 5.
                    for(int j=0; j<imageStars.length; j++) {

                        if(j <mGrade) {
                            imageStars[j].setImageResource(R.drawable.star );
                        } else {
                            imageStars[j].setImageResource(R.drawable.star_disable );
                        }
                    }

                 }
            });

        }

        StringBuffer strBuff = new StringBuffer(reservationCheckoutInfo.storeAddress);
        // Breaks the address after its sixth character; a shorter address ends with the break.
        strBuff.insert(Math.min(6, strBuff.length()),"\n");
        mArray[4].setText(strBuff);

        mCheckoutView =  (ImageView) findViewById(R.id.imageViewCheckout);

        mCheckoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mIsCancelCmd = false;
                // Ignores taps while a request is pending; the progress is shown before the
                // request is sent, so a quick second tap is also blocked.
                if(mTaskUpdateProgress.mShow ) return;

                mTaskUpdateProgress.show(HttpJson.waitTimeout);
                // Sends the reservation ID, the code "A" and the current grade; the reply comes
                // back through QueryOK or QueryFail.
                new HttpJson(CheckoutActivity.this).QueryCheckoutFinish(CheckoutActivity.this,
                        MainActivity.gUseInfo.selectedCheckout.reservationID, "A", String.valueOf(mGrade));
            }
        });
        mCanel =  (Button) findViewById(R.id.buttonCancel);
        mCanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mIsCancelCmd = true;
                if(mTaskUpdateProgress.mShow ) return;

                mTaskUpdateProgress.show(HttpJson.waitTimeout);
                // Same request as the checkout image but with the code "B".
                new HttpJson(CheckoutActivity.this). QueryCheckoutFinish(CheckoutActivity.this,
                        MainActivity.gUseInfo.selectedCheckout.reservationID, "B", String.valueOf(mGrade));

            }
        });
        UpdateStatus();
    }

    /**
     * Called at the end of onCreate and after each successful reply. The cancel button is
     * invisible in both branches; only the checkout image changes, fully opaque and clickable for
     * status_CheckoutToGo2, half transparent and disabled otherwise.
     */
    void UpdateStatus( ) {

        if(MainActivity.gUseInfo.selectedCheckout.status == UserInfo.status_CheckoutToGo2) {
            mCheckoutView .setEnabled(true);
            mCheckoutView .setAlpha(1f);
            mCanel .setVisibility(View.INVISIBLE);
        } else {
            mCheckoutView .setEnabled(false);
            mCheckoutView .setAlpha(0.5f);
            mCanel.setEnabled(false);
            mCanel .setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the store location, and does nothing when latitude or longitude is null or empty.
     */
    public void OnGoogleMap(View view) {

        UserInfo.ReservationCheckoutInfo reservationInfo = MainActivity.gUseInfo.selectedCheckout;
        Intent intent = new Intent(this, MapsActivity.class);
        if(reservationInfo.lat == null || reservationInfo.lng == null ||
                reservationInfo.lat.isEmpty() == true || reservationInfo.lng.isEmpty() == true ) return;
        // Builds a geo URI with the coordinates and the address as query; lat 25.0 and lng 121.5
        // give "geo:25.0, 121.5?q=" followed by the address.
        String strMap = String.format("geo:%s, %s?q=%s", reservationInfo.lat, reservationInfo.lng, reservationInfo.storeAddress);
        Uri gmmIntentUri = Uri.parse(strMap);
         Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Restricted to the Google Maps package. If that app is absent, MapsActivity shows the
        // store instead.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) == null) {
            // Passes the coordinates and store name as extras named lat, lng and name.
            intent.putExtra("lat", reservationInfo.lat).putExtra("lng", reservationInfo.lng).putExtra("name", reservationInfo.stroeName);
            mapIntent = intent;
        }
        startActivity(mapIntent);
    }

    @Override
    public void QueryOK(int command, String message) {
        this.mhttpMsg = message;

        // Only command 10 is acted on. Other commands just store the message.
        if (command == HttpJson.cmdQueryCheckoutFinish10) mHandler.post(runnableQueryCheckoutFinish);
     }

    @Override
    public void QueryFail(String msg) {
        this.mhttpMsg = msg;
        mHandler.post(runnableQueryFail);
    }
}
