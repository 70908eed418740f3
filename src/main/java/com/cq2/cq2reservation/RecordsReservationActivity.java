/*
 * Shows the reservations in MainActivity.gUseInfo.reservationList, each with a status button and a
 * cancel button, along with the remaining reservation count. A status-button tap opens
 * CheckoutActivity for that item. A cancel tap sends QueryCheckoutFinish and keeps the row's two
 * buttons in mbtnTemp1 and mbtnTemp2. HttpJson answers through QueryOK or QueryFail, which post
 * their work to mHandler: command 10 runs runnableQueryCheckoutFinish on the kept buttons, and
 * command 12 updates the remaining text. gUseInfo.selectedCheckout carries the tapped item both to
 * CheckoutActivity and to the cancel result.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Lists reservations. As IHttpCallback it receives account info (command 12) and cancel results
 * (command 10).
 */
public class RecordsReservationActivity extends AppCompatActivity implements IHttpCallback
{
    asyncTaskUpdateProgress mTaskUpdateProgress;

    public ListView m_ListView;
    private RecordsReservationAdapter myAdapterl ;
    public TextView m_TextRemain;
    private Handler mHandler;

    /**
     * Carries the failure text from QueryFail to the runnable it posts.
     */
    private String mhttpMsg;
    /**
     * Row taps are registered but have no effect, because the handler body is empty.
     */
    public AdapterView.OnItemClickListener listItemOnClick =new AdapterView.OnItemClickListener()
    {
        public void onItemClick( AdapterView<?> parent,View view, int position,long id)
        {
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
        setContentView(R.layout.activity_reservation_records);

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

        // This Handler is created on the UI thread during onCreate. Runnables posted from QueryOK
        // and QueryFail therefore run there and can update views.
        mHandler = new Handler();
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this,MainActivity.WAIT_PRG_TIME);


        m_TextRemain = (TextView)findViewById(R.id.textRemainReserve);

        m_ListView = (ListView)findViewById(R.id.ListviewTime);

        // The adapter keeps the shared reservationList object. Status changes made on its items
        // appear after notifyDataSetChanged.
        myAdapterl = new RecordsReservationAdapter(this, R.layout.item_record_button2, MainActivity.gUseInfo.reservationList);
        m_ListView.setAdapter(myAdapterl);
        m_ListView.setOnItemClickListener(listItemOnClick);

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Account info is requested on every resume. Its result arrives in QueryOK with command 12
        // and updates the remaining-reservation text.
        new HttpJson(this).QureyAccountInfo(this,MainActivity.gUseInfo.accountInfo.phone);

        // Closes the progress that a status-button tap showed before opening CheckoutActivity, now
        // that this screen is in front again.
        mTaskUpdateProgress.close();


        myAdapterl.notifyDataSetChanged();
    }

    /**
     * These hold the buttons of the row whose cancel button was tapped last. They are set just
     * before the request is sent, so runnableQueryCheckoutFinish can update that row without
     * searching the list.
     */
    public  Button mbtnTemp1;
    public  Button mbtnTemp2;
    /**
     * Runs through mHandler after a command 10 result. It reads gUseInfo.lastReservation, and
     * status must be a valid index into ORDER_STATUS.
     */
    final Runnable runnableQueryCheckoutFinish = new Runnable() {
        public void run() {
            mTaskUpdateProgress.close();

            String str;
            UserInfo.ReservationInfo reserveInfo = MainActivity.gUseInfo.lastReservation;
            // Copies the returned status onto selectedCheckout, which the cancel tap set to that
            // row's item, so later redraws of the row show the new status too.
            MainActivity.gUseInfo.selectedCheckout.status = reserveInfo.status;
            // The dialog text starts with two blank lines, then gives the reservation ID, store
            // name, designer name and time, one per line.
            str = String.format(
                    "\n\n預約單號:%s\n" +
                            "店名稱:%s\n" +
                            "設計師名稱:%s\n" +
                            "日期:%s",
                    reserveInfo.reservationID,reserveInfo.stroeName,reserveInfo.designerName, reserveInfo.Time);

            mbtnTemp1.setText(UserInfo.ORDER_STATUS[reserveInfo.status]);
            // Only status_UserCancel4 appends the success line, disables the status button and
            // hides the cancel button. Any other status appends the failure line and leaves both
            // buttons as they were, apart from the status text set above.
            if (reserveInfo.status == UserInfo.status_UserCancel4) {
                str = str + "\n狀態：取消完成";
                mbtnTemp1.setEnabled(false);
                mbtnTemp2.setVisibility(View.INVISIBLE);
            } else {
                str = str + "\n狀態：失敗" ;
            }

            // The dialog's click listener is empty, so dismissing the dialog triggers nothing
            // more.
            ShowMessageBox mDialogProductBox = new ShowMessageBox(RecordsReservationActivity.this);
            mDialogProductBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                 @Override
                 public void onMsgBoxClick() {
                 }
             }
            );
            mDialogProductBox.onShow(str);
        }
    };
    @Override
    public void QueryOK(int command,String message)
    {

        // 10: 取消預約結果, 12: 帳戶資訊
        if (command == HttpJson.cmdQueryCheckoutFinish10)
        {
            mHandler.post(runnableQueryCheckoutFinish);
        }
        if (command == HttpJson.cmdQureyAccountInfo12)
        {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The text is the now_remain_reserve_value label, then ":", then
                    // accountInfo.persion.remainReserve.
                    String str =RecordsReservationActivity.this.getString(R.string.now_remain_reserve_value) + ":";
                    m_TextRemain.setText(str + MainActivity.gUseInfo.accountInfo.persion.remainReserve);
                }
            });

        }
    }

    @Override
    public void QueryFail(String msg)
    {
        // Stored in a field so the anonymous runnable can read it later. A second failure before
        // that runnable runs would replace the text.
        mhttpMsg = msg;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String str;
                // Runs for a failure from any request sent here, including the account query from
                // onResume. It closes the progress and shows the reason in a dialog.
                mTaskUpdateProgress.close();

                str = String.format(
                        "\n\n資訊載入失敗 ！\n\n失敗原因:\n   %s",mhttpMsg
                        );


                ShowMessageBox mDialogProductBox = new ShowMessageBox(RecordsReservationActivity.this);
                mDialogProductBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                    @Override
                    public void onMsgBoxClick() {
                        // do nothing
                    }
                });
                mDialogProductBox.onShow(str);

            }
        });
    }

    /**
     * Serves rows from the list passed to its constructor. getItem and getCount read that stored
     * list directly.
     */
    public class RecordsReservationAdapter extends ArrayAdapter<UserInfo.ReservationCheckoutInfo>
    {
        private int resource;

        private LayoutInflater myInflater;

        private List<UserInfo.ReservationCheckoutInfo> items;

        public RecordsReservationAdapter(Context context, int resource, List<UserInfo.ReservationCheckoutInfo> items) {
            super(context, resource, items);
            this.resource = resource;
            this.myInflater = LayoutInflater.from(context);
            this.items = items;

        }

        @Override
        public UserInfo.ReservationCheckoutInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * The holder is created once per inflated row and is then read back from the tag. The
         * background is set on every call because of recycling: odd positions get bk_rounde5 and
         * even ones get bk_rounde6.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            getItem(position);

            MyItem myItem = null;
            if (convertView == null) {
                convertView = myInflater.inflate(resource, null);

                myItem = new MyItem(
                        (TextView) convertView.findViewById(R.id.textViewItem),
                        (Button) convertView.findViewById(R.id.button2),
                        (Button) convertView.findViewById(R.id.button3));
                convertView.setTag(myItem);
            } else {
                myItem = (MyItem) convertView.getTag();
            }

            if ((position & 0x01) == 1)
                convertView.setBackgroundResource(R.drawable.bk_rounde5);
            else
                convertView.setBackgroundResource(R.drawable.bk_rounde6);

            myItem.SetTimeItem(items.get(position));

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        class MyItem {


            TextView mtxtl;

            Button mbtn;
            Button mbtn2;
            public MyItem(TextView txtl, Button btn, Button btn2) {
                this.mtxtl = txtl;
                this.mbtn = btn;
                this.mbtn2 = btn2;

            }

            /**
             * Shows the store name, designer, service code and time on four lines.
             */
            public void SetTimeItem(final UserInfo.ReservationCheckoutInfo item) {

                mtxtl.setText(String.format("店名:%s\n" +
                                "設計師:%s\n" +
                                "服務:%s\n" +
                                "日期:%s",
                        item.stroeName, item.designerName,
                        item.serviceCode, item.Time));

                // Only status_CheckoutToGo2 enables the status button and shows the cancel button.
                // INVISIBLE still keeps the button's space, so the row layout does not shift.
                // item.status must be a valid index into ORDER_STATUS.
                if (item.status == UserInfo.status_CheckoutToGo2) {
                    mbtn.setEnabled(true);
                    mbtn2.setVisibility(View.VISIBLE);
                } else {
                    mbtn.setEnabled(false);
                    mbtn2.setVisibility(View.INVISIBLE);
                }

                mbtn.setText(UserInfo.ORDER_STATUS[item.status]);
                mbtn2.setText("取消預約");


                // New listeners are set on every bind, so a recycled row's buttons act on the item
                // captured for its current position.
                mbtn.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v) 
                    {
                        if (mTaskUpdateProgress.mShow) return;
                        // Progress is shown before CheckoutActivity starts and is closed in
                        // onResume, so repeat taps are dropped in between. The item is passed
                        // through gUseInfo.selectedCheckout rather than the Intent.
                        mTaskUpdateProgress.show();

                        MainActivity.gUseInfo.selectedCheckout = item;
                        Intent intent = new Intent(RecordsReservationActivity.this,CheckoutActivity.class);
                        startActivity(intent);

                    }
                });
                mbtn2.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (mTaskUpdateProgress.mShow) return;

                        mbtnTemp1 = mbtn;
                        mbtnTemp2 = mbtn2;
                        MainActivity.gUseInfo.selectedCheckout = item;

                        // Progress uses HttpJson.waitTimeout, and further cancel or status taps
                        // are dropped while it shows. It is closed by runnableQueryCheckoutFinish
                        // or QueryFail.
                        mTaskUpdateProgress.show(HttpJson.waitTimeout);
                        // The result comes back through QueryOK with command 10, or through
                        // QueryFail.
                        new HttpJson(RecordsReservationActivity.this).QueryCheckoutFinish(RecordsReservationActivity.this,MainActivity.gUseInfo.selectedCheckout.reservationID,"B","5");
                    }
                });



            }


        }
    }
}
