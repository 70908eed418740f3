/*
 * Shows a fixed layout under a custom action bar whose title view is filled from the activity's
 * own title, and closes when the up arrow is tapped.
 */
package com.cq2.cq2reservation;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the customer-service contact text of the layout under the custom action bar.
 */
public class CustomerServiceActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow (android.R.id.home) is handled, by finishing this screen; every other
        // item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);

        // With a null parent the root's XML layout parameters are dropped, so the bar uses
        // layoutParams below instead.
        View customNav = getLayoutInflater().inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView textView = (TextView) customNav.findViewById(R.id.actionbar_title);
        // The custom view hides the built-in title, so the text is copied here by hand.
        textView.setText(getTitle());
        getSupportActionBar().setCustomView(customNav, layoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
