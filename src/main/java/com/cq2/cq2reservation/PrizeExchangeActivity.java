/*
 * Shows the prize held in MainActivity.gUseInfo.selectedExchangePrize and lets the user redeem it.
 * onCreate fills the views from that prize. The OK button starts a prize-exchange request with
 * this activity as the IHttpCallback, and QueryOK or QueryFail hand the result back to the UI
 * through mHandler. A successful exchange starts CountdownTimer, which ticks once a second and
 * stops early once Cancel clears selectedExchangePrize, so the buttons, the callbacks and the
 * timer all depend on that shared global field.
 */
package com.cq2.cq2reservation;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class PrizeExchangeActivity extends AppCompatActivity implements IHttpCallback {
    /**
     * Progress indicator shown while the exchange request is pending; it is closed on success, on
     * failure or on cancel.
     */
    asyncTaskUpdateProgress mTaskUpdateProgress;
    ImageView imagePrize;
    TextView text1, text2, text3, text4;
    Button btnOK, btnCancel;
    Handler mHandler;
    /**
     * Failure text passed from QueryFail to the runnable it posts.
     */
    String mHttpMsg;
    /**
     * Seconds left in the post-exchange countdown; QueryOK sets it to 60 and CountdownTimer counts
     * it down.
     */
    Integer timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_exchange);

        LayoutInflater inflator = getLayoutInflater();
        View view = inflator.inflate(R.layout.action_bar, null);
        //设置标题栏布局
        ActionBar.LayoutParams lLayout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView title = (TextView) view.findViewById(R.id.actionbar_title);
        title.setText(getTitle());
        getSupportActionBar().setCustomView(view, lLayout);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        imagePrize = findViewById(R.id.imageView3);
        text1 = findViewById(R.id.textView12);
        text2 = findViewById(R.id.textView22);
        text3 = findViewById(R.id.textView32);
        text4 = findViewById(R.id.textView42);
        btnOK = findViewById(R.id.btnOK);
        btnCancel = findViewById(R.id.btnCancel);

        mTaskUpdateProgress = new asyncTaskUpdateProgress(this, MainActivity.WAIT_PRG_TIME);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress shown here is closed by QueryOK for command 20 or by QueryFail.
                mTaskUpdateProgress.show(HttpJson.waitTimeout);

                HttpJson httpJson = new HttpJson(PrizeExchangeActivity.this);
                // Sends the account phone and the prize's KA01 value; the reply comes back through
                // QueryOK or QueryFail on this activity.
                httpJson.QueryPrizeExchange(PrizeExchangeActivity.this,
                        MainActivity.gUseInfo.accountInfo.phone,
                        MainActivity.gUseInfo.selectedExchangePrize.KA01);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTaskUpdateProgress.close();
                // Clearing the selection also stops CountdownTimer, which checks for null before
                // each tick.
                MainActivity.gUseInfo.selectedExchangePrize = null;
                // Drops any pending countdown tick or posted callback, so nothing touches the
                // views after finish.
                mHandler.removeCallbacksAndMessages(null);
                finish();
            }
        });
        // Created here on the main thread, so the runnables posted by the callbacks run on the UI
        // thread; clicks cannot arrive before onCreate returns, so the listeners above always find
        // it set.
        mHandler = new Handler();
        Glide.with(this).load(MainActivity.gUseInfo.selectedExchangePrize.httpImage).placeholder(R.drawable.btn_prize).into(imagePrize);
        UpdateStats(MainActivity.gUseInfo.selectedExchangePrize);
    }

    /**
     * Fills the name, win time and prize day, with dashes turned into slashes. Mode "Y" counts as
     * already exchanged and disables the OK button, so the prize cannot be submitted again. Any
     * other Mode, including lowercase "y", counts as not exchanged.
     */
    public void UpdateStats(UserInfo.PrizeInfo info)
    {
        text1.setText(info.PrizeName);
        text2.setText(info.timeToWin);
        text3.setText(info.PrizeDay.replace("-","/"));
        if (info.Mode.equals("Y"))
        {
            btnOK.setEnabled(false);
            text4.setText(getString(R.string.exchanged));
        }
        else
        {
            text4.setText(getString(R.string.not_exchange));
            btnOK.setEnabled(true);
        }
    }

    @Override
    public void QueryOK(int command, String message) {
        // Only command 20 is handled, and any other command code is ignored.
        if (command == HttpJson.cmdQueryExchangePrize20)
        {
            // Posted so the view updates run on mHandler's thread rather than on the thread that
            // delivered the callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTaskUpdateProgress.close();
                    timeCount = 60;
                    // Re-reads the shared selected prize, so any change made to it before this
                    // point is shown.
                    UpdateStats(MainActivity.gUseInfo.selectedExchangePrize);
                    // Uses post rather than postDelayed, so the first tick runs at once and shows
                    // 59.
                    mHandler.post(CountdownTimer);
                }
            });
        }
    }

    /**
     * Decrements before it displays, so starting from 60 the text reads 59, 58 … 1 at one-second
     * steps. On the tick where timeCount reaches 0 it shows the exchanged text and stops
     * re-posting. A null selected prize ends the chain without touching the views.
     */
    private Runnable CountdownTimer = new Runnable() {
        @Override
        public void run() {

            if (MainActivity.gUseInfo.selectedExchangePrize != null) {
                timeCount--;
                if (timeCount > 0) {
                    // Each tick schedules the next one before it updates the text.
                    mHandler.postDelayed(CountdownTimer, 1000);
                    text4.setText(String.format("%s：%s　%s", getString(R.string.exchange_time), timeCount, getString(R.string.sec)));
                }
                else {
                    text4.setText(getString(R.string.exchanged));
                }
            }
        }
    };

    @Override
    public void QueryFail(String message) {
        // Kept in a field because the posted runnable reads it later.
        mHttpMsg = message;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTaskUpdateProgress.close();
                // Builds the dialog text: a failure heading followed by the reason message, with
                // blank lines for spacing.
                String sMsg = String.format("\n\n兌換失敗 ！\n\n失敗原因:\n   %s", mHttpMsg);
                ShowMessageBox msgBox = new ShowMessageBox(PrizeExchangeActivity.this);
                // The listener adds no action of its own, so the activity stays open after the box
                // is clicked.
                msgBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                    @Override
                    public void onMsgBoxClick() {
                    }
                });
                msgBox.onShow(sMsg);
            }
        });
    }

}
