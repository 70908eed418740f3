/*
 * Shows one designer's monthly availability and lets the user pick a store and a day to book. On
 * resume it asks HttpJson for the designer's schedule days in the month held by gselectedDay.
 * QueryOK hands the results back through mHandler, which fills the store spinner and marks the
 * bookable days on the calendar. Tapping a marked day queries that day's times and, on success,
 * opens ReservationDesignerTimeActivity. The progress dialog's mShow flag acts as a busy guard:
 * month buttons and date taps are ignored while it is open. The widgets are re-enabled only by the
 * posted result or failure handlers.
 */
package com.cq2.cq2reservation;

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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.haibin.calendarview.OnDateChangeListener;
import com.haibin.calendarview.OnDateSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class ReservationDesignerSelectedActivity extends AppCompatActivity implements IHttpCallback, OnDateChangeListener, OnDateSelectedListener {

    TextView mTextDesignerName;
    TextView mTextStoreArea;
    public ImageView[] imageStars;
    CalendarView mCalendarView;
    Spinner mSpinner;
    ArrayAdapter<String> mAdapter;
    Button mButtonNext;
    Button mButtonPrev;
    Button mButtonMyLove;
    TextView mTextYearMonth;
    /**
     * Static, so the chosen year, month and day can be read outside this instance. onCreate points
     * it at the designer's own mDay object, so every write made here also changes
     * MainActivity.gSelectedDesigner.mDay.
     */
    public static Designer.day gselectedDay;
    /**
     * Schedule entry for the chosen store, set just before the time query is sent.
     */
    public static Designer.ReservationScheduleDays gselectedSchdays;
    Handler mHandler;
    /**
     * Store currently shown. It is static and seeded from MainActivity.gSelectedStroe in onCreate,
     * and it must be non-null before UpdateText runs.
     */
    static StoreInfo mCurrectStorInfo;
    asyncTaskUpdateProgress mTaskUpdateProgress;
    /**
     * Holds the failure text until the runnable posted by QueryFail reads it.
     */
    String mhttpMsg;

    /**
     * Position in both the spinner and MainActivity.gSelectedDesigner.DayList. The two line up
     * once runnableQueryDesignerScheduleDays has built the spinner entries from DayList in order.
     */
    int SelectedStoreIndex = 0;
    private AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // 取得被選擇的選項,若與目前店點不同則切換店點
            int selectedIndex = mSpinner.getSelectedItemPosition();
            // Reselecting the current store, or the callback that follows setSelection after a
            // rebuild, falls to the else branch and changes nothing.
            if(SelectedStoreIndex != selectedIndex){
                // A position past the end of DayList is ignored, so the lookup below cannot go out
                // of range.
                if(selectedIndex < MainActivity.gSelectedDesigner.DayList.size()) {
                    StoreInfo selectStroeInfo = MainActivity.FindStoreInfo(MainActivity.gSelectedDesigner.DayList.get(selectedIndex).StoreId);
                    if (selectStroeInfo != null) {
                        SelectedStoreIndex = selectedIndex;
                        // The switch reuses the DayList already loaded, so no new query is sent.
                        // The calendar marks are redrawn half a second later, and the dialog is
                        // closed at that point.
                        mTaskUpdateProgress.show(100);
                        mCurrectStorInfo = selectStroeInfo;
                        // Records the new store on the shared designer object as well.
                        MainActivity.gSelectedDesigner.StoreID = mCurrectStorInfo.ID;
                        UpdateText();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                UpdateCalendarSchedule();
                                mTaskUpdateProgress.close();
                            }
                        }, 500);
                    } else {
                        ShowMessageBox msgbox = new ShowMessageBox(ReservationDesignerSelectedActivity.this);
                        String msg = "\n\n無店點資訊!";
                        msgbox.onShow(msg);
                        // With no store info for the pick, the spinner goes back to the previous
                        // store, whose index is kept for the next comparison.
                        mSpinner.setSelection(SelectedStoreIndex);
                    }
                }

            }else{
                mSpinner.setSelection(SelectedStoreIndex);
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // With nothing selected, the index falls back to the first store.
            SelectedStoreIndex = 0;
        }
    };


    /**
     * Runs on the UI thread after the schedule-days result arrives. It rebuilds the spinner from
     * DayList and keeps the current store selected by matching store IDs; if the current store is
     * the third entry, SelectedStoreIndex becomes 2. With no match the previous index is kept, and
     * it is reset to 0 if it no longer fits the new list.
     */
    final Runnable runnableQueryDesignerScheduleDays = new Runnable() {
        public void run() {
            int StoreCnt=MainActivity.gSelectedDesigner.DayList.size();
            // An empty list returns before the spinner, calendar, buttons or dialog are touched.
            if(StoreCnt==0)
                return;
            String[] strStores = new String[StoreCnt];
            for(int x=0;x<StoreCnt;x++)
            {
                if(mCurrectStorInfo.ID.equals(MainActivity.gSelectedDesigner.DayList.get(x).StoreId))
                    SelectedStoreIndex = x;
                strStores[x] = MainActivity.gSelectedDesigner.DayList.get(x).StroeName;

            }
            if(SelectedStoreIndex>=StoreCnt)
                SelectedStoreIndex=0;

            // Calendar marks are drawn with the index found above, before the spinner adapter is
            // replaced.
            UpdateCalendarSchedule();
            UpdateText();
            mAdapter = new ArrayAdapter<String>(
                    ReservationDesignerSelectedActivity.this, R.layout.myspinner, strStores);
            mSpinner.setAdapter(mAdapter);
            // Selecting the same index as SelectedStoreIndex lands in the listener's else branch,
            // so no store switch runs.
            mSpinner.setSelection(SelectedStoreIndex);
            mCalendarView.setEnabled(true);
            mButtonNext.setEnabled(true);
            mButtonPrev.setEnabled(true);
            mTaskUpdateProgress.close();

        }
    };


    /**
     * Runs after the schedule-time result. The progress dialog stays open while
     * ReservationDesignerTimeActivity starts, and onResume closes it when the user comes back.
     */
    final Runnable runnableQueryDesignerScheduleTime = new Runnable() {
        public void run() {

            if(mTaskUpdateProgress.mShow)
            {
                // An open dialog has its progress reset to 0 rather than being shown a second
                // time.
                mTaskUpdateProgress.progress=0;
            }else{
                mTaskUpdateProgress.show();
            }
            mCalendarView.setEnabled(true);
            mButtonNext.setEnabled(true);
            mButtonPrev.setEnabled(true);
            Intent it = new Intent();
            it.setClass(ReservationDesignerSelectedActivity.this, ReservationDesignerTimeActivity.class);
            startActivity(it);

        }
    };
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar Up arrow closes any open progress dialog before finishing.
        if (id == android.R.id.home) {
            mTaskUpdateProgress.close();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_designer_selected);

        LayoutInflater mInflater = getLayoutInflater();
        // A custom action-bar view shows the activity title centred, in place of the default
        // title.
        View mView = mInflater.inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView textView = (TextView) mView.findViewById(R.id.actionbar_title);
        textView.setText(getTitle());

        getSupportActionBar().setCustomView(mView, mParams);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Must be set before onResume, whose UpdateDate reads its year and month.
        gselectedDay = MainActivity.gSelectedDesigner.mDay;
        mButtonNext = (Button)findViewById(R.id.btnNext);
        mButtonPrev =(Button)findViewById(R.id.btnPrev);
        mButtonMyLove =(Button)findViewById(R.id.ButtonMyLove);
        mButtonMyLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.gUseInfo.AddDesigner(MainActivity.gSelectedDesigner);

                ShowMessageBox msgbox = new ShowMessageBox(ReservationDesignerSelectedActivity.this);
                String msg = String.format("\n\n加入專屬設計師 \n設計師:%s \n店點:%s\n狀態:加入成功",
                        MainActivity.gSelectedDesigner.Name,mCurrectStorInfo.Name
                );
                msgbox.onShow(msg);
            }
        });
        imageStars = new ImageView[5];
        imageStars[0] = (ImageView) findViewById(R.id.imageStar1);
        imageStars[1] = (ImageView) findViewById(R.id.imageStar2);
        imageStars[2] = (ImageView) findViewById(R.id.imageStar3);
        imageStars[3] = (ImageView) findViewById(R.id.imageStar4);
        imageStars[4] = (ImageView) findViewById(R.id.imageStar5);


        mTextDesignerName = (TextView)findViewById(R.id.textView1);
        mTextStoreArea = (TextView)findViewById(R.id.textView2);
        mCalendarView = (CalendarView)findViewById(R.id.calendarView);
        mCalendarView.setOnDateSelectedListener(this);
        mCalendarView.setOnDateChangeListener(this);
        mTextYearMonth = (TextView)findViewById(R.id.textViewCalendar);
        mTextYearMonth.setText(mCalendarView.getCurYear() + "年" + mCalendarView.getCurMonth() +"月");

        // Until the first schedule-days result arrives, the spinner holds just this store at
        // position 0, which matches the initial SelectedStoreIndex.
        mCurrectStorInfo = MainActivity.gSelectedStroe;
        String[] strStores = new String[]{
                mCurrectStorInfo.Name
        };
        mAdapter = new ArrayAdapter<String>(
                this, R.layout.myspinner, strStores);
        mSpinner = (Spinner) findViewById(R.id.myspinner);
        mSpinner.setAdapter(mAdapter);
        mSpinner.setOnItemSelectedListener(selectListener);
        mSpinner.setSelection(0);
        mHandler = new Handler();
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this,MainActivity.WAIT_PRG_TIME);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Loads the designer photo cropped to a circle, with a placeholder shown while it loads.
        Glide.with(this).load(MainActivity.gSelectedDesigner.ImageUrl).transform(new GlideCircleTransform(this)).placeholder(R.drawable.persion).into((ImageView) findViewById(R.id.imageView));
        // Closes a dialog left open when the time screen was launched. The UpdateDate call below
        // then reopens it for the new query.
        mTaskUpdateProgress.close();
        mCalendarView.setEnabled(false);
        UpdateDate();
        UpdateText();
        UpdateGrade();
    }
    void UpdateGrade(){
        for(int i=0 ; i < imageStars.length ; i ++){
            // A star is lit when its index is below grade - 0.5. For grade 3.5 the limit is 3.0,
            // so three stars are lit. For 3.6 the limit is 3.1, so four are lit.
            if(i <(MainActivity.gSelectedDesigner.grade - 0.5)){
                imageStars[i].setImageResource(R.drawable.star);
            }else{
                imageStars[i].setImageResource(R.drawable.star_disable);
            }
        }
    }
    void UpdateDate(){
        // Month is zero-padded after a four-digit year, so month 3 is sent as "03".
        mTaskUpdateProgress.show(HttpJson.waitTimeout);
        mCalendarView.setEnabled(false);
        new HttpJson(this).QueryDesignerScheduleDays(this,
                String.format("%04d/%02d",
                        gselectedDay.year,
                        gselectedDay.month
                ),MainActivity.gSelectedDesigner.PersonID);
    }
    /**
     * Year changes need nothing here, because onDateChange compares the year as well.
     */
    @Override
    public void onYearChange(int year){
    }
    @Override
    public void onDateChange(int year, int month, int day,String start ,String end) {
        boolean bChangeDate = false;
        // The schedule is reloaded when the month or the year changes.
        if(gselectedDay.month != month || gselectedDay.year != year)
            bChangeDate = true;
        // Written before UpdateDate, which reads the new year and month.
        gselectedDay.year = year;
        gselectedDay.month = month;
        gselectedDay.day = day;
        if(bChangeDate){
            UpdateDate();
        }
        mTextYearMonth.setText(year + "年" + month +"月");
    }
    public void onPrevMonth(View view) {
        // Ignored while a query is still running.
        if(mTaskUpdateProgress.mShow)
            return;
        mTaskUpdateProgress.show(HttpJson.waitTimeout);
        mButtonNext.setEnabled(false);
        mButtonPrev.setEnabled(false);
        // The step runs after 100 ms. Both month buttons stay disabled until a posted result or
        // failure handler re-enables them.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                int month = gselectedDay.month;
                int year = gselectedDay.year;
                month--;
                // Stepping back from January gives December of the year before.
                if(month == 0) {
                    year--;
                    month=12;
                }
                mCalendarView.scrollToYearMonth(year,month);
            }
        }, 100);
    }
    public void onNextMonth(View view) {
        if(mTaskUpdateProgress.mShow)
            return;
        mTaskUpdateProgress.show(HttpJson.waitTimeout);
        mButtonNext.setEnabled(false);
        mButtonPrev.setEnabled(false);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                int month = gselectedDay.month;
                int year = gselectedDay.year;
                month++;
                // Stepping on from December gives January of the next year.
                if(month > 12) {
                    year++;
                    month=1;
                }
                mCalendarView.scrollToYearMonth(year,month);
            }
        }, 100);
    }

    @Override
    public void onDateSelected(int year, int month, int day, String start ,String end) {
        // Taps are ignored while a query is running.
        if(mTaskUpdateProgress.mShow)
            return;
        gselectedDay.year = year;
        gselectedDay.month = month;
        gselectedDay.day = day;
        // Only a tap that delivers a non-empty end value queries times; any other tap just records
        // the date.
        if(end!=null && !end.isEmpty()) {
            if (SelectedStoreIndex < MainActivity.gSelectedDesigner.DayList.size()) {
                // Same reuse of an open progress dialog as in runnableQueryDesignerScheduleTime.
                if(mTaskUpdateProgress.mShow)
                {
                    mTaskUpdateProgress.progress=0;
                }else{
                    mTaskUpdateProgress.show();
                }
                mCalendarView.setEnabled(false);
                gselectedSchdays =MainActivity.gSelectedDesigner.DayList.get(SelectedStoreIndex);
                // Month and day are padded to two digits, so day 5 of month 3 ends in "/03/05".
                new HttpJson(this).QueryDesignerScheduleTime(this,
                        gselectedSchdays.StoreId,
                        gselectedSchdays.EmployeeID,
                        String.format("%04d/%02d/%02d",
                                year,
                                month,
                                day
                        ));
            }
        }
    }
    void UpdateText() {
        mTextDesignerName.setText(MainActivity.gSelectedDesigner.Name);
        mTextStoreArea.setText(mCurrectStorInfo.City + " " + mCurrectStorInfo.Area);
    }
    void UpdateCalendarSchedule() {
        // Without a DayList entry for the current index, the calendar marks are left as they are.
        if(SelectedStoreIndex < MainActivity.gSelectedDesigner.DayList.size()) {
            List<Calendar> schemes = new ArrayList<Calendar>();
            Designer.ReservationScheduleDays days = MainActivity.gSelectedDesigner.DayList.get(SelectedStoreIndex);
            if (days != null) {
                // Entry i of days.day stands for day i + 1 of the month in gselectedDay, so true
                // at index 0 marks the 1st.
                for (int i = 0; i < 31; i++) {
                    if (days.day[i]) {
                        Calendar calendar = new Calendar();
                        calendar.setYear(gselectedDay.year);
                        calendar.setMonth(gselectedDay.month);
                        calendar.setDay(i + 1);
                        schemes.add(calendar);
                    }
                }
            }
            // A null entry yields an empty list, which clears all marks.
            mCalendarView.setSchemeDate(schemes);
            mCalendarView.update();
        }
    }

    @Override
    public void QueryOK(int command, String message)
    {
        // Command 5 is the schedule-days result and command 6 the schedule-time result. Posting
        // runs the UI work on the thread that created mHandler in onCreate.
        if(command == HttpJson.cmdQueryDesignerScheduleDays5)
        {
            mHandler.post(runnableQueryDesignerScheduleDays);

        }
        if(command == HttpJson.cmdQueryDesignerScheduleTime6)
        {
            mHandler.post(runnableQueryDesignerScheduleTime);

        }
    }

    @Override
    public void QueryFail(String msg)
    {
        // Kept in a field because the posted runnable reads it later on the UI thread.
        mhttpMsg = msg;
        mHandler.post(new Runnable()
        {
            public void run()
            {
                // Closes the dialog and re-enables the calendar and month buttons, so the user can
                // retry after a failed query.
                String msgDlg = String.format("\n\n排班表取得失敗 ！\n\n失敗原因:\n" + "   %s" , mhttpMsg);
                mTaskUpdateProgress.close();
                mCalendarView.setEnabled(true);
                mButtonNext.setEnabled(true);
                mButtonPrev.setEnabled(true);
                ShowMessageBox msgbox = new ShowMessageBox(ReservationDesignerSelectedActivity.this);
                // The click handler is empty; the box only reports the failure.
                msgbox.setOnClickListener(new ShowMessageBox.OnClickListener() {

                    @Override
                    public void onMsgBoxClick() {
                    }
                });
                msgbox.onShow(msgDlg);
            }
        });
    }
}
