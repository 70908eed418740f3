/*
 * Displays the deposit records in MainActivity.gUseInfo.depositInfoList as a list, with the
 * remaining reserve value in a text view above it. onCreate builds the custom action bar, binds
 * RecordsDepositAdapter directly to that shared list and creates the progress helper. onResume
 * refreshes the remaining value and asks the adapter to redraw. The adapter reuses row views
 * through a MyItem holder cached in each row's tag, and it alternates two backgrounds by row
 * parity. The screen only reads the shared gUseInfo state and never changes it.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;

public class RecordsDepositActivity extends AppCompatActivity 
{
    /**
     * This screen only ever closes this helper, when the Up button is pressed; nothing here shows
     * it.
     */
    asyncTaskUpdateProgress mTaskUpdateProgress;

    public ListView m_ListView;
    private RecordsDepositAdapter myAdapterl ;
    /**
     * Row taps are registered but have no effect, because the handler body is empty.
     */
    public AdapterView.OnItemClickListener listItemOnClick =new AdapterView.OnItemClickListener()
    {
        public void onItemClick( AdapterView<?> parent,View view, int position,long id)
        {
        }
    };

    private TextView mTextView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button closes the progress helper before finish(). Any other menu item falls
            // through to the default handling.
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
        setContentView(R.layout.activity_records_deposit);

        //自訂ActionBar
        View actionbar = this.getLayoutInflater().inflate(R.layout.action_bar, null);
        // WRAP_CONTENT width with CENTER gravity centres the custom title view. The default title
        // is then hidden so that only one title appears.
        ActionBar.LayoutParams abParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView textViewTitle = (TextView)actionbar.findViewById(R.id.actionbar_title);
        textViewTitle.setText(this.getTitle());
        getSupportActionBar().setCustomView(actionbar, abParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        m_ListView = (ListView)findViewById(R.id.ListViewDeposit);

        // The adapter keeps this exact list object. Changes made inside it appear after
        // notifyDataSetChanged, but a new list assigned to depositInfoList would not reach this
        // adapter.
        myAdapterl = new RecordsDepositAdapter(this, R.layout.item_record, MainActivity.gUseInfo.depositInfoList);
        m_ListView.setAdapter(myAdapterl);
        m_ListView.setOnItemClickListener(listItemOnClick);

        //progress
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this,MainActivity.WAIT_PRG_TIME);

        mTextView = (TextView)findViewById(R.id.textView);


    }

    @Override
    protected void onResume() {
        super.onResume();

        // This is re-read on every resume so that a value changed elsewhere is shown on return.
        // The text is the label, then " : ", then ReserveRemain.
        mTextView.setText(getString(R.string.now_remain_reserve_value)+" : "+MainActivity.gUseInfo.ReserveRemain);
        myAdapterl.notifyDataSetChanged();

    }

    /**
     * Serves rows from the list passed to its constructor. getItem and getCount read that stored
     * list directly.
     */
    public class RecordsDepositAdapter extends ArrayAdapter<UserInfo.DepositInfo>
    {
        private int resource;

        private LayoutInflater myInflater;

        private List<UserInfo.DepositInfo> items;

        public RecordsDepositAdapter(Context context, int resource, List<UserInfo.DepositInfo> items) {
            super(context, resource, items);
            this.resource = resource;
            this.myInflater = LayoutInflater.from(context);
            this.items = items;

        }

        @Override
        public UserInfo.DepositInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * A row is inflated only when no recycled view is passed in. The MyItem holder is stored
         * as the view's tag, so later calls skip the eight findViewById lookups. The background is
         * set on every call because a recycled row may come from a position of the other parity.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            getItem(position);

            MyItem myItem = null;
            if (convertView == null) {
                convertView = myInflater.inflate(resource, null);

                myItem = new MyItem(
                        (TextView) convertView.findViewById(R.id.textView11),
                        (TextView) convertView.findViewById(R.id.textView21),
                        (TextView) convertView.findViewById(R.id.textView31),
                        (TextView) convertView.findViewById(R.id.textView41),
                        (TextView) convertView.findViewById(R.id.textView12),
                        (TextView) convertView.findViewById(R.id.textView22),
                        (TextView) convertView.findViewById(R.id.textView32),
                        (TextView) convertView.findViewById(R.id.textView42));
                convertView.setTag(myItem);
            } else {
                myItem = (MyItem) convertView.getTag();
            }

            // Odd positions get bk_rounde5 and even ones get bk_rounde6. For example, position 3
            // gives 3 & 1 = 1 and takes bk_rounde5, while position 4 gives 0 and takes bk_rounde6.
            if ((position & 0x01) == 1)
                convertView.setBackgroundResource(R.drawable.bk_rounde5);
            else
                convertView.setBackgroundResource(R.drawable.bk_rounde6);

            myItem.SetTimeItem(items.get(position), position);

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Holds a row's eight text views. The four views ending in 1 only receive a background
         * colour, and the four ending in 2 receive the record's text.
         */
        class MyItem {

            TextView mtxtl1;
            TextView mtxt21;
            TextView mtxt31;
            TextView mtxt41;
            TextView mtxtl2;
            TextView mtxt22;
            TextView mtxt32;
            TextView mtxt42;

            public MyItem(TextView txtl1,TextView txt21,TextView txt31,TextView txt41,TextView txtl2,TextView txt22,TextView txt32 ,TextView txt42) {
                this.mtxtl2 = txtl2;
                this.mtxt22 = txt22;
                this.mtxt32 = txt32;
                this.mtxt42 = txt42;
                this.mtxtl1 = txtl1;
                this.mtxt21 = txt21;
                this.mtxt31 = txt31;
                this.mtxt41 = txt41;
            }

            /**
             * Writes Time, StroeName, ReserveValue and Deposit into the second set of views. It
             * then colours the first set with ItemColor on odd positions and ItemColor2 on even
             * ones, using the same parity test as getView.
             */
            public void SetTimeItem(UserInfo.DepositInfo item, int position ) {
                mtxtl2.setText(item.Time);
                mtxt22.setText(item.StroeName);
                mtxt32.setText(item.ReserveValue);
                mtxt42.setText(item.Deposit);

                if ((position & 0x01) == 1)
                {
                    mtxtl1.setBackgroundColor(ContextCompat.getColor(RecordsDepositActivity.this,R.color.ItemColor));
                    mtxt21.setBackgroundColor(ContextCompat.getColor(RecordsDepositActivity.this,R.color.ItemColor));
                    mtxt31.setBackgroundColor(ContextCompat.getColor(RecordsDepositActivity.this,R.color.ItemColor));
                    mtxt41.setBackgroundColor(ContextCompat.getColor(RecordsDepositActivity.this,R.color.ItemColor));
                }
                else
                {
                    mtxtl1.setBackgroundColor(ContextCompat.getColor(RecordsDepositActivity.this,R.color.ItemColor2));
                    mtxt21.setBackgroundColor(ContextCompat.getColor(RecordsDepositActivity.this,R.color.ItemColor2));
                    mtxt31.setBackgroundColor(ContextCompat.getColor(RecordsDepositActivity.this,R.color.ItemColor2));
                    mtxt41.setBackgroundColor(ContextCompat.getColor(RecordsDepositActivity.this,R.color.ItemColor2));
                }
            }


        }



    }
}
