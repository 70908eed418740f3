/*
 * Shows the account's phone and a partly masked password from the shared
 * MainActivity.gUseInfo.accountInfo, and lets the user change the password. Tapping the modify
 * control toggles a hidden table of old, new and confirm fields together with the apply button.
 * Apply checks the input, shows a progress dialog and sends HttpJson.QueryPasswordModify with the
 * account's phone. Server replies come back through the IHttpCallback methods, which post to a
 * Handler made on the UI thread to show a result dialog, close the progress and re-enable apply.
 */
package com.cq2.cq2reservation;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AccountSettingActivity extends AppCompatActivity implements IHttpCallback
{
    TextView mtext12;
    TextView mtext22;
    EditText mEdit212;
    EditText mEdit222;
    EditText mEdit232;
    /**
     * Tracks whether the password table is shown; it starts false to match the INVISIBLE state set
     * in onCreate.
     */
    boolean mShow = false;
    TableLayout mlayout;
    Button mApply;
    String mhttpMsg;
    asyncTaskUpdateProgress mTaskUpdateProgress;

    Handler mHandler;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                asyncTaskUpdateProgress.mExit = true;
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);

        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams p = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView mTitleTextView = mCustomView.findViewById(R.id.actionbar_title);
        mTitleTextView.setText(getTitle());
        getSupportActionBar().setCustomView(mCustomView,p);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mHandler = new Handler();

        mlayout = (TableLayout)findViewById(R.id.tableLayout3);
        mApply = findViewById(R.id.buttonApply);
        // INVISIBLE rather than GONE keeps the table's space in the layout, so showing it later
        // does not move the other views.
        mlayout.setVisibility(View.INVISIBLE);
        mApply.setVisibility(View.INVISIBLE);


        UserInfo.AccountInfo account = MainActivity.gUseInfo.accountInfo;
        mtext12 = (TextView)findViewById(R.id.textView12);
        mtext12.setText(account.phone);
        mtext22 = (TextView)findViewById(R.id.textView22);
        mtext22.setText(account.password);

        mEdit212 = (EditText)findViewById(R.id.editText212);
        mEdit212.setText("");
        mEdit222 = (EditText)findViewById(R.id.editText222);
        mEdit222.setText("");
        mEdit232 = (EditText)findViewById(R.id.editText232);
        mEdit232.setText("");
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this, MainActivity.WAIT_PRG_TIME);

        // Replaces every even position (0, 2, 4 and so on) with '*' and leaves odd positions as
        // they are: "abcdef" becomes "*b*d*f", and an empty password stays empty. This overwrites
        // the unmasked text set a few lines above.
        StringBuffer sf = new StringBuffer(MainActivity.gUseInfo.accountInfo.password);
        for (int i = 0; i < sf.length(); i+=2)
        {
            sf.setCharAt(i, '*');
        }
        mtext22.setText(sf.toString());
    }
    /**
     * Each tap flips mShow and shows or hides the table and the apply button together.
     */
    public void onModifyPW(View view)
    {
        mShow = !mShow;
        if (mShow)
        {
            mlayout.setVisibility(View.VISIBLE);
            mApply.setVisibility(View.VISIBLE);
        }
        else
        {
            mlayout.setVisibility(View.INVISIBLE);
            mApply.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * New-password checks come before the old-password check. The typed old password is sent as
     * the current one, and the server refuses it when it does not match.
     */
    public void onModifyApply(View view)
    {
        String oldPW = mEdit212.getText().toString();
        String newPW = mEdit222.getText().toString();
        String newPW2 = mEdit232.getText().toString();

        if(newPW.isEmpty())
        {
            ShowMessageBox msgbox = new ShowMessageBox(this);
            msgbox.onShow(
                    "\n\n新密碼輸入錯誤 :\n\n" +
                            "  密碼不得為空,\n" +
                            "請重新輸入.....");
        }
        else if(!newPW.equals(newPW2))
        {
            ShowMessageBox msgbox = new ShowMessageBox(this);
            msgbox.onShow(
                    "\n\n新密碼輸入錯誤 :\n\n" +
                            "  重複確認不相符,\n" +
                            "請重新輸入.....");
        }
        else if(oldPW.isEmpty())
        {
            ShowMessageBox msgbox = new ShowMessageBox(this);
            msgbox.onShow(
                    "\n\n舊碼輸入錯誤 :\n\n" +
                            "  密碼不得為空,\n" +
                            "請重新輸入.....");
        }
        else
        {
            mTaskUpdateProgress.show();
            // Apply stays disabled until either callback enables it again, so only one change
            // request is sent at a time.
            mApply.setEnabled(false);
            UserInfo.AccountInfo acc = MainActivity.gUseInfo.accountInfo;
            HttpJson httpJson = new HttpJson(this);
            // The phone identifies the account; the new password is read again from the same field
            // checked above.
            httpJson.QueryPasswordModify(AccountSettingActivity.this,
                    acc.phone,
                    oldPW,
                    mEdit222.getText().toString());
        }
    }
    // ---------- http call back -----------------
    @Override
    public void QueryOK(int command, final String message)
    {
        // The command is not checked, so any successful reply shows the completion message.
        mhttpMsg = message;
        // The masked password is redrawn only after the user taps the completion box, from
        // whatever password the shared account holds at that time.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // With no arguments, format returns the text unchanged.
                String msgDlg = String.format("\n\n\n修改完成 ！");
                ShowMessageBox msgbox = new ShowMessageBox(AccountSettingActivity.this);
                msgbox.setOnClickListener(new ShowMessageBox.OnClickListener()
                {
                    @Override
                    public void onMsgBoxClick()
                    {
                        // Posted again so the redraw runs on the UI thread as its own step after
                        // the box's click handler returns.
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                StringBuffer sf = new StringBuffer(MainActivity.gUseInfo.accountInfo.password);
                                for (int i = 0; i < sf.length(); i+=2)
                                {
                                    sf.setCharAt(i, '*');
                                }
                                mtext22.setText(sf.toString());
                            }
                        });
                    }
                });
                msgbox.onShow(msgDlg);
                // The progress dialog is closed and apply re-enabled right after the box appears,
                // without waiting for the tap.
                mTaskUpdateProgress.close();
                mApply.setEnabled(true);
            }
        });
    }

    @Override
    public void QueryFail(String MsgText)
    {
        // Kept in a field for the posted runnable; the empty click listener means dismissing the
        // box does nothing more, and the typed fields keep their text for another try.
        mhttpMsg = MsgText;
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                String msgDlg = String.format("\n\n修改失敗 ！\n\n失敗原因:\n   %s", mhttpMsg);
                ShowMessageBox msgbox = new ShowMessageBox(AccountSettingActivity.this);
                msgbox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                    @Override
                    public void onMsgBoxClick() {

                    }
                });
                msgbox.onShow(msgDlg);
                mTaskUpdateProgress.close();
                mApply.setEnabled(true);
            }
        });
    }

}
