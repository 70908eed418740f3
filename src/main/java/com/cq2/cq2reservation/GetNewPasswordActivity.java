/*
 * Screen for requesting a new password and then changing it. The get-password button sends the
 * entered phone through QueryGetNewPassword, and its success enables the check button. A
 * successful check reveals the new-password fields and the change button, which sends
 * QueryPasswordModify and opens MainActivity on success. HttpJson reports back through QueryOK and
 * QueryFail. Each callback posts its UI work to mHandler, which is created in onCreate on the main
 * thread. The mShow flag of mTaskUpdateProgress serves as the busy guard that blocks a second
 * request while one is pending.
 */
package com.cq2.cq2reservation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class GetNewPasswordActivity extends AppCompatActivity implements IHttpCallback {
    public asyncTaskUpdateProgress mTaskUpdateProgress;
    Handler mHandler;
    EditText mName;  // 帳號
    EditText mPw;
    TableLayout tableLayout;
    EditText mPw1;
    EditText mPw2;
    Button mbtnLogin;
    Button mbtnGetPW;
    Button mbtnCheckPW;
    String mhttpMsg;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key and the action-bar home button (below) both close the progress display and
        // return to LoginActivity. Finishing here keeps this screen off the back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mTaskUpdateProgress.close();
            Intent it = new Intent(GetNewPasswordActivity.this, LoginActivity.class);
            startActivity(it);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                mTaskUpdateProgress.close();
                Intent it = new Intent(GetNewPasswordActivity.this, LoginActivity.class);
                startActivity(it);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_new_password);

        // A custom action-bar layout shows the activity title. The default title is turned off so
        // it is not drawn twice.
        LayoutInflater inflator = getLayoutInflater();
        View v = inflator.inflate(R.layout.action_bar, null);
        // show the ActionBar, custom layout
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        TextView ab_text_view = (TextView) v.findViewById(R.id.actionbar_title);
        ab_text_view.setText(getTitle());

        getSupportActionBar().setCustomView(v, params);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mTaskUpdateProgress = new asyncTaskUpdateProgress(this, MainActivity.WAIT_PRG_TIME);
        mHandler = new Handler();
        mName = (EditText) findViewById(R.id.editTextName);
        mPw = (EditText) findViewById(R.id.editTextPassword);
        tableLayout = (TableLayout) findViewById(R.id.tableLayout3);
        mPw1 = (EditText) findViewById(R.id.editText21);
        mPw2 = (EditText) findViewById(R.id.editText22);

        // The new-password table and change button start hidden. Only a password check that
        // matches reveals them.
        tableLayout.setVisibility(View.INVISIBLE);

        mbtnLogin = (Button) findViewById(R.id.buttonLogin);
        mbtnLogin.setVisibility(View.INVISIBLE);
        mbtnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is still pending.
                if (mTaskUpdateProgress.mShow) {
                    return;
                }

                String pw_old = mPw.getText().toString();
                String pw_1 = mPw1.getText().toString();
                String pw_2 = mPw2.getText().toString();
                // Validation order is empty new password, then mismatched confirmation, then empty
                // old password. Each failure only shows a dialog, and a request is sent only when
                // all three pass. pw_2 is sent as the new password, which at that point equals
                // pw_1.
                if (pw_1.isEmpty()) {
                    ShowMessageBox mShowMsg = new ShowMessageBox(GetNewPasswordActivity.this);
                    mShowMsg.onShow("\n\n新密碼輸入錯誤 :\n\n  密碼不得為空,\n請重新輸入.....");
                } else if (!pw_1.equals(pw_2)) {
                    ShowMessageBox mShowMsg = new ShowMessageBox(GetNewPasswordActivity.this);
                    mShowMsg.onShow("\n\n新密碼輸入錯誤 :\n\n  重複確認不相符,\n請重新輸入.....");
                } else {
                    if (pw_old.isEmpty()) {
                        ShowMessageBox mShowMsg = new ShowMessageBox(GetNewPasswordActivity.this);
                        mShowMsg.onShow("\n\n舊碼輸入錯誤 :\n\n  密碼不得為空,\n請重新輸入.....");
                    } else {
                        mTaskUpdateProgress.show(HttpJson.waitTimeout);
                        // Disabled only when the change is sent, and only QueryFail enables it again.
                        mbtnLogin.setEnabled(false);
                        HttpJson doPW = new HttpJson(GetNewPasswordActivity.this);
                        // The typed phone is written into the shared accountInfo before the
                        // request, so later code sees the same phone that was sent.
                        MainActivity.gUseInfo.accountInfo.phone = mName.getText().toString();
                        doPW.QueryPasswordModify(GetNewPasswordActivity.this, MainActivity.gUseInfo.accountInfo.phone, pw_old, pw_2);
                    }
                }
            }
        });

        mbtnGetPW = (Button) findViewById(R.id.buttonGetPW);
        mbtnGetPW.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled before the busy check. QueryOK for
                // cmdQueryGetNewPassword2 and QueryFail are what enable it again.
                mbtnGetPW.setEnabled(false);

                if (mTaskUpdateProgress.mShow) {
                    return;
                }

                mTaskUpdateProgress.show(HttpJson.waitTimeout);
                HttpJson userLogin = new HttpJson(GetNewPasswordActivity.this);
                MainActivity.gUseInfo.accountInfo.phone = mName.getText().toString();
                userLogin.QueryGetNewPassword(GetNewPasswordActivity.this, MainActivity.gUseInfo.accountInfo.phone);
            }
        });

        mbtnCheckPW = (Button) findViewById(R.id.buttonCheckPW);
        // Checking stays disabled until a new-password request succeeds.
        mbtnCheckPW.setEnabled(false);
        mbtnCheckPW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed password is compared with the password held in the shared accountInfo.
                // On a match it calls Save() and shows the change fields. mPw is then locked, so
                // the old password later sent to QueryPasswordModify is the one that passed this
                // check.
                String pw = mPw.getText().toString();
                String pw_old = MainActivity.gUseInfo.accountInfo.password;
                if (pw.equals(pw_old)) {
                    MainActivity.gUseInfo.accountInfo.Save();
                    tableLayout.setVisibility(View.VISIBLE);
                    mbtnLogin.setVisibility(View.VISIBLE);
                    mPw.setEnabled(false);
                }
                else
                {
                    ShowMessageBox mShowMsg = new ShowMessageBox(GetNewPasswordActivity.this);
                    // The empty listener means the dialog only informs and triggers nothing when
                    // dismissed.
                    mShowMsg.setOnClickListener(new ShowMessageBox.OnClickListener() {

                        @Override
                        public void onMsgBoxClick() {

                        }
                    });
                    mShowMsg.onShow("密碼驗證錯誤!");

                }
            }
        });
    }

    @Override
    public void QueryOK(final int command, String message) {
        // Only the two commands below are handled, and any other command is ignored. Each handled
        // case posts to mHandler so that its view changes run on the main thread.
        switch (command) {
            case HttpJson.cmdQueryGetNewPassword2:
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mTaskUpdateProgress.close();

                        // After the new password arrives, the user can check it or ask again.
                        mbtnCheckPW.setEnabled(true);
                        mbtnGetPW.setEnabled(true);
                    }
                });

                break;
            case HttpJson.cmdQueryPasswordModify11:
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mTaskUpdateProgress.close();

                        // A successful change moves on to MainActivity and finishes this screen.
                        Intent it = new Intent(GetNewPasswordActivity.this, MainActivity.class);
                        startActivity(it);
                        finish();
                    }
                });

                break;
        }
    }

    @Override
    public void QueryFail(String httpMsg) {
        // The message is kept in a field so the posted runnable can read it.
        mhttpMsg = httpMsg;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                String msg = String.format("\n\n取得簡訊失敗 ！\n\n失敗原因:\n   %s", mhttpMsg);
                ShowMessageBox mShowMsg = new ShowMessageBox(
                        GetNewPasswordActivity.this);
                mShowMsg.setOnClickListener(new ShowMessageBox.OnClickListener() {

                    @Override
                    public void onMsgBoxClick() {

                    }
                });
                mShowMsg.onShow(msg);

                // A single failure path serves both requests. It re-enables get-password and
                // change, but disables check, so the user must request a password again before
                // checking.
                mTaskUpdateProgress.close();
                mbtnGetPW.setEnabled(true);
                mbtnCheckPW.setEnabled(false);
                mbtnLogin.setEnabled(true);
            }
        });

    }
}
