/*
 * Lists the prizes in MainActivity.gUseInfo.prizeInfoList, showing an image, name, win time, prize
 * day and an exchange button on each row. ListItemAdapter binds each row through a PrizeItemView
 * holder cached in the row's tag. Pressing an enabled exchange button shows the progress helper,
 * stores the prize in gUseInfo.selectedExchangePrize and opens PrizeExchangeActivity. When this
 * screen resumes, onResume redraws the list and closes the progress helper. Taps on rows and
 * buttons return early while mTaskUpdateProgress.mShow is true.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.List;

public class RecordsPrizeActivity extends AppCompatActivity 
{
    asyncTaskUpdateProgress mTaskUpdateProgress;
    List<UserInfo.PrizeInfo> mPrizeInfoList;
    Context mContext;

    public ListView m_ListView;
    private ListItemAdapter myAdapterl ;
    private Handler mHandler;
    /**
     * Ignores taps while the progress helper reports mShow. Otherwise the listener removes itself
     * from the list and re-registers through mHandler 500 ms later, so repeat taps inside that
     * window are dropped. The tap has no other effect.
     */
    public AdapterView.OnItemClickListener listItemOnClick =new AdapterView.OnItemClickListener()
    {
        public void onItemClick( AdapterView<?> parent,View view, int position,long id)
        {

            if (mTaskUpdateProgress.mShow) return;
            m_ListView.setOnItemClickListener(null);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 0.5秒後恢復點擊監聽
                    m_ListView.setOnItemClickListener(listItemOnClick);
                }
            }, 500);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button closes the progress helper before finish(). Any other menu item
                // falls through to the default handling.
                mTaskUpdateProgress.close();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records_prize);

        //自訂ActionBar
        View actionbar = this.getLayoutInflater().inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams abParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView textViewTitle = (TextView)actionbar.findViewById(R.id.actionbar_title);
        textViewTitle.setText(this.getTitle());
        getSupportActionBar().setCustomView(actionbar, abParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The adapter reads row colours through mContext.
        mContext = this;


        //progress
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this,MainActivity.WAIT_PRG_TIME);


        m_ListView = (ListView)findViewById(R.id.ListViewPrize);
        m_ListView.setOnItemClickListener(listItemOnClick);
        // The adapter is bound to the shared gUseInfo list object itself. Changes made inside that
        // list appear after onResume calls notifyDataSetChanged.
        myAdapterl = new ListItemAdapter(this, R.layout.item_prize, MainActivity.gUseInfo.prizeInfoList);
        m_ListView.setAdapter(myAdapterl);
        mHandler = new Handler();

    }


    @Override
    protected void onResume() {
        super.onResume();

        mPrizeInfoList = MainActivity.gUseInfo.prizeInfoList;
        myAdapterl.notifyDataSetChanged();



        // Closes the progress that the exchange button showed before starting
        // PrizeExchangeActivity, which re-enables taps once this screen is in front again.
        mTaskUpdateProgress.close();

    }


   public class ListItemAdapter extends ArrayAdapter<UserInfo.PrizeInfo>
   {
       private int resource;
       private LayoutInflater mInflater;
       private List<UserInfo.PrizeInfo> items;

       public ListItemAdapter(Context context, int resource,
                                   List<UserInfo.PrizeInfo> items) {
           super(context, resource, items);

           this.resource = resource;
           this.mInflater = LayoutInflater.from(context);
           this.items = items;
       }

       @Override
       public UserInfo.PrizeInfo getItem(int position) {
           return items.get(position);
       }

       @Override
       public int getCount() {
           return items.size();
       }

       /**
        * Creates a row and its PrizeItemView only when no recycled view is passed in; otherwise it
        * takes the holder from the tag. The colour is set on every call because a recycled row may
        * have the other parity: odd positions get ItemColor and even ones get ItemColor2.
        */
       @Override
       public View getView(int position, View convertView, ViewGroup parent) {


           PrizeItemView prizeItemView = null;
           if (convertView == null) {
               convertView = mInflater.inflate(resource, null);

               prizeItemView = new PrizeItemView(
                       getContext(),
                       (ImageView) convertView.findViewById(R.id.imageView),
                       (TextView) convertView.findViewById(R.id.textView1) ,
                       (TextView) convertView.findViewById(R.id.textView2),
                       (TextView) convertView.findViewById(R.id.textView3),
                       (TextView) convertView.findViewById(R.id.textView4),
                       (Button) convertView.findViewById(R.id.btnExchange)
               );

               convertView.setTag(prizeItemView);
           } else {
               prizeItemView = ((PrizeItemView) convertView.getTag());
           }

           if ((position & 0x01) == 1)
               convertView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.ItemColor));
           else
               convertView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.ItemColor2));

           prizeItemView.SetItemView( getContext() ,items.get(position));

           return convertView;
       }

       @Override
       public long getItemId(int position) {
           return position;
       }


       /**
        * Holds one row's views and four label strings. The labels are read from resources once per
        * holder rather than on every bind.
        */
       public class PrizeItemView {

           public ImageView imagePrize;
           public TextView text1;
           public TextView text2;
           public TextView text3;
           public TextView text4;
           public Button btnExchange;

           private String timeToWin;
           private String prizeDay;
           private String strExchange;
           private String strExchanged;

           public PrizeItemView( Context context, ImageView imagePrize,TextView text1,TextView text2,TextView text3,TextView text4,Button btnExchange) {

               timeToWin = context.getString(R.string.timeToWin);
               prizeDay = context.getString(R.string.prize_day);
               strExchange = context.getString(R.string.exchange);
               strExchanged = context.getString(R.string.exchanged);


               this.btnExchange = btnExchange;

               this.imagePrize = imagePrize;
               this.text1 = text1;
               this.text2 = text2;
               this.text3 = text3;
               this.text4 = text4;

               this.btnExchange = btnExchange;
           }

           /**
            * Glide shows btn_prize until the image from httpImage loads into imagePrize. A new
            * load on a recycled row replaces any earlier request on the same ImageView.
            */
           public void SetItemView(Context context ,final UserInfo.PrizeInfo prizeInfo) {

               Glide.with(context)
                       .load(prizeInfo.httpImage) // 圖片網址
                       .placeholder(R.drawable.btn_prize) // Placeholder 點位圖
                       .into(imagePrize);

                text1.setText( prizeInfo.PrizeName);
                // The label and value are joined with " : ", giving the timeToWin label, then " :
                // ", then the prize's timeToWin.
                text2.setText( timeToWin+" :"+" "+ prizeInfo.timeToWin);
                text3.setText( prizeDay +" : ");
                // Dashes in PrizeDay become slashes, so "x-y-z" shows as "x/y/z". PrizeDay must
                // not be null.
                text4.setText( prizeInfo.PrizeDay.replace("-", "/"));

                // A Mode of "Y" shows strExchanged and disables the button, and any other Mode
                // enables it with strExchange. Mode must not be null, since equals is called on
                // it.
                if (prizeInfo.Mode.equals("Y")) {
                    btnExchange.setText(strExchanged);
                    btnExchange.setEnabled(false);
                }
                else {
                    btnExchange.setText(strExchange);
                    btnExchange.setEnabled(true);
                }

                // A new listener is set on every bind. This way a recycled button always acts on
                // the prizeInfo of its current row, captured as final.
                btnExchange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTaskUpdateProgress.mShow) return;
                        // Progress is shown before the activity starts, so further taps are
                        // dropped until onResume closes it. The chosen prize is handed over
                        // through gUseInfo rather than the Intent.
                        mTaskUpdateProgress.show();
                        MainActivity.gUseInfo.selectedExchangePrize = prizeInfo;
                        Intent intent = new Intent(RecordsPrizeActivity.this, PrizeExchangeActivity.class);
                        startActivity(intent);

                    }
                });
            }


       }


   }
}
