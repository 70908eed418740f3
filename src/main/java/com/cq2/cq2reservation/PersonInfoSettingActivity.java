/*
 * Lets the signed-in user edit the profile held in MainActivity.gUseInfo.accountInfo.persion and
 * send it to the server. onCreate fills the name, city, area, sex and birthday widgets from that
 * shared object and asks the server for a fresh copy. The spinner listeners write each selection
 * straight back into the object, while name and birthday are copied only in onClickApply, just
 * before the modify request. A picture is picked from the gallery, optionally copied and cropped,
 * then scaled to 300×300 and uploaded. Server replies arrive through QueryOK and QueryFail, which
 * post their UI work to mHandler and close the progress dialog.
 */
package com.cq2.cq2reservation;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PersonInfoSettingActivity extends AppCompatActivity implements IHttpCallback {

    /**
     * Progress dialog for server requests. Its mShow flag blocks a second Apply while a save is
     * pending, and it is closed by the handled server replies and by Back.
     */
    public asyncTaskUpdateProgress mTaskUpdateProgress;

    /**
     * Last picture sent for upload, already scaled to 300×300.
     */
    Bitmap mUploadBitmap;
    /**
     * Picture location carried across onActivityResult calls: first the gallery pick, then the
     * temp copy handed to the crop screen, which is then read back for upload.
     */
    Uri mUri;
    /**
     * Date shown when the picker opens. It keeps its last value when the birthday text cannot be
     * parsed, so with unparsable text the first picker starts at the current date.
     */
    private Calendar m_Calendar = java.util.Calendar.getInstance();
    /**
     * Request codes that let onActivityResult tell the gallery pick from the crop screen's result.
     */
    private static final int PICK_FROM_GALLERY = 222;
    private static final int PICK_FROM_GET = 223;
    /**
     * When false, a picked picture is uploaded directly and no storage permission is asked. When
     * true, the picture is copied and cropped first. A denied permission or a failed copy clears
     * it.
     */
    boolean mCropImage = false;

    Handler mHandler;
    String mhttpMsg;
    /**
     * Supplies the city names and each city's area names for the two spinners.
     */
    CitiesInfo mCytiesInfo;

    Context context;
    ImageView mImageView;
    EditText mName;
    ArrayAdapter<String> mAdapterCity;
    ArrayAdapter<String> mAdapterArea;
    ArrayAdapter<String> mAdapterSexy;
    Spinner mSpinnerCity;
    Spinner mSpinnerArea;
    Spinner mSpinnerSexy;

    EditText mbrithday;

    private View.OnClickListener mbrithdayOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Detached while the picker is open, so a second tap cannot stack another dialog. It
            // is re-attached by the Cancel button, by onDateSet and when the picker is cancelled
            // with the back key or a tap outside it.
            mbrithday.setOnClickListener(null);
            // For example, "1990/05/20" sets m_Calendar to 20 May 1990. Text in any other form
            // throws, and m_Calendar keeps its previous date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
            try {
                Date date = sdf.parse(mbrithday.getText().toString());
                m_Calendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects.
            DatePickerDialog dlg = new DatePickerDialog(PersonInfoSettingActivity.this, AlertDialog.THEME_HOLO_DARK, datepicker, m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), m_Calendar.get(Calendar.DAY_OF_MONTH));
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mbrithday.setOnClickListener(mbrithdayOnClickListener);
                }
            });
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mbrithday.setOnClickListener(mbrithdayOnClickListener);
                }
            });
            dlg.show();
        }
    };

    /**
     * Receives the chosen date. monthOfYear is zero-based, so picking March gives 2 and the text
     * becomes yyyy/03/dd. It also re-attaches the click listener that was detached when the picker
     * opened.
     */
    DatePickerDialog.OnDateSetListener datepicker = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            m_Calendar.set(Calendar.YEAR, year);
            m_Calendar.set(Calendar.MONTH, monthOfYear);
            m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
            mbrithday.setText(sdf.format(m_Calendar.getTime()));
            mbrithday.setOnClickListener(mbrithdayOnClickListener);
        }
    };

    /**
     * Request code for the storage permission request made in onUpdatePicture and checked in
     * onRequestPermissionsResult.
     */
    final int REQUEST_STORAGE = 12345;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: //back btn
                // A save may still be pending with its progress dialog up, so the dialog is closed
                // before leaving.
                mTaskUpdateProgress.close();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persion_info_setting);

        // Replaces the default title with the custom action_bar layout, centered and showing the
        // activity title.
        LayoutInflater inflator = getLayoutInflater();
        View v = inflator.inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,  Gravity.CENTER);
        TextView titleTv = (TextView) v.findViewById(R.id.actionbar_title);
        titleTv.setText(getTitle());
        getSupportActionBar().setCustomView(v, params);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        context = this;
        mImageView = (ImageView)findViewById(R.id.imageView4);
        mName = (EditText)findViewById(R.id.editText1);
        mName.setText(MainActivity.gUseInfo.accountInfo.persion.name);

        mHandler = new Handler();
        mTaskUpdateProgress = new asyncTaskUpdateProgress(this, MainActivity.WAIT_PRG_TIME);
        mCytiesInfo = new CitiesInfo(this);
        String[] cityList = mCytiesInfo.GetCitiesList();

        // The area spinner is looked up before the city listener is attached, because that
        // listener fills mSpinnerArea with the chosen city's areas.
        mSpinnerArea = (Spinner)findViewById(R.id.spinnerArea);
        mSpinnerArea.setOnItemSelectedListener(selectListenerArea);

        mAdapterCity = new ArrayAdapter<String>(this, R.layout.myspinner, cityList);
        mSpinnerCity = (Spinner)findViewById(R.id.spinnerCity);
        mSpinnerCity.setAdapter(mAdapterCity);
        mSpinnerCity.setOnItemSelectedListener(selectListenerCity);
        // Selects persion.city. The city listener then builds the area list and selects
        // persion.area.
        UpdateCity();


        // Position matters: index 0 (男) stands for "M" and index 1 (女) for "F" in persion.sexy.
        String sexyList[] = {"男", "女"};
        mAdapterSexy = new ArrayAdapter<String>(this, R.layout.myspinner, sexyList);
        mSpinnerSexy = (Spinner)findViewById(R.id.spinnerSexy);
        mSpinnerSexy.setAdapter(mAdapterSexy);
        mSpinnerSexy.setOnItemSelectedListener(selectListenerSexy);
        UpdateSexy();

        mbrithday = (EditText)findViewById(R.id.editTextBrithday);
        mbrithday.setText(MainActivity.gUseInfo.accountInfo.persion.birthday);
        // With no input type the keyboard does not open, so the text changes only through the date
        // picker.
        mbrithday.setInputType(InputType.TYPE_NULL);
        mbrithday.setOnClickListener(mbrithdayOnClickListener);

        // Refreshes the profile from the server. A command 12 reply re-runs UpdateUI.
        new HttpJson(this).QureyAccountInfo(this, MainActivity.gUseInfo.accountInfo.phone);

    }

    /**
     * Selects the entry equal to persion.city, or the first city when none matches. When that city
     * is already selected, the area is selected again from persion.area.
     */
    void UpdateCity() {
        UserInfo.PersonInfo persion = MainActivity.gUseInfo.accountInfo.persion;
        for (int i = 0; i< mAdapterCity.getCount(); i++) {
            if (mAdapterCity.getItem(i).equals(persion.city)) {
                // Selecting the city already shown fires no listener, so its area is set here.
                if (i == mSpinnerCity.getSelectedItemPosition() && mAdapterArea != null) UpdateArea();
                mSpinnerCity.setSelection(i);
                return;
            }
        }

        mSpinnerCity.setSelection(0);
    }

    /**
     * Selects the area equal to persion.area, or the first area when none matches. mAdapterArea
     * must already be set; the city listener sets it before calling here.
     */
    void  UpdateArea() {
        UserInfo.PersonInfo persion = MainActivity.gUseInfo.accountInfo.persion;
        for (int i = 0; i< mAdapterArea.getCount(); i++) {
            if (mAdapterArea.getItem(i).equals(persion.area)) {
                mSpinnerArea.setSelection(i);
                return;
            }
        }

        mSpinnerArea.setSelection(0);
    }

    /**
     * Stores the selected city in persion.city, then swaps in an area adapter for that city and
     * reselects persion.area. If the old area is not in the new list, the first area is selected,
     * and the area listener then stores it.
     */
    private AdapterView.OnItemSelectedListener selectListenerCity = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int i  = mSpinnerCity.getSelectedItemPosition();
            String selectCity = mAdapterCity.getItem(i);
            MainActivity.gUseInfo.accountInfo.persion.city = selectCity;
            String[] areaList = mCytiesInfo.GetAreaList(selectCity);
            mAdapterArea = new ArrayAdapter<String>(context, R.layout.myspinner, areaList);
            mSpinnerArea.setAdapter(mAdapterArea);
            UpdateArea();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Stores the selected area name in persion.area.
     */
    private AdapterView.OnItemSelectedListener selectListenerArea = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int i  = mSpinnerArea.getSelectedItemPosition();
            String selectArea = mAdapterArea.getItem(i);
            MainActivity.gUseInfo.accountInfo.persion.area = selectArea;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Empty or "M" selects position 0. Any other value selects position 1.
     */
    void UpdateSexy() {
        UserInfo.PersonInfo persion = MainActivity.gUseInfo.accountInfo.persion;

        if (persion.sexy.isEmpty() || persion.sexy.equals("M"))
            mSpinnerSexy.setSelection(0);
        else
            mSpinnerSexy.setSelection(1);
    }

    /**
     * Writes "M" for position 0 and "F" for any other position into persion.sexy.
     */
    private AdapterView.OnItemSelectedListener selectListenerSexy = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int i = mSpinnerSexy.getSelectedItemPosition();
            if (i == 0)
                MainActivity.gUseInfo.accountInfo.persion.sexy = "M";
            else
                MainActivity.gUseInfo.accountInfo.persion.sexy = "F";
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Redraws the form from persion after a profile or picture reply. Glide loads imageUrl as a
     * bitmap, GlideCircleTransform cuts it round, and the result is set as the ImageView's
     * background rather than its image.
     */
    void UpdateUI() {
        mName.setText(MainActivity.gUseInfo.accountInfo.persion.name);
        mbrithday.setText(MainActivity.gUseInfo.accountInfo.persion.birthday);
        Glide.with(context).load(MainActivity.gUseInfo.accountInfo.persion.imageUrl)
                .asBitmap().transform(new GlideCircleTransform(this))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        BitmapDrawable ob = new BitmapDrawable(getResources(), resource);
                        // Older devices use the deprecated setBackgroundDrawable instead of
                        // setBackground.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            mImageView.setBackground(ob);
                        } else {
                            mImageView.setBackgroundDrawable((ob));
                        }
                    }
                });

        // The city is reselected as well, so a changed city also refreshes the area list.
        UpdateCity();
        UpdateSexy();
    }

    /**
     * Opens the gallery picker. Storage permissions are requested only when cropping is on; in
     * that case this call returns after the request, and the user must tap again once it is
     * answered.
     */
    public void onUpdatePicture(View v) {

        if (mCropImage && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cropping is turned off when the result does not hold two entries or when neither
        // permission was granted. If only one of the two was granted, mCropImage stays true.
        if (requestCode == REQUEST_STORAGE && (grantResults.length != 2 || (grantResults[0] != PackageManager.PERMISSION_GRANTED && grantResults[1] != PackageManager.PERMISSION_GRANTED))) {
            mCropImage = false;
        }
    }

    /**
     * Handles two steps. Without cropping, the picked picture is uploaded at once. With cropping,
     * the pick is copied to temp.jpg in the app's external files folder and sent to the crop
     * screen, and that screen's result (PICK_FROM_GET) triggers the upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        boolean get = false;
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_FROM_GALLERY) {

                if (!mCropImage) {
                    mUri = intent.getData();
                    get = true;
                } else {
                    mUri = intent.getData();

                    // The crop screen is given a file URI, so the picked content URI is first
                    // turned into a file path to copy from.
                    String realPathFromURI = getRealPathFromUri(this, mUri);

                    Intent dataIntent = new Intent("com.android.camera.action.CROP");
                    File dir = this.getExternalFilesDir(null);
                    File outFile = new File(dir,  "temp.jpg");
                    try {
                        fileCopy(realPathFromURI, outFile.getPath());
                        // mUri now points at the copy, which the crop screen overwrites with its
                        // output through EXTRA_OUTPUT.
                        mUri = Uri.fromFile(outFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mCropImage = false;
                        // When the copy fails, cropping is turned off for the rest of this screen
                        // and the original pick is uploaded as it is.
                        mUri = intent.getData();
                        get = true;
                    }

                    if (!get) {
                        dataIntent.setDataAndType(mUri, "image/*");
                        dataIntent.putExtra("crop", "true");
                        dataIntent.putExtra("aspectX", 1);
                        dataIntent.putExtra("aspectY", 1);
                        // Asks for a square 300×300 crop, written back to the file rather than
                        // returned in the intent.
                        dataIntent.putExtra("outputX", 300);
                        dataIntent.putExtra("outputY", 300);
                        dataIntent.putExtra("return-data", false);
                        dataIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                        startActivityForResult(dataIntent, PICK_FROM_GET);
                    }
                }

            } else if (requestCode == PICK_FROM_GET) {
                get = true;
            }
        } else {
            // A cancelled or failed crop still uploads the uncropped copy at mUri. A cancelled
            // gallery pick uploads nothing.
            get = requestCode == PICK_FROM_GET;
        }

        if (get) {
            try (InputStream in = getContentResolver().openInputStream(mUri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A file that does not decode as a picture is not uploaded.
                if (bitmap == null) return;
                // The picture is scaled to exactly 300×300 without keeping its aspect ratio. For
                // example, a 600×400 picture is scaled by 0.5 across and 0.75 down.
                mUploadBitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, false);
                // A command 13 reply refreshes the UI with the new picture.
                new HttpJson(this).QureyQureyAccountPicture(this, MainActivity.gUseInfo.accountInfo.phone, mUploadBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a picked URI into a filesystem path, or returns null when none is found. Before KitKat
     * the URI is queried directly; later versions handle document URIs first.
     */
    public static String getRealPathFromUri (final Context context, final Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return getRealPathFromUriBelowAPI19(context, uri);
        } else {
            return getRealPathFromUriAboveApi19(context, uri);
        }
    }

    private static String getRealPathFromUriBelowAPI19(Context context, Uri uri){
        return getDataColumn(context, uri, null, null);
    }

    /**
     * A media document looks up the images table by the ID after the colon, so "image:42" gives
     * "42". A downloads document appends its numeric ID to the public downloads URI. Other
     * document URIs yield null, non-document content URIs are queried directly, and file URIs
     * return their path.
     */
    private static String getRealPathFromUriAboveApi19(Context context, Uri uri) {

        String filePath = null;

        if (DocumentsContract.isDocumentUri(context, uri)) {

            // Will return "image:x*"
            String wholeID = DocumentsContract.getDocumentId(uri);

            if (isMediaDocument(uri)) {
                // Split at colon, use second item in the array
                String id = wholeID.split(":")[1];

                String selector = MediaStore.Images.Media._ID + "=?";

                filePath = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selector, new String[]{id});
            } else if (isDownloadsDocument(uri)) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(wholeID));

                filePath = getDataColumn(context, contentUri, null, null);
            }
        }  else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return filePath;
    }

    /**
     * Reads the DATA column of the first row matched by uri and the optional selection. It returns
     * null when there is no cursor, no row, or the query throws, and it closes any cursor that was
     * opened.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {

        Cursor cursor = null;
        String column = MediaStore.Images.Media.DATA;
        String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (Exception e) {
            // A failed lookup yields a null path
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }


    public static boolean fileExists(String filePath) {
        File file = new File(filePath);
        return (file.exists());
    }

    /**
     * Copies src to desc in 1024-byte chunks, overwriting desc. It returns false without creating
     * desc when src does not exist, and true after a full copy. Read and write errors propagate as
     * IOException.
     */
    public static boolean fileCopy(String src, String desc) throws IOException {

        if (!fileExists(src)) {
            return false;
        }

        FileInputStream fi = new FileInputStream(new File(src));
        int readByte = 0;
        byte[] buffer = new byte[1024];
        FileOutputStream fo = new FileOutputStream(new File(desc));
        while ((readByte = fi.read(buffer)) != -1) {
            fo.write(buffer, 0, readByte);
        }
        fi.close();
        fo.close();

        return true;
    }

    /**
     * Ignored while a request is still pending. City, area and sex were already written by the
     * spinner listeners, so only name and birthday are copied here before the whole persion record
     * is sent.
     */
    public void onClickApply(View v) {
        if (mTaskUpdateProgress.mShow) {
            return;
        }
        mTaskUpdateProgress.show(HttpJson.waitTimeout);
        MainActivity.gUseInfo.accountInfo.persion.birthday = mbrithday.getText().toString();
        MainActivity.gUseInfo.accountInfo.persion.name = mName.getText().toString();

        new HttpJson(this).QureyQureyAccountModify(this, MainActivity.gUseInfo.accountInfo.phone, MainActivity.gUseInfo.accountInfo.persion);
    }

    /**
     * Replies for commands other than 12, 13 and 14 are ignored and leave the progress dialog as
     * it is.
     */
    @Override
    public void QueryOK(int command, String message) {

        if (command == HttpJson.cmdQureyAccountModify14) { //儲存修改信息
            // Posted through mHandler, which was created in onCreate on the main thread. The UI
            // work therefore runs there whatever thread calls back. Commands: 14 save, 12 profile
            // query, 13 picture upload.
            mHandler.post(new Runnable() {
                public void run() {
                    // Confirms the save ("modification complete") and then closes the progress
                    // dialog.
                    String msgDlg = String.format("\n\n\n修改完成 ！");
                    new ShowMessageBox(PersonInfoSettingActivity.this).onShow(msgDlg);
                    mTaskUpdateProgress.close();
                }
            });
        } else if (command == HttpJson.cmdQureyAccountInfo12) { //查詢個人資料
            mHandler.post(new Runnable() {
                public void run() {
                    UpdateUI();
                    mTaskUpdateProgress.close();
                }
            });
        } else if (command == HttpJson.cmdQureyAccountPicture13) {
            mHandler.post(new Runnable() {
                public void run() {
                    UpdateUI();
                    mTaskUpdateProgress.close();
                }
            });
        }
    }

    @Override
    public void QueryFail(String msg) {
        // The reason is kept in a field and read only when the runnable runs. If a second failure
        // arrives before the first runnable runs, both dialogs show the later reason.
        mhttpMsg = msg;
        mHandler.post(new Runnable() {
            public void run() {
                String msgDlg = String.format("\n\n修改失敗 ！\n\n失敗原因:\n   %s" ,mhttpMsg);
                ShowMessageBox msgbox = new ShowMessageBox(PersonInfoSettingActivity.this);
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
