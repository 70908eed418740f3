/*
 * Shows the time slots of the already chosen designer and day as a list and books the one the user
 * picks. Each row has a time label and a button, and tapping an open slot's button stores it in
 * mSelitem, redraws the list and enables Apply. Apply settles on a service from the current
 * store's ServiceList, asking through a picker when there are several, then sends the booking
 * through HttpJson with this activity as the callback. Command 7 shows a summary whose dismissal
 * requests the reservation list, and command 8 opens the records screen and finishes.
 * mTaskUpdateProgress.mShow acts as the busy flag that Apply and the send step both check.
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
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public  class ReservationDesignerTimeActivity extends AppCompatActivity implements IHttpCallback  {
    /**
     * Shown while a request is in flight and closed on the list answer, on failure or on the home
     * button; its mShow flag is what blocks repeated Apply taps.
     */
    asyncTaskUpdateProgress mTaskUpdateProgress;
    public Button mButtonApply;
    public ListView m_ListView ;
    private ReservationDesignerTimeAdapter myAdapterl;
    /**
     * Set only by a slot button whose numbers is not 0. mButtonApply stays disabled until then, so
     * QueryReservationDesigner, reached through Apply, finds it non-null.
     */
    Designer.ReservationTime    mSelitem;
    /**
     * Kept in a field because the Runnable that QueryFail posts reads it later on the main thread.
     */
    String mhttpMsg ;
    String serviceCode ;
    /**
     * Read again by runnableQueryReservationDesigner for the summary, so it must be set before
     * QueryReservationDesigner is called, as both Apply branches do.
     */
    String  serviceName;
    /**
     * Created in onCreate on the main thread, so every post runs its Runnable there and the
     * callbacks can touch views.
     */
    private Handler mHandler;

    private View.OnClickListener onApplyClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // A request is already running, so the tap is dropped.
            if (mTaskUpdateProgress.mShow)  return ;
            int sz = ReservationDesignerSelectedActivity.mCurrectStorInfo.ServiceList.size();
            // Three cases: more than one service opens the picker, exactly one is used directly,
            // and none keeps the fixed fallback name with an empty code. For example, with sz = 3
            // the picker lists 3 names and the send waits for the confirm button.
            if( sz > 1 ){
                // let the user pick one of the store's services first
                final ShowMessageBox msgBox = new ShowMessageBox(ReservationDesignerTimeActivity.this);
                msgBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                    @Override
                    public void onMsgBoxClick() {
                        // Runs only when the picker's confirm button is pressed; cancel leaves no
                        // service chosen and sends nothing.
                        mTaskUpdateProgress.close();
                        // selectedIndex is zero-based and serviceNames was filled in ServiceList
                        // order, so it indexes ServiceList directly.
                        serviceCode   =  ReservationDesignerSelectedActivity.mCurrectStorInfo.ServiceList.get(msgBox.selectedIndex).code;
                        serviceName   =  ReservationDesignerSelectedActivity.mCurrectStorInfo.ServiceList.get(msgBox.selectedIndex).name;
                        QueryReservationDesigner(serviceCode);
                    }
                    });
                String[] serviceNames = new String[sz];
                for(int i=0 ; i< sz ; i++)
                    serviceNames[i] = ReservationDesignerSelectedActivity.mCurrectStorInfo.ServiceList.get(i).name ;
                msgBox.onShowSelectPicker(getString(R.string.select_server_title),getString(R.string.select_server_msg) , serviceNames);

            }else {
                // Fallback values, kept only when ServiceList is empty; an empty code is then sent
                // as the service.
                serviceName   =  "剪髮-1點";
                serviceCode = "";
                if( sz > 0 ){
                    serviceCode = ReservationDesignerSelectedActivity.mCurrectStorInfo.ServiceList.get(0).code;
                    serviceName = ReservationDesignerSelectedActivity.mCurrectStorInfo.ServiceList.get(0).name;
                }
                QueryReservationDesigner(serviceCode);
            }
        }
    };

    @Override
    public  boolean     onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case  android.R.id.home:
                mTaskUpdateProgress.close();
                this.finish();
                // Sets the static mExit flag on the progress class after this screen has started
                // finishing.
                asyncTaskUpdateProgress.mExit = true;
                return  true ;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_designer_time);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.action_bar, null);
        // The custom view is centred and shows the activity title, and the default title is hidden
        // so it does not appear twice.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,  Gravity.CENTER);
        TextView title = (TextView) v.findViewById(R.id.actionbar_title);
        title.setText(getTitle());

        getSupportActionBar().setCustomView(v, params);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mHandler = new Handler();

        // Must exist before Apply can be tapped, because onApplyClick reads its mShow flag first.
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this , MainActivity.WAIT_PRG_TIME) ;
        m_ListView = (ListView) findViewById(R.id.ListviewTime);
        // The adapter keeps the same TimeList reference it is given, so it reads the designer's
        // slots directly.
        myAdapterl = new ReservationDesignerTimeAdapter(this, R.layout.item_button,   MainActivity.gSelectedDesigner.TimeList  );
        m_ListView.setAdapter(myAdapterl);
        m_ListView.setOnItemClickListener(listItemOnClick);
        mButtonApply = (Button) findViewById(R.id.buttonApply);
        // Apply starts disabled, and only a slot button with free places enables it.
        mButtonApply.setEnabled(false);
        mButtonApply.setOnClickListener(onApplyClick);
    }


    public    AdapterView.OnItemClickListener    listItemOnClick =  new      AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        }
    };

    /**
     * Sends the booking request for the chosen store, employee, phone, day, slot and service. The
     * answer arrives as QueryOK with command 7 or as QueryFail. Apply is disabled and the progress
     * shown before sending, so it cannot be submitted twice.
     */
    private void        QueryReservationDesigner( String service  ){
        if (mTaskUpdateProgress.mShow)  return ;

        // Disabled again before sending, and it is not re-enabled here: success finishes the
        // screen and failure shows a box that finishes it.
        mButtonApply.setEnabled(false);
        mTaskUpdateProgress.show();
        new HttpJson(ReservationDesignerTimeActivity.this).QueryReservationDesigner(ReservationDesignerTimeActivity.this ,
                                                  ReservationDesignerSelectedActivity.gselectedSchdays.StoreId,
                                                  ReservationDesignerSelectedActivity.gselectedSchdays.EmployeeID,
                                                  MainActivity.gUseInfo.accountInfo.phone,
                                                  ReservationDesignerSelectedActivity.gselectedDay.getString(),
                                                  mSelitem.getString(),
                                                  service);
    };

    /**
     * Callbacks may arrive off the main thread, so the UI work is posted to mHandler. Command 7 is
     * the booking answer and command 8 the reservation list. Any other command is ignored and
     * leaves the progress open.
     */
    @Override
    public void QueryOK(int command , String message) {
        // Any other command posts nothing.
        if( command == HttpJson.cmdQueryReservationDesigner7 ){
            mHandler.post( runnableQueryReservationDesigner );
        }else if( command == HttpJson.cmdQueryReservationList8 ){
            mHandler.post( runnableQueryReservationList );
        }
    }

    /**
     * Summarises the booking from MainActivity.gUseInfo.lastReservation. Closing the box requests
     * the reservation list, whose answer comes back as command 8. The progress stays open until
     * then.
     */
    final  Runnable runnableQueryReservationDesigner = new Runnable() {
        @Override
        public void run() {
            // The booked store, designer and time come from the global lastReservation; the
            // service name is the one chosen on this screen.
            UserInfo.ReservationInfo RInfo = MainActivity.gUseInfo.lastReservation ;
            String strMsg = String.format("\n\n預約服務:%s\n店名稱:%s\n設計師名稱:%s\n日期:%s" ,  serviceName  , RInfo.stroeName , RInfo.designerName ,  RInfo.Time);
            final ShowMessageBox messageBox = new ShowMessageBox(ReservationDesignerTimeActivity.this);
            // The list request reuses this activity as the callback, so its answer arrives as
            // command 8 and runs runnableQueryReservationList.
            messageBox.setOnClickListener(new ShowMessageBox.OnClickListener() {  public void onMsgBoxClick() {  new HttpJson(ReservationDesignerTimeActivity.this).QueryReservationList(ReservationDesignerTimeActivity.this ,MainActivity.gUseInfo.accountInfo.phone  ) ; }  });
            messageBox.onShow(strMsg);
       }
    };

    final  Runnable runnableQueryReservationList = new Runnable() {
        @Override
        public void run() {
            // Opens the records screen, closes the progress that has stayed open since Apply, and
            // finishes so Back does not return to a slot list that has already been booked.
            Intent intent = new Intent(ReservationDesignerTimeActivity.this, RecordsReservationActivity.class);
            startActivity(intent);
            mTaskUpdateProgress.close();
            ReservationDesignerTimeActivity.this.finish();     }
    };

    @Override
    public void QueryFail(String strMsg) {
        // Stored before posting so the Runnable formats the message on the main thread.
        mhttpMsg = strMsg;
        mHandler.post(new Runnable() {
                        public void run() {
                            mTaskUpdateProgress.close();
                            String strMsg = String.format("\n\n排班表取得失敗 ！\n\n失敗原因:\n   %s" , mhttpMsg );
                            ShowMessageBox messageBox = new ShowMessageBox(ReservationDesignerTimeActivity.this);
                            // Confirming the failure box closes this screen; no retry is offered
                            // here.
                            messageBox.setOnClickListener(new ShowMessageBox.OnClickListener() {  public void onMsgBoxClick() {  ReservationDesignerTimeActivity.this.finish();   }  });
                            messageBox.onShow(strMsg);
                        }
                    });
    }

    /**
     * Binds each ReservationTime to a row with a time label and a button, keeping a TimeItem
     * holder in the row's tag so recycled rows skip the view lookups.
     */
    public class ReservationDesignerTimeAdapter extends ArrayAdapter<Designer.ReservationTime>{
        private LayoutInflater  myInflater;
        private int resource ;
        private List<Designer.ReservationTime>    items;

        public  ReservationDesignerTimeAdapter(Context context, int textViewResourceId, List<Designer.ReservationTime> objects){
            super( context , textViewResourceId , objects);
            resource = textViewResourceId;
            myInflater = LayoutInflater.from(context);
            items = objects;
        }

        /**
         * Reads the list the adapter was built with; position must be within 0 to getCount() - 1.
         */
        public Designer.ReservationTime getItem(int position){
            return  this.items.get(position);
        }

        @Override
        public  int     getCount(){
            return items.size();
        }

        /**
         * Row holder. mitem is replaced on every bind, so a recycled row's button acts on the slot
         * currently shown and not on the one it showed before.
         */
        class    TimeItem{
            Designer.ReservationTime mitem;
            TextView mtxtl;
            Button   mbtn;
            public    TimeItem(TextView txt , Button  btn)  {
                mtxtl = txt;
                mbtn = btn;
            }
            public  void SetTimeItem(Designer.ReservationTime item){
                mitem = item;
                // Two-digit hour and minute; hour 9 and minute 5 give "09 : 05".
                mtxtl.setText(String.format("%02d : %02d", item.hour , item.minute  ));
                // A slot with numbers == 0 is disabled with the full label. Any other slot is
                // marked selected only when it is the same object as mSelitem, since the
                // comparison is by reference.
                if( item.numbers == 0){
                    mbtn.setText("額滿");
                    mbtn.setEnabled(false);
                }else{
                    if( mSelitem == item ) {
                        mbtn.setText("已選取");
                        mbtn.setTextColor(ContextCompat.getColor(ReservationDesignerTimeActivity.this , R.color.green) );
                        mbtn.setBackgroundResource(R.drawable.button_rounde_red);
                    }else {
                        mbtn.setText("可預約");
                        mbtn.setTextColor(ContextCompat.getColor(ReservationDesignerTimeActivity.this , R.color.white));
                        mbtn.setBackgroundResource(R.drawable.button_rounde_red);
                    }
                    // Builds the slot's date from the selected day and this slot. If now is after
                    // it, the button is disabled and relabelled, which overrides the selected or
                    // available label set just above. A parse failure also leaves the button
                    // disabled.
                    try {
                            Date    now = new Date();
                            Date    sd = Designer.CovertDate(ReservationDesignerSelectedActivity.gselectedDay ,  item);
                            if(now.after(sd))   {
                                mbtn.setText("預約過時");
                                mbtn.setEnabled(false);
                            }else{
                                mbtn.setEnabled(true);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            mbtn.setEnabled(false);
                        }
                 }

                // A new listener is set on each bind and reads mitem at click time, so it always
                // acts on the current slot.
                mbtn.setOnClickListener(   new View.OnClickListener() {
                    public void onClick(View v) {
                        // Any slot that is not full becomes the selection, as its label shows.
                        // Redrawing the list resets the previously selected row's label.
                        if( mitem.numbers != 0) {
                            mSelitem = mitem;
                            myAdapterl.notifyDataSetChanged();
                            mButtonApply.setEnabled( true);
                        }
                    }
                });
            }
        }

        public long getItemId(int position){
            return  position;
        }

        /**
         * Reuses convertView when the ListView passes one in, and otherwise inflates the row and
         * attaches a new holder as its tag.
         */
        public View getView( int position ,  View convertView, ViewGroup parent  ){
            final  Designer.ReservationTime   item = getItem(position);
            TimeItem holder;
            if(convertView == null ){
                convertView = myInflater.inflate(resource , null);
                holder   = new TimeItem((TextView)convertView.findViewById(R.id.textViewItem) ,(Button)convertView.findViewById(R.id.button2));
                convertView.setTag(holder );
            }else{
                holder  =(TimeItem)convertView.getTag();
            }
            // alternate row colours
            if(( position&1 ) == 1) {
                convertView.setBackgroundColor(ContextCompat.getColor(ReservationDesignerTimeActivity.this , R.color.ItemColor));
            }else{
                convertView.setBackgroundColor(ContextCompat.getColor( ReservationDesignerTimeActivity.this , R.color.ItemColor2));
            }
            // Recycled rows are always rebound here, so labels, enabled state and colours are all
            // set fresh on each call.
            holder.SetTimeItem(items.get(position));
            return convertView;
        }
    }
}
