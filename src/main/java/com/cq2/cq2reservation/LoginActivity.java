/*
 * Runs the phone-and-password login screen. The login button checks the input, shows a progress
 * indicator and passes the credentials plus the stored device ID to HttpJson, which reports back
 * through QueryOK or QueryFail. Both callbacks post their UI work through mHandler, which onCreate
 * builds, so that work runs on the thread that created the activity. A successful login saves the
 * credentials into the shared MainActivity.gUseInfo account record and closes the screen; a
 * failure shows the reason and turns the buttons back on. The other buttons open registration or
 * password recovery and finish this screen.
 */
package com.cq2.cq2reservation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity implements IHttpCallback {

    Handler mHandler;
    EditText mName;
    EditText mPw;

    Button mbtnNewAccount;
    Button mbtnLogin;
    Button mbtnForgetPW;
    public asyncTaskUpdateProgress mTaskUpdateProgress;
    String mhttpMsg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Built before any listener is set, so the click guard, onResume and both callbacks can
        // always use it.
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this,MainActivity.WAIT_PRG_TIME);

        mName = findViewById(R.id.editTextName);
        mPw = findViewById(R.id.editTextPassword);
        // Fills in the phone number saved by the last successful login.
        mName.setText(MainActivity.gUseInfo.accountInfo.phone);
        mbtnNewAccount = findViewById(R.id.buttonNewAccount);

        mbtnLogin = findViewById(R.id.buttonLogin);
        mbtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while the progress indicator is up, so a second login cannot start
                // before the first one has answered.
                if(mTaskUpdateProgress.mShow) return;

                String name = mName.getText().toString();
                String password = mPw.getText().toString();

                // The phone needs at least ten characters, so "0912345" (7) is rejected while
                // "0912345678" passes; the password needs at least four.
                if(name.length() < 10) {
                    new ShowMessageBox(LoginActivity.this).onShow("\n\n 電話輸入格式錯誤!");
                    return;
                }
                if(password.length() < 4){
                    new ShowMessageBox(LoginActivity.this).onShow("\n\n  密碼最少輸入四碼\n請重新輸入 !");
                    return;
                }

                // Stays disabled until QueryFail or onResume turns it back on.
                mbtnLogin.setEnabled(false);

                mTaskUpdateProgress.show(HttpJson.waitTimeout);

                // The fields are read again here rather than taken from the checked name and
                // password values.
                new HttpJson(LoginActivity.this)
                        .QueryLogin(LoginActivity.this,
                                mName.getText().toString(),
                                mPw.getText().toString(),
                                MainActivity.gUseInfo.accountInfo.deviceID);
            }
        });

        mbtnForgetPW = findViewById(R.id.buttonForgetPW);

        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to this screen clears any progress indicator still showing and makes the
        // buttons usable again.
        mTaskUpdateProgress.close();

        mbtnLogin.setEnabled(true);
        mbtnNewAccount.setEnabled(true);

    }



    public void onNewAccount(View view) {
        mbtnNewAccount.setEnabled(false);

        Intent intent = new Intent(this, AccountRegActivity.class);
        startActivity(intent);
        finish();
    }

    public void onForgetPw(View view) {
        mbtnForgetPW.setEnabled(false);

        mTaskUpdateProgress.show(HttpJson.waitTimeout);

        Intent intent = new Intent(this, GetNewPasswordActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void QueryOK(int command, String message) {
        if(command == HttpJson.cmdQueryLogin1){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Saves what the fields hold when the success callback runs.
                    MainActivity.gUseInfo.accountInfo.phone = mName.getText().toString();
                    MainActivity.gUseInfo.accountInfo.password = mPw.getText().toString();
                    MainActivity.gUseInfo.accountInfo.Save();
                    mTaskUpdateProgress.close();

                    // Starts MainActivity only if it has not been created yet; otherwise this
                    // screen just finishes.
                    if(MainActivity.activityMainCreated == false){
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                    }

                    finish();

                }
            });
        }
    }

    @Override
    public void QueryFail(String result) {

        // Kept in a field because the posted Runnable reads it later, when it runs.
        mhttpMsg = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String msg = String.format("\n\n登入失敗 ！\n\n失敗原因:\n   %s", mhttpMsg);

                ShowMessageBox msgBox = new ShowMessageBox(LoginActivity.this);
                msgBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                    @Override
                    public void onMsgBoxClick() {

                    }
                });
                msgBox.onShow(msg);


                // Runs after the message box is shown, so the screen is ready for a new try.
                mTaskUpdateProgress.close();
                mbtnLogin.setEnabled(true);
                mbtnNewAccount.setEnabled(true);
            }
        });
    }
}
