/*
 * Displays the promotion images listed in MainActivity.gUseInfo.promtionInfoList as swipeable
 * pages, with a row of grey dots and a moving red dot. initPromotionView builds one page and one
 * dot per entry, starts a Glide load for each image and attaches MyPagerAdapter. A global layout
 * listener measures the dot spacing once the row is laid out, and the page-scroll listener uses
 * that spacing to slide the red dot. SaveFile and LoadFile keep a single promotion bitmap in
 * app-private storage and can put it on the first page.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PromotionActivity extends AppCompatActivity {
    /**
     * Serves a fixed list of prebuilt page views. Each view is its own page key, which is why
     * isViewFromObject compares by identity.
     */
    public class MyPagerAdapter extends PagerAdapter {
        private List<View> mViewList;

        public MyPagerAdapter(List<View> viewList) {
            mViewList = viewList;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt view and returns it as the key that ViewPager later passes to
            // isViewFromObject and destroyItem.
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in mViewList, so instantiateItem can add it again
            // when the page comes back into range.
            container.removeView(mViewList.get(position));
        }
    }

    private Button btnClose;
    private LinearLayout mLinearLayout;
    private ViewPager mViewPager;

    List<View> mViewList;
    private View mViewSelectedPoint;
    private int mDiatance;  //记录两个小灰点之间的距离
    /**
     * Number of promotion pages; 0 or 1 hides the indicator and turns off red-dot movement.
     */
    private int mMaxPage;

    public asyncTaskUpdateProgress mTaskUpdateProgress;
    /**
     * The single file in app-private storage used by SaveFile and LoadFile; each save overwrites
     * it.
     */
    final private String PROMOTE_FILE = "promotion.jpg";

    @Override
    public boolean onOptionsItemSelected(MenuItem aMenuItem) {
        switch (aMenuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(aMenuItem);
    }

    ImageView mHit;
    /**
     * One ImageView per page, indexed like promtionInfoList; the Glide callbacks and LoadFile set
     * their backgrounds.
     */
    ImageView[] mImageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);

        LayoutInflater inflator = getLayoutInflater();
        // action_bar2 holds the title and a close button, and the custom view is stretched to full
        // width.
        View view = inflator.inflate(R.layout.action_bar2, null);
        //设置标题栏布局
        ActionBar.LayoutParams lLayout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView title = (TextView) view.findViewById(R.id.actionbar_title);
        btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        title.setText(getTitle());
        getSupportActionBar().setCustomView(view, lLayout);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mHit = findViewById(R.id.imageViewHit);
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this, MainActivity.WAIT_PRG_TIME);

        mLinearLayout = findViewById(R.id.ll_points);
        mViewSelectedPoint = findViewById(R.id.v_redpoint);

        // Registered before the dots exist; the callback runs after layout, when they have
        // positions.
        ViewTreeObserver vto = mViewSelectedPoint.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Runs on every layout pass because it is never removed, so the spacing is re-measured
            // if the row moves. With one page or none there is no second dot, so mDiatance stays
            // 0.
            @Override
            public void onGlobalLayout() {
                //在此获取了两点间的距离
                if (mMaxPage > 1)
                    mDiatance = mLinearLayout.getChildAt(1).getLeft() - mLinearLayout.getChildAt(0).getLeft();
                Log.d("两点间距",mDiatance+"测出来了");
            }
        });
        // Called after the listener is registered, so the first layout of the dots gets measured.
        initPromotionView();
    }

    //对应的初始化红点的位置
    void initPromotionView(){
        // Set before any dot is laid out, because the layout listener reads it.
        mMaxPage = MainActivity.gUseInfo.promtionInfoList.size();
        LayoutInflater inflater=getLayoutInflater();
       inflater= LayoutInflater.from(this);
        mViewList=new ArrayList<>();
        mImageView = new ImageView[mMaxPage];
        int i = 0;
        while(i<mMaxPage)
        {
            View view = inflater.inflate(R.layout.activity_promotion_page,null);
            mViewList.add(view);
            View v = mViewList.get(i);
            mImageView[i] = (ImageView) v.findViewById(R.id.imageView9);
            // Grey dot of 20×20 pixels (LayoutParams take pixels, not dp), with a 20-pixel left
            // gap for each dot after the first. Left edges are therefore nominally 40 pixels
            // apart, but the real spacing is measured into mDiatance rather than assumed.
            View view1 = new View(getApplicationContext());
            view1.setBackgroundResource(R.drawable.bk_rounde4);
            LinearLayout.LayoutParams laypa = new LinearLayout.LayoutParams(20,20);
            if(i!=0)
                laypa.leftMargin=20;
            view1.setLayoutParams(laypa);
            mLinearLayout.addView(view1);
            // Each load gets its own target carrying i, because the callback runs later, after the
            // loop has moved on, and an anonymous class cannot read the changing loop variable.
            Glide.with(this).load(MainActivity.gUseInfo.promtionInfoList.get(i).imageUrl)
                    .asBitmap().into(new MySimpleTarget<Bitmap>(i) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // The bitmap becomes the ImageView's background, not its image source; older
                    // devices use setBackgroundDrawable instead.
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(PromotionActivity.this.getResources(), resource);
                      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                          mImageView[mIndex].setBackground(bitmapDrawable);
                      } else {
                          mImageView[mIndex].setBackgroundDrawable(bitmapDrawable);
                      }
                    // Each finished image closes the progress indicator again.
                    mTaskUpdateProgress.close();
                }

            });
            i++;
        }
        // With 0 or 1 pages there is nothing to indicate, so the dots, the red dot and the hint
        // are hidden.
        if(mMaxPage<=1)
        {
            mLinearLayout.setVisibility(View.INVISIBLE);
            mViewSelectedPoint.setVisibility(View.INVISIBLE);
            mHit.setVisibility(View.INVISIBLE);
        }
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        MyPagerAdapter pagerAdapter = new MyPagerAdapter(mViewList);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(0);   //设置初始位置
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Skips movement when there is no second dot, since mDiatance has not been
                // measured.
                if (mMaxPage>1) {
                    // position is already below the page count, so the modulo leaves it unchanged.
                    position = position % mViewList.size();
                    // The red dot's offset is spacing × (page + fraction scrolled). With mDiatance
                    // 40, position 1 and offset 0.5, the margin is 60, halfway between the second
                    // and third dots.
                    float len = mDiatance * (position + positionOffset);
                    // The cast relies on the red dot sitting inside a RelativeLayout.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewSelectedPoint.getLayoutParams();
                    params.leftMargin = Math.round(len);
                    mViewSelectedPoint.setLayoutParams(params);
                    Log.d("红点在这", len + "");
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mTaskUpdateProgress.close();
    }

    /**
     * The signature fits a layout onClick handler; it hides the hint overlay.
     */
    public void onHide(View view)
    {
        mHit.setVisibility(View.INVISIBLE);
    }

/**
 * Writes the bitmap as a quality-100 JPEG to PROMOTE_FILE, replacing any earlier copy. Closing the
 * buffered stream flushes it and closes the file stream. Errors are only printed.
 */
public void SaveFile(Bitmap bitmap)
{
    try {
        FileOutputStream fos  = openFileOutput(PROMOTE_FILE, Context.MODE_PRIVATE);
        OutputStream bufferedOutputStream = new BufferedOutputStream(fos);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100,bufferedOutputStream);
        bufferedOutputStream.close();
    } catch (FileNotFoundException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }
}
    /**
     * Decodes PROMOTE_FILE and uses it as the first page's background. It needs initPromotionView
     * to have run with at least one page, since it writes mImageView[0]. A missing file ends in
     * the IOException branch and changes nothing.
     */
    public void LoadFile()
    {
        try {
            FileInputStream fis = openFileInput(PROMOTE_FILE);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                mImageView[0].setBackground(bitmapDrawable);
            } else {
                mImageView[0].setBackgroundDrawable(bitmapDrawable);
            }
        } catch (IOException e) {
        e.printStackTrace();
    }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Closes any progress still open when the screen returns to the foreground.
        mTaskUpdateProgress.close();
    }

    /**
     * Glide target that remembers which page it fills; subclasses supply onResourceReady and read
     * mIndex. The three-argument form also fixes the requested bitmap size.
     */
    public abstract class MySimpleTarget<Z > extends SimpleTarget<Z>{
        int mIndex;
        public MySimpleTarget(int index)
        { mIndex = index; }
        public MySimpleTarget(int width, int height,int index) {
            super(width, height);
            mIndex = index;
        }
    }

}
