/*
 * Shows the scratch-card screen: a custom centered title bar, then the prize name and image from
 * MainActivity.gUseInfo.lotteryInfo drawn on the GuaGuaCardCanvas. The progress indicator goes up
 * when the screen is created, and only the Glide callback closes it, once the bitmap has arrived.
 */
package com.cq2.cq2reservation;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class LotteryActivity extends AppCompatActivity {

    asyncTaskUpdateProgress mTaskUpdateProgress;
    GuaGuaCardCanvas mGuaGuaCardCanvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery);

        // custom title bar
        LayoutInflater mInflater = getLayoutInflater();
        // Inflated without a parent view; the layout params below center it in the action bar.
        View mCustomView = mInflater.inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams mLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView mTitleTextView = mCustomView.findViewById(R.id.actionbar_title);
        mTitleTextView.setText(getTitle());

        getSupportActionBar().setCustomView(mCustomView, mLayoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Hides the default title so that only the custom view's copy of it shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mTaskUpdateProgress = new asyncTaskUpdateProgress(this, MainActivity.WAIT_PRG_TIME);
        mTaskUpdateProgress.show();

        mGuaGuaCardCanvas = findViewById(R.id.paintCanvas);

        String url = "";
        // Without lottery info the url stays empty and the canvas text is never set.
        if(MainActivity.gUseInfo.lotteryInfo != null) {
            url = MainActivity.gUseInfo.lotteryInfo.imageUrl;
            mGuaGuaCardCanvas.setText(MainActivity.gUseInfo.lotteryInfo.name);
        }

        Glide.with(this)
                .load(url)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // If scratching has already begun, a bitmap that arrives late is dropped
                        // so the card is not replaced mid-scratch.
                        if(mGuaGuaCardCanvas.startedGuaGua()){
                            ;
                        }else{
                            mGuaGuaCardCanvas.setBitmap(resource);
                        }

                        // Closed whether or not the bitmap was used.
                        mTaskUpdateProgress.close();
                    }
                });
    }
}
