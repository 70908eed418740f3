/*
 * Menu screen that leads to account settings, personal info, customer service, deposit and
 * purchase records, and re-login. Buttons that open a screen show asyncTaskUpdateProgress first,
 * and onResume closes it on return, so its mShow flag ignores extra taps in between. The two
 * records buttons query the server first; QueryOK opens the matching records screen, and QueryFail
 * shows the reason.
 */
package com.cq2.cq2reservation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class PersonSettingActivity extends AppCompatActivity implements IHttpCallback {

    asyncTaskUpdateProgress mTaskUpdateProgress;
    Handler mHandler;

    String mhttpMsg;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: //back btn
                finish();
                // mExit is static, so setting it affects every asyncTaskUpdateProgress, not just
                // this screen's.
                asyncTaskUpdateProgress.mExit = true;
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_setting);

        LayoutInflater inflator = getLayoutInflater();
        View v = inflator.inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,  Gravity.CENTER);
        TextView titleTv = (TextView) v.findViewById(R.id.actionbar_title);
        titleTv.setText(getTitle());
        getSupportActionBar().setCustomView(v, params);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mHandler = new Handler();
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this, MainActivity.WAIT_PRG_TIME);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes the progress shown before the screen being returned from was opened.
        mTaskUpdateProgress.close();
    }

    public void onClickAccountSet(View v) {
        if (mTaskUpdateProgress.mShow)
            return;
        mTaskUpdateProgress.show();
        startActivity(new Intent(this, AccountSettingActivity.class));
    }

    public void onClickPersonSet(View v) {
        if (mTaskUpdateProgress.mShow)
            return;
        mTaskUpdateProgress.show();
        startActivity(new Intent(this, PersonInfoSettingActivity.class));
    }

    public void onClickSaveRecords(View v) {
        if (mTaskUpdateProgress.mShow)
            return;

        // Unlike the buttons that open a screen, the server queries pass HttpJson.waitTimeout to
        // the progress dialog.
        mTaskUpdateProgress.show(HttpJson.waitTimeout);
        new HttpJson(this).QueryRecordsDeposit(this, MainActivity.gUseInfo.accountInfo.phone);

    }

    public void onClickCostRecords(View v) {
        if (mTaskUpdateProgress.mShow)
            return;

        mTaskUpdateProgress.show(HttpJson.waitTimeout);
        new HttpJson(this).QueryRecordsCost(this, MainActivity.gUseInfo.accountInfo.phone);
    }

    public void onClickCustomerServiceSet(View v) {
        if (mTaskUpdateProgress.mShow)
            return;
        mTaskUpdateProgress.show();
        startActivity(new Intent(this, CustomerServiceActivity.class));
    }

    public void onClickRelogin(View v) {
        if (mTaskUpdateProgress.mShow)
            return;
        mTaskUpdateProgress.show();
        startActivity(new Intent(this, LoginActivity.class));

        // This screen finishes after starting login, so Back from the login screen does not return
        // here.
        finish();
    }

    @Override
    public void QueryOK(int command, String message) {

        // The UI work is posted through mHandler, created in onCreate, so the records screen is
        // opened there. The progress is shown again so that onResume closes it on return. Commands
        // other than 15 and 16 are ignored.
        if (command == HttpJson.cmdQureyRecordsCost16) { //購買記錄查詢
            mHandler.post(new Runnable() {
                public void run() {

                    mTaskUpdateProgress.show();
                    startActivity(new Intent(PersonSettingActivity.this, RecordsCostActivity.class));
                }
            });
        } else if (command == HttpJson.cmdQureyRecordsDeposit15) { //儲值記錄查詢
            mHandler.post(new Runnable() {
                public void run() {

                    mTaskUpdateProgress.show();
                    startActivity(new Intent(PersonSettingActivity.this, RecordsDepositActivity.class));
                }
            });
        }
    }

    @Override
    public void QueryFail(String msg) {
        // The reason is stored in mhttpMsg and read when the posted runnable runs. The dialog
        // reports a load failure, and the progress dialog is closed.
        mhttpMsg = msg;
        mHandler.post(new Runnable() {
            public void run() {
                String msgDlg = String.format("\n\n載入失敗 !\n\n 失敗原因:\n   %s" ,mhttpMsg);
                ShowMessageBox msgbox = new ShowMessageBox(PersonSettingActivity.this);
                msgbox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                    @Override
                    public void onMsgBoxClick() {

                    }
                });
                msgbox.onShow(msgDlg);
                mTaskUpdateProgress.close();
            }
        });
    }
}
