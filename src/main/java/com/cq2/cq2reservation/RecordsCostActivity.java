/*
 * Lists the user's cost records from MainActivity.gUseInfo.costInfoList. onCreate binds that list
 * to RecordsCostAdapter. Its getView reuses row views through a tagged MyItem holder and fills
 * each row with store, designer, service and date text, plus a button always labelled with the
 * checkout-finished status. Rows alternate between two backgrounds, and tapping a row does
 * nothing.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class RecordsCostActivity extends AppCompatActivity {
    private RecordsCostActivity.RecordsCostAdapter myAdapterl;
    public ListView m_ListView;

    /**
     * Created after the list is bound; it is closed when the user leaves through the home button.
     */
    asyncTaskUpdateProgress mTaskUpdateProgress;

    /**
     * Empty handler, so row taps have no effect.
     */
    public AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem aMenuItem) {
        switch (aMenuItem.getItemId()) {
            case android.R.id.home: {
                // Closes any open progress before finishing.
                mTaskUpdateProgress.close();
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(aMenuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records_cost);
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

        m_ListView = findViewById(R.id.ListViewCost);
        // The adapter keeps a reference to the global list itself, so redrawn rows reflect that
        // list's current contents.
        myAdapterl = new RecordsCostAdapter(this, R.layout.item_record_button, MainActivity.gUseInfo.costInfoList);
        m_ListView.setAdapter(myAdapterl);
        m_ListView.setOnItemClickListener(listItemOnClick);
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this, MainActivity.WAIT_PRG_TIME);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * getCount and getItem read items, the same list passed to ArrayAdapter, so both views of the
     * data agree.
     */
    public class RecordsCostAdapter extends ArrayAdapter<UserInfo.CostInfo> {
        private List<UserInfo.CostInfo> items;
        private LayoutInflater myInflater;
        private int resource;

        /**
         * Holds a row's text view and button, so a recycled row needs no further findViewById
         * calls.
         */
        class MyItem {
            TextView mtxtl;
            Button mbtn;

            public MyItem(TextView txt, Button btn) {
                mtxtl = txt;
                mbtn = btn;
            }

            public void SetTimeItem(UserInfo.CostInfo timeInfo) {
                // Builds four labelled lines: store, designer, service and date.
                String msgTxt = String.format("店名:%s\n設計師:%s\n服務:%s\n日期:%s", timeInfo.stroeName, timeInfo.designerName, timeInfo.service, timeInfo.time);
                mtxtl.setText(msgTxt);

                // Every record shows the same status label, entry status_CheckoutFinished3 of
                // ORDER_STATUS, whatever the record holds.
                mbtn.setText(UserInfo.ORDER_STATUS[UserInfo.status_CheckoutFinished3]);
            }
        }

        public RecordsCostAdapter(Context context, int resourceId, List<UserInfo.CostInfo> objects) {
            super(context, resourceId, objects);
            resource = resourceId;
            myInflater = LayoutInflater.from(context);
            items = objects;
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public UserInfo.CostInfo getItem(int i) {
            return items.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View replyView = view;
            RecordsCostActivity.RecordsCostAdapter.MyItem hold;
            // A null view means a fresh row, which is inflated and tagged with its holder;
            // otherwise the holder stored in the tag is reused.
            if (replyView == null) {
                replyView = myInflater.inflate(resource, null);

                TextView txt = replyView.findViewById(R.id.textViewItem);
                Button btn = replyView.findViewById(R.id.button2);
                hold = new RecordsCostActivity.RecordsCostAdapter.MyItem(txt, btn);
                replyView.setTag(hold);
            } else {
                hold = (RecordsCostActivity.RecordsCostAdapter.MyItem) replyView.getTag();
            }
            // Odd rows get bk_rounde5 and even rows get bk_rounde6 (row 0 → bk_rounde6, row 3 →
            // bk_rounde5). Both branches set it because a recycled view keeps the background of
            // its earlier position.
            if ((i & 1) == 1)
                replyView.setBackgroundResource(R.drawable.bk_rounde5);
            else
                replyView.setBackgroundResource(R.drawable.bk_rounde6);
            hold.SetTimeItem(items.get(i));

            return replyView;
        }
    }
}
