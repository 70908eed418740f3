/*
 * Collects a new account's name, phone, password (typed twice), birthday and city/area, checks
 * them in a fixed order and sends them with HttpJson.QueryLoginNew. The city and area spinners
 * write their choice straight into the shared MainActivity.gUseInfo.accountInfo.persion, and
 * choosing a city rebuilds the area spinner from CitiesInfo for that city. The birthday field
 * takes no typing; a date picker fills it as yyyy/MM/dd. Server replies come back through the
 * IHttpCallback methods, which post their work to a Handler made on the UI thread. Success saves
 * the account and opens MainActivity; failure shows the reason and re-enables the apply button.
 */
package com.cq2.cq2reservation;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AccountRegActivity extends AppCompatActivity implements IHttpCallback
{
    EditText mName;
    EditText mPhone;
    EditText mPw1;
    EditText mPw2;
    EditText mbrithday;
    Spinner mSpinnerCity;
    Spinner mSpinnerArea;
    Button mApply;
    Context context;

    /**
     * Holds the birthday last parsed or picked; the click listener seeds the picker from it and
     * onDateSet writes into it. It starts at the current date and time.
     */
    private Calendar m_Calendar = Calendar.getInstance();
    ArrayAdapter<String> mAdapterSexy;
    ArrayAdapter<String> mAdapterCity;
    ArrayAdapter<String> mAdapterArea;
    Handler mHandler;
    String mhttpMsg;
    public asyncTaskUpdateProgress mTaskUpdateProgress;
    CitiesInfo mCytiesInfo;

    private View.OnClickListener mbrithdayOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Removing the listener keeps a second tap from opening another picker while one is
            // showing. It is put back by the Cancel button, by onDateSet and when the picker is
            // cancelled with the back key or a tap outside it.
            mbrithday.setOnClickListener(null);

            // The field is empty until a date is picked, so the first parse throws ParseException,
            // the trace is printed and the calendar keeps its earlier value, which opens the
            // picker at today. A field of "1990/05/17" opens it at 17 May 1990.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
            try {
                Date dt = dateFormat.parse(mbrithday.getText().toString());
                m_Calendar.setTime(dt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so May goes in as 4;
            // Calendar.DATE is the day of the month.
            final DatePickerDialog dateDialog = new DatePickerDialog(AccountRegActivity.this, (DatePickerDialog.THEME_HOLO_DARK), datepicker,
                    m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), m_Calendar.get(Calendar.DATE));
                dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    mbrithday.setOnClickListener(mbrithdayOnClickListener);
                }
            });
            dateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mbrithday.setOnClickListener(mbrithdayOnClickListener);
                }
            });
            dateDialog.show();
        }
    };
    /**
     * Fires whenever the city spinner reports a selection, including the one made by UpdateCity
     * during onCreate. The area adapter is created only here, so UpdateArea relies on a city
     * having been selected first.
     */
    private AdapterView.OnItemSelectedListener selectListenerCity = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {
            //抓取被選的項目
            int SelectedItemInx = mSpinnerCity.getSelectedItemPosition();
            String SelectItem = mAdapterCity.getItem(SelectedItemInx);
            // onRegAccount reads the city from this shared record, not from the spinner, so this
            // write is what the city check there sees.
            MainActivity.gUseInfo.accountInfo.persion.city = SelectItem;
            String[] idlist = mCytiesInfo.GetAreaList(SelectItem);
            // The area list is replaced on every city change; UpdateArea then keeps the stored
            // area if the new list has it, else picks the first entry.
            mAdapterArea = new ArrayAdapter<String>(context, R.layout.myspinner, idlist);
            mSpinnerArea.setAdapter(mAdapterArea);
            UpdateArea();

        }
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };
    private AdapterView.OnItemSelectedListener selectListenerArea = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {
            //抓取被選的項目
            int SelectedItemInx = mSpinnerArea.getSelectedItemPosition();
            String SelectItem = mAdapterArea.getItem(SelectedItemInx);

            // Stored in the shared record for the empty-area check in onRegAccount and for the
            // registration request.
            MainActivity.gUseInfo.accountInfo.persion.area = SelectItem;
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    /**
     * The progress dialog is closed first because the user may leave while a request is running.
     * Returning true stops the default back handling, so only this explicit return to
     * LoginActivity happens.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                mTaskUpdateProgress.close();
                startActivity(new Intent(AccountRegActivity.this, LoginActivity.class));
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * The action bar up button takes the same way out as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mTaskUpdateProgress.close();
                startActivity(new Intent(AccountRegActivity.this, LoginActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_reg);

        // A custom centred view shows the activity title, and the built-in title is switched off
        // so it is not drawn twice.
        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams p = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.actionbar_title);
        mTitleTextView.setText(getTitle());
        getSupportActionBar().setCustomView(mCustomView,p);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        context = this;
        mName = findViewById(R.id.editTextName);
        mName.setText("");
        mPhone = findViewById(R.id.editTextPhone);
        mPhone.setText("");
        mPw1 = findViewById(R.id.editTextPw1);
        mPw1.setText("");
        mPw2 = findViewById(R.id.editTextPw2);
        mPw2.setText("");
        mApply = findViewById(R.id.buttonApply);

        // Made on the UI thread in onCreate, so runnables posted to it from the HTTP callbacks run
        // on the UI thread.
        mHandler = new Handler();
        // One progress dialog for the activity's life: shown in onRegAccount, closed on a reply or
        // when leaving.
        mTaskUpdateProgress = new asyncTaskUpdateProgress(AccountRegActivity.this, MainActivity.WAIT_PRG_TIME);
        mCytiesInfo = new CitiesInfo(this);
        String[] idlist = mCytiesInfo.GetCitiesList();
        //取得元件物件
        mSpinnerArea = findViewById(R.id.spinnerArea);
        //設定Spinner被選取的事件
        mSpinnerArea.setOnItemSelectedListener(selectListenerArea);

        //以ArrayAdapter連結自定型態的Spinner樣式
        mAdapterCity = new ArrayAdapter<>(AccountRegActivity.this,R.layout.myspinner, idlist);
        mSpinnerCity = findViewById(R.id.spinnerCity);
        //送出Adapter
        mSpinnerCity.setAdapter(mAdapterCity);
        //設定Spinner被選取的事件
        mSpinnerCity.setOnItemSelectedListener(selectListenerCity);
        // The area listener is attached above before this runs, so the city selection made here,
        // which fills the area spinner, also has its area choice stored.
        UpdateCity();

        mbrithday = findViewById(R.id.editTextBrithday);
        mbrithday.setText("");
        // With no input type the field opens no keyboard, so its text comes only from the date
        // picker.
        mbrithday.setInputType(InputType.TYPE_NULL);
        mbrithday.setOnClickListener(mbrithdayOnClickListener);
    }
    /**
     * Looks for the stored city among the adapter entries and selects the first match.
     * String.equals returns false for a null argument, so a null or unknown city falls through to
     * position 1, the second entry.
     */
    void UpdateCity()
    {
        UserInfo.PersonInfo per = MainActivity.gUseInfo.accountInfo.persion;
        for (int i = 0; i < mAdapterCity.getCount(); i++)
        {
            if (mAdapterCity.getItem(i).equals(per.city))
            {
                mSpinnerCity.setSelection(i);
                return;
            }
        }
        mSpinnerCity.setSelection(1);
    }
    /**
     * Same search for the stored area; when the current city's list lacks it, as after switching
     * city, position 0 is selected.
     */
    void UpdateArea()
    {
        UserInfo.PersonInfo per = MainActivity.gUseInfo.accountInfo.persion;
        for (int i = 0; i < mAdapterArea.getCount(); i++)
        {
            if (mAdapterArea.getItem(i).equals(per.area))
            {
                mSpinnerArea.setSelection(i);
                return;
            }
        }
        mSpinnerArea.setSelection(0);
    }


    /**
     * Each check runs only if all before it passed, and only the first failure is shown: empty
     * password, empty name, phone under 10 characters, password under 4 characters, passwords not
     * matching, empty birthday, empty city or area. For example pw1 "abc", name "A" and phone
     * "0912345678" pass the first three checks and stop at the length message.
     */
    public void onRegAccount(View view)
    {
        String name = mName.getText().toString();
        String pw1 = mPw1.getText().toString();
        String pw2 = mPw2.getText().toString();
        String phone = mPhone.getText().toString();
        String brithday = mbrithday.getText().toString();


        if(pw1.isEmpty())
        {
            ShowMessageBox msgbox = new ShowMessageBox(this);
            msgbox.onShow(
                    "\n\n新密碼輸入錯誤 :\n\n" +
                            "  密碼不得為空,\n" +
                            "請重新輸入.....");
        }
        else if (name.isEmpty())
        {
            ShowMessageBox msgbox = new ShowMessageBox(this);
            msgbox.onShow(
                    "\n\n姓名輸入錯誤 :\n\n" +
                            "  姓名不得為空,\n" +
                            "請重新輸入.....");
        }
        else if (phone.length() < 10)
        {
            // Only the length is checked: "0912345678" passes, "091234567" does not.
            ShowMessageBox msgbox = new ShowMessageBox(this);
            msgbox.onShow(
                "\n\n" + " 電話輸入格式錯誤!");
        }
        else if (pw1.length() < 4)
        {
            ShowMessageBox msgbox = new ShowMessageBox(this);
            msgbox.onShow(
                "\n\n" +
                    "  密碼最少輸入四碼\n" +
                    "請重新輸入 !");
        }
        else if(!pw1.equals(pw2))
        {
            ShowMessageBox msgbox = new ShowMessageBox(this);
            msgbox.onShow(
                    "\n\n新密碼輸入錯誤 :\n\n" +
                            "  重複確認不相符,\n" +
                            "請重新輸入.....");
        }
        else if(brithday.isEmpty())
        {
            ShowMessageBox msgbox = new ShowMessageBox(this);
            msgbox.onShow(
                    "\n\n生日輸入錯誤 :\n\n" +
                            "  生日不得為空的,\n" +
                            "請重新輸入.....");
        }
        else if(MainActivity.gUseInfo.accountInfo.persion.city.isEmpty() ||
                MainActivity.gUseInfo.accountInfo.persion.area.isEmpty()
                )//空
        {

            // City and area come from the shared record the spinner listeners fill, not from the
            // spinners themselves.
            ShowMessageBox msgbox = new ShowMessageBox(this);
            msgbox.onShow(
                    "\n\n地址輸入錯誤 :\n\n" +
                            "  地址不得為空的,\n" +
                            "請重新輸入.....");
        }
        else
        {
            // 開始註冊
            mTaskUpdateProgress.show();
            // Disabled so a second tap cannot send a second registration while waiting; QueryFail
            // enables it again, and success leaves the activity.
            mApply.setEnabled(false);
            HttpJson httpJson = new HttpJson(this);
            // Written into the shared account before the request, so the Save() in QueryOK stores
            // these values.
            MainActivity.gUseInfo.accountInfo.phone = phone;
            MainActivity.gUseInfo.accountInfo.password = pw1;
            MainActivity.gUseInfo.accountInfo.persion.birthday = brithday;
            MainActivity.gUseInfo.accountInfo.persion.name = name;
            // deviceID is sent as already held in the shared account; this activity does not set
            // it.
            httpJson.QueryLoginNew(AccountRegActivity.this,
                    MainActivity.gUseInfo.accountInfo.phone,
                    MainActivity.gUseInfo.accountInfo.password,
                    MainActivity.gUseInfo.accountInfo.deviceID,
                    MainActivity.gUseInfo.accountInfo.persion.name,
                    MainActivity.gUseInfo.accountInfo.persion.birthday,
                    MainActivity.gUseInfo.accountInfo.persion.city,
                    MainActivity.gUseInfo.accountInfo.persion.area);
        }
    }

    // ---------- http call back -----------------
    @Override
    public void QueryOK(final int command, final String message)
    {
        // Only command 18 is acted on. Any other command leaves the progress dialog shown and the
        // button disabled.
        switch (command)
        {
            case HttpJson.cmdQueryLoginNew18:
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        mTaskUpdateProgress.close();
                        // Save() runs on the shared account, which holds the phone, password, name
                        // and birthday set in onRegAccount and the city and area from the
                        // spinners.
                        MainActivity.gUseInfo.accountInfo.Save();
                        Intent intent = new Intent(AccountRegActivity.this, MainActivity.class);
                        AccountRegActivity.this.startActivity(intent);
                        AccountRegActivity.this.finish();
                    }
                });
                break;
        }
    }
    @Override
    public void QueryFail(String MsgText)
    {
        // The text is kept in a field so the posted runnable, which runs later on the UI thread,
        // can read it.
        mhttpMsg = MsgText;
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                String msgDlg = String.format("\n\n修改失敗 ！\n\n失敗原因:\n   %s", mhttpMsg);
                ShowMessageBox msgbox = new ShowMessageBox(AccountRegActivity.this);
                msgbox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                    @Override
                    public void onMsgBoxClick() {

                    }
                });
                msgbox.onShow(msgDlg);
                // Closing the progress and enabling the button lets the user fix the input and
                // send again; the fields keep what was typed.
                mTaskUpdateProgress.close();
                mApply.setEnabled(true);
            }
        });
    }
    /**
     * The month arrives zero-based, matching Calendar.MONTH, so it is stored unchanged: 1990, 4,
     * 17 becomes "1990/05/17". Putting the click listener back lets the field open the picker
     * again.
     */
    DatePickerDialog.OnDateSetListener
            datepicker=new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth)
        {
            m_Calendar.set(Calendar.YEAR, year);
            m_Calendar.set(Calendar.MONTH, monthOfYear);
            m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
            mbrithday.setText(df.format(m_Calendar.getTime()));
            mbrithday.setOnClickListener(mbrithdayOnClickListener);
        }
    };
}
