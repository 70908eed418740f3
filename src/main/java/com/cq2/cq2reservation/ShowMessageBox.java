/*
 * Wraps AlertDialog in three forms: a box whose whole message is a single close button, a titled
 * confirm and cancel dialog, and a titled picker over a list of strings. Callers set the listeners
 * first. mOnClickListener runs when the user confirms or closes, and mOnClickListenerCancel runs
 * on cancel in the two titled forms. The picker writes the chosen zero-based position into
 * selectedIndex before the confirm listener runs, so that listener can read it from the same
 * instance.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

 public class ShowMessageBox {
     public interface OnClickListener {
         void onMsgBoxClick();
     }
    /**
     * Both listeners are read when a button is pressed, not when the dialog is built, and a null
     * listener is skipped.
     */
    private OnClickListener mOnClickListener = null;
    private OnClickListener mOnClickListenerCancel = null;
    /**
     * Used as the context for inflating layouts and building every dialog, so it must be an
     * activity context able to show windows.
     */
    public  Context     mActive;
    public ShowMessageBox(Context contex){
        mActive = contex;
    }
    public void onShow(String strMsg){
        View    myViews = LayoutInflater.from(mActive).inflate(R.layout.message_box, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActive );
        builder.setView(myViews);
        Button    mBotton = myViews.findViewById(R.id.buttonMsgClose);
        // The message text becomes the button's label, so tapping the message itself is what
        // closes the box.
        mBotton.setText(strMsg);
        final AlertDialog  alertDialog = builder.create();
        mBotton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                if(mOnClickListener != null) mOnClickListener.onMsgBoxClick();
            }
        });
        // Uses a transparent window background so only the custom layout shows, and asks for blur
        // behind the box.
        alertDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        alertDialog.show();
    }

    public void setOnClickListener(OnClickListener o){
        mOnClickListener = o;
    }

    public void setOnClickListenerCancel( OnClickListener cancel){
        mOnClickListenerCancel = cancel;
    }

    public void onShowYesNo(String strTitle, String strMsg){
        View    myViews = LayoutInflater.from(mActive).inflate(R.layout.message_title, null);
        TextView mtitled = (TextView)myViews.findViewById(R.id.textTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActive );
        builder.setCustomTitle(myViews);
        builder.setMessage(strMsg);
        mtitled.setText(strTitle);
        // Confirm dismisses first and then calls the listener, while cancel calls its listener
        // first and then dismisses.
        builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(mOnClickListener != null) mOnClickListener.onMsgBoxClick();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mOnClickListenerCancel != null) mOnClickListenerCancel.onMsgBoxClick();
                dialog.dismiss();
            }
        });

        // show() builds the dialog, so the standard message view exists only after this line and
        // can be resized.
        AlertDialog alertDialog = builder.show();
        TextView     txt   = (TextView) alertDialog.findViewById(android.R.id.message);
        txt.setTextSize(18);
    }
    /**
     * Starts at 0 and changes only when the picker's confirm button is pressed, so cancelling
     * leaves it at its earlier value.
     */
    public  int  selectedIndex  =  0;
    public NumberPicker     numberPicker;

    public void onShowSelectPicker(String strTitle, String strMsg , String[] selects  ){
        View    myViews = LayoutInflater.from(mActive).inflate(R.layout.message_selectlist, null);
        TextView mtitled = (TextView)   myViews.findViewById(R.id.textTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActive );
        builder.setCustomTitle(myViews);
        builder.setMessage(strMsg);
        mtitled.setText(strTitle);

        builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // picker values start at 1
                if( numberPicker != null )
                    selectedIndex  = numberPicker.getValue() -1;
                dialog.dismiss();
                if(mOnClickListener != null) mOnClickListener.onMsgBoxClick();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mOnClickListenerCancel != null) mOnClickListenerCancel.onMsgBoxClick();
                dialog.dismiss();
            }
        });

        // Values run from 1 to selects.length, and each value shows the string at value - 1. With
        // 3 names, value 2 shows the second name and confirm sets selectedIndex to 1. Wrapping is
        // off, so the wheel stops at the first and last entries.
        numberPicker = (NumberPicker)   myViews.findViewById(R.id.text_picker);
        numberPicker.setDisplayedValues( selects );
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue((selects.length));
        numberPicker.setValue(1);
        AlertDialog alertDialog = builder.show();
        TextView     txt   = (TextView) alertDialog.findViewById(android.R.id.message);
        txt.setTextSize(18);
    }
 }
