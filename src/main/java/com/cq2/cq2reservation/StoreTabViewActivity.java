package com.cq2.cq2reservation;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Store finder with two tabs: 0 is StorePointFragment (nearby), 1 is StoreSearchFragment. The
 * fragments share this screen's progress indicator, and the chosen tab's onSelected runs.
 */
public class StoreTabViewActivity extends AppCompatActivity {
    public asyncTaskUpdateProgress mTaskUpdateProgress;
    StorePointFragment mStorePoint;
    StoreSearchFragment mStoreSearch;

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
        // Created before super.onCreate, which re-attaches saved fragments through
        // onAttachFragment.
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this, MainActivity.WAIT_PRG_TIME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_tab_view);

        View customNav = getLayoutInflater().inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView textView = (TextView) customNav.findViewById(R.id.actionbar_title);
        textView.setText(getTitle());
        getSupportActionBar().setCustomView(customNav, layoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return new StorePointFragment();
                return new StoreSearchFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "附近店點" : "店點搜尋";
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0)
                    mStorePoint.onSelected();
                else
                    mStoreSearch.onSelected();
            }
        });
    }

    /**
     * Runs for new and restored fragments alike, before they are created, so each has the
     * indicator by the time it resumes.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof StorePointFragment) {
            mStorePoint = (StorePointFragment) fragment;
            mStorePoint.mTaskUpdateProgress = mTaskUpdateProgress;
        } else if (fragment instanceof StoreSearchFragment) {
            mStoreSearch = (StoreSearchFragment) fragment;
            mStoreSearch.mTaskUpdateProgress = mTaskUpdateProgress;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the indicator a tapped store left open; the fragments resume after this and
        // StorePointFragment may show it again for a download.
        mTaskUpdateProgress.close();
    }
}
