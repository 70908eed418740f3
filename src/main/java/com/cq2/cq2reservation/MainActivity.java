/*
 * This is the main menu screen of the reservation app. It opens the other screens from its
 * buttons, keeps a rough device position in static fields, and drives a chain of server queries.
 * On each resume it shows a progress indicator, starts a one-shot location request plus a polling
 * runnable, and sends a login query. Results come back through QueryOK or QueryFail, which post
 * their work onto mHandler. A successful login leads to a promotion query, and the promotion
 * result may open the promotion screen. The public static fields such as gUseInfo, glat, glng and
 * gstore_list belong to the class, so their values outlive any one instance.
 */
package com.cq2.cq2reservation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements IHttpCallback, ShowMessageBox.OnClickListener  {
    /**
     * Created on the first onCreate and reused after that; each later onCreate only points its
     * mContext at the new activity.
     */
    public static UserInfo gUseInfo;
    public static boolean activityMainCreated = false;
    /**
     * Passed to the asyncTaskUpdateProgress constructor in onCreate.
     */
    public static final int WAIT_PRG_TIME = 300;

    /**
     * Set to false when the location permission result is denied or cancelled; after that,
     * onResume skips all location work, and the store button no longer warns about a missing fix.
     */
    private boolean ENABLE_GPS = true;
    private final boolean DBG_SHOW_GPS = false;

    /**
     * Request code passed to requestPermissions in runnableGPS and matched again in
     * onRequestPermissionsResult.
     */
    final int REQUEST_LOCATION = 12345;

    /**
     * Earth radius in meters, used by gps2m to turn the central angle into a distance.
     */
    private final double EARTH_RADIUS = 6378137.0;
    private String mhttpMsg;

    public AppCompatActivity activityMain;
    public asyncTaskUpdateProgress mTaskUpdateProgress;

    /**
     * The current position is kept as strings and parsed with Double.valueOf wherever a number is
     * needed. These starting values are the fallback position when no fix is obtained, and
     * SetLocal overwrites them with each new location.
     */
    public static String glat = "24.9937063";
    public static String glng = "121.5230277";

    private LocationManager locationManager;
    private Handler mHandler;
    /**
     * The constructor replaces this with a new empty list each time a MainActivity is built;
     * FindStoreInfo searches it.
     */
    public static List<StoreInfo> gstore_list;

    /**
     * SetLocal sets this to true when the device has moved more than 400 meters from the stored
     * position; nothing in this class clears it.
     */
    public static boolean gUpdateStroeInfo = false;

    public static StoreInfo gSelectedStroe; //使用者目前選取的髮廊資訊
    public static Designer  gSelectedDesigner; //使用者目前選取的髮型設計師資訊
    /**
     * Reset to false in onResume before live updates are requested, and set true on the first fix;
     * while it is true, runnableGPS tries the GPS provider's last location first.
     */
    private boolean mGpsLock; //  GPS鎖定狀態

    //目前GPS 裝置位置
    Location mlocation;

    /**
     * Linear search of gstore_list for the first store whose ID equals id; returns null when
     * nothing matches or the list is empty.
     */
    public static StoreInfo FindStoreInfo(String id)
    {
        for(int i = 0; i < gstore_list.size(); i++) {
            if (gstore_list.get(i).ID.equals(id)) {
                return gstore_list.get(i);
            }
        }

        return null;
    }

    /**
     * Holds an account, date, amount and type, set only by its constructor; because it is an inner
     * class, each instance needs an enclosing MainActivity.
     */
    public class Transaction {
        String account;
        String date;
        int amount;
        int type;

        public Transaction(String account, String date, int amount, int type)
        {
            this.account  = account;
            this.date = date;
            this.amount = amount;
            this.type = type;
        }
    };

    /**
     * Points activityMain at this instance, which the click handlers and result handlers later use
     * to build intents and HttpJson objects.
     */
    public MainActivity() {
        activityMain = this;
        gstore_list = new ArrayList<StoreInfo>();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a yes/no confirmation instead of leaving; returning true consumes the key, so
        // the default back handling does not run.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            ShowMessageBox msgBox =  new ShowMessageBox(this);
            msgBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                @Override
                public void onMsgBoxClick() {
                    // Stops location updates and closes the progress indicator before finishing,
                    // then ends the whole process with System.exit.
                    locationManager.removeUpdates(locationListener);
                    mTaskUpdateProgress.close();
                    MainActivity.this.finish();
                    System.exit(0);
                }
            });
            msgBox.onShowYesNo(getString(R.string.exit_check), getString(R.string.exit_msg));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The action bar home button does the same cleanup as the back dialog and finishes
            // this screen, but does not exit the process.
            case android.R.id.home:

                locationManager.removeUpdates(locationListener);
                mTaskUpdateProgress.close();
                MainActivity.this.finish();

                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Static flag set once the main screen has been created; this class never resets it.
        activityMainCreated = true;

        // Inflate your custom layout
        final View actionBarLayout = getLayoutInflater().inflate(
                R.layout.action_bar,
                null);

        // Set up your ActionBar
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // The title becomes the activity title plus " v" plus versionName, so version 2.1 gives
        // "<title> v2.1". If the package lookup throws, only the plain title is shown.
        TextView textviewTitle = (TextView) actionBarLayout.findViewById(R.id.actionbar_title);


        getSupportActionBar().setCustomView(actionBarLayout, params);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
            textviewTitle.setText(getTitle() +" v" + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            textviewTitle.setText(getTitle());
        }



        if (gUseInfo == null) {
            gUseInfo = new UserInfo(this);
        }
        else
        {
            gUseInfo.mContext = this;
        }

        mTaskUpdateProgress = new asyncTaskUpdateProgress(activityMain, WAIT_PRG_TIME);

        // All seven menu buttons share the MyClick listener, which branches on the view id.
        Button button = (Button) findViewById(R.id.buttonStore);
        button.setOnClickListener(MyClick);

        button = (Button) findViewById(R.id.buttonMyLove);
        button.setOnClickListener(MyClick);

        button = (Button) findViewById(R.id.buttonPersonData);
        button.setOnClickListener(MyClick);

        button = (Button) findViewById(R.id.buttonRecords);
        button.setOnClickListener(MyClick);

        button = (Button) findViewById(R.id.buttonNews);
        button.setOnClickListener(MyClick);

        button = (Button) findViewById(R.id.buttonPrize);
        button.setOnClickListener(MyClick);

        button = (Button) findViewById(R.id.buttonPrizeRecord);
        button.setOnClickListener(MyClick);


        // The Handler is created while onCreate runs on the main thread, so it posts to that
        // thread's looper. onResume, the location callbacks and the query results all rely on this
        // Handler and on locationManager being set here.
        mHandler =  new Handler() ;
        locationManager =  (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    }

    //兩個地點之間的距離
    //參數：（位置１緯度、位置１經度 ） ， （位置２緯度、位置２經度）
    //傳回: 距離公尺
    private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
        // Haversine formula: convert to radians, compute the central angle s, then scale it by
        // EARTH_RADIUS. For example, points 0.01 degrees of latitude apart give s ≈ 0.0001745 rad,
        // which is about 1113.19 meters.
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) +
                Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
        s = s * EARTH_RADIUS;
        // Math.round returns a long and 10000 is an int, so this is integer division and the
        // result is whole meters; 1113.19 becomes 1113.0.
        s = Math.round(s * 10000) / 10000;
        return s;
    }

    /**
     * Ignores a null location. Otherwise it measures from the previously stored glat/glng to the
     * new fix, logs both positions, stores the fix as the current position, and raises
     * gUpdateStroeInfo when the move exceeds 400 meters. A move of 1113 meters sets the flag; a
     * move of 300 meters does not.
     */
    void SetLocal(Location location) {

        if(location != null) {
            double distance = gps2m(
                    location.getLatitude(),
                    location.getLongitude(),
                    Double.valueOf(glat),
                    Double.valueOf(glng)
            );

            Log.e("SetLocal GPS org ", "經度:" + glng + ", 緯度:" + glat +"\n 距離:" + (int) distance);


            Log.e("SetLocal GPS new", "經度:" + location.getLongitude() + ", 緯度:" + location.getLatitude() +"\n 距離:" + (int) distance);
            glat = String.valueOf(location.getLatitude());
            glng = String.valueOf(location.getLongitude());

            if (distance > 400.0)
                gUpdateStroeInfo = true;


            mlocation = location;

        }
    }

    /**
     * Serves the live request made in onResume. The first fix sets mGpsLock, is stored through
     * SetLocal, and then unregisters the listener, so later updates from that request are not
     * handled.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.e("onLocationChanged GPS", "經度:" + location.getLongitude() + ", 緯度:" + location.getLatitude());

            mGpsLock = true;

            SetLocal(location);
            locationManager.removeUpdates(locationListener);
        }

        // The status and provider callbacks only log.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("GPS", "onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e("GPS", "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e("GPS", "onProviderDisabled");
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The request asks for fine and coarse location together. A two-element result with
            // either one granted restarts runnableGPS. An empty (cancelled) or fully denied result
            // sets the stored coordinates as the location and turns GPS use off.
            case REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                        grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    mHandler.post(runnableGPS);

                } else {

                    //非使用GPS 自動設定目前參數
                    mlocation = createNewLocation(Double.valueOf(glng), Double.valueOf(glat));

                    ENABLE_GPS = false;

                }

                return;
            }
        }
    }

    /**
     * Takes longitude first, then latitude, and builds a Location with only those two values set
     * under a fixed provider name. It is used as the fallback when no real fix exists.
     */
    public Location createNewLocation(double lng, double lat) {
        Location l = new Location("dummyprovider");
        l.setLongitude(lng);
        l.setLatitude(lat);
        return l;
    }

    /**
     * Polls for a position. Without either location permission, it asks for both and returns, and
     * onRequestPermissionsResult reposts it once permission is granted. Otherwise it takes a last
     * known location: GPS first only after a fix has locked, then network, then GPS. The result is
     * passed to SetLocal.
     */
    private Runnable runnableGPS = new Runnable() {
        @Override
        public void run() {

            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                }, REQUEST_LOCATION);

                return;
            }


            Location location = null;

            // Both caught exceptions are swallowed without a repost, so either one ends the
            // polling.
            try {

                    boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean  network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // With neither provider enabled it returns without reposting, so polling stops
                    // until the next onResume.
                    if(!gps_enabled && !network_enabled) return;

                    if(mGpsLock && gps_enabled)
                       location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);


                    if(location == null && network_enabled)
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if(location == null && gps_enabled)
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    SetLocal(location);

                    // Retries every 2000 ms with no limit until some last known location exists.
                    if(location == null)
                        mHandler.postDelayed(runnableGPS, 2000);

            } catch (SecurityException e) {
            } catch (IllegalArgumentException e) {
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    ;
    @Override
    protected void onResume() {
        super.onResume();

        // Shown on every resume. It is closed later by QueryFail, by the promotion result, or when
        // a login message is shown.
        mTaskUpdateProgress.show(HttpJson.waitTimeout);

        if(ENABLE_GPS) {
            // Live GPS updates are requested only when both permissions are granted, at most every
            // 2000 ms or 10 meters. mGpsLock is reset first so runnableGPS does not favour an
            // older GPS fix.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                mGpsLock = false;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);

                // Unregisters the listener after 20 seconds, ending the live request even if no
                // fix arrived.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        locationManager.removeUpdates(locationListener);
                    }
                },20000);

            }
            // runnableGPS runs 100 ms later whether or not live updates were requested, so a
            // missing permission gets asked for from there.
            if(ENABLE_GPS)
               mHandler.postDelayed(runnableGPS, 100);
        }

        HttpJson httpJson = new HttpJson(this);
        // Logs in again on every resume. The result arrives in QueryOK with command 1.
        httpJson.QueryLogin(this, gUseInfo.accountInfo.phone, gUseInfo.accountInfo.password, gUseInfo.accountInfo.deviceID);
    }


    /**
     * Opens the reservation records screen; QueryOK posts it once the reservation list query
     * succeeds.
     */
    final Runnable runnableQueryReservationList = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(MainActivity.this, RecordsReservationActivity.class);
            MainActivity.this.startActivity(intent);
        }
    };

    private View.OnClickListener MyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while the progress indicator is showing, so a second screen or
            // query cannot start during a pending one.
            if(mTaskUpdateProgress.mShow) return;

            Intent intent;
            switch (v.getId()) {
                case R.id.buttonStore:
                    // With no location and GPS use still on, the stored coordinates become the
                    // location, and the store screen opens only after the message is dismissed.
                    // Both providers on gives the cannot-locate text; otherwise at least one is
                    // off and the text asks to turn location on. With a location present, or GPS
                    // use off, the screen opens at once.
                    if(mlocation == null && ENABLE_GPS) {
                        ShowMessageBox msgbox = new ShowMessageBox(MainActivity.this);
                        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean  network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        String msg = (network_enabled && gps_enabled ) ? "\n\n 無法定位 !\n所以無法確定附近店點": "\n\n 定位失敗 !\n未開啟GPS、Wi-Fi或行動定位，\n 所以無法確定附近店點。" ;

                        //非使用GPS 自動設定目前參數
                        mlocation = createNewLocation(Double.valueOf(glng), Double.valueOf(glat));


                        msgbox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                            @Override
                            public void onMsgBoxClick() {
                                mTaskUpdateProgress.show();
                                MainActivity.this.startActivity(new Intent(activityMain, StoreTabViewActivity.class));
                            }
                        });
                        msgbox.onShow(msg);
                    }
                    else {
                        mTaskUpdateProgress.show();
                        MainActivity.this.startActivity(new Intent(activityMain, StoreTabViewActivity.class));
                    }
                    break;
                case R.id.buttonMyLove:
                    mTaskUpdateProgress.show();
                    intent = new Intent(activityMain, ReservationDesignerListActivity.class);
                    intent.putExtra("type", ReservationDesignerListActivity.typeMyLoveDesigners);
                    MainActivity.this.startActivity(intent);
                    break;
                case R.id.buttonPersonData:
                    mTaskUpdateProgress.show();
                    intent = new Intent(activityMain, PersonSettingActivity.class);
                    MainActivity.this.startActivity(intent);
                    break;
                case R.id.buttonRecords:
                    // Uses the longer HttpJson.waitTimeout because the screen opens only when the
                    // query answers.
                    mTaskUpdateProgress.show(HttpJson.waitTimeout);
                    {
                        HttpJson httpJson = new HttpJson(activityMain);
                        // The records screen opens from QueryOK (command 8), not here.
                        httpJson.QueryReservationList(MainActivity.this, gUseInfo.accountInfo.phone);
                    }
                    break;

                case R.id.buttonPrize:
                    // Hands the link to whichever app handles ACTION_VIEW for it, without a query
                    // or a progress indicator.
                    Uri uri = Uri.parse("https://www.facebook.com/examplesalon");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    MainActivity.this.startActivity(intent);


                break;

                case R.id.buttonPrizeRecord:
                    // The prize record screen opens from QueryOK (cmdQueryExchangePrize20) once
                    // this query succeeds.
                    mTaskUpdateProgress.show(HttpJson.waitTimeout);
                    new HttpJson(activityMain).QueryPrizeList(MainActivity.this, gUseInfo.accountInfo.phone);
                    break;

                case R.id.buttonNews:
                {
                    mTaskUpdateProgress.show(HttpJson.waitTimeout);

                    gUseInfo.promtionInfoList2.clear();

                    HttpJson httpJson = new HttpJson(activityMain);
                    httpJson.QueryPromotion(MainActivity.this, gUseInfo.accountInfo.phone);
                }
                break;
            }
        }
    };

    /**
     * Dispatches on the finished query's command number through independent ifs. Each branch posts
     * its work to mHandler, so activities and dialogs are started on the main thread.
     */
    @Override
    public void QueryOK(final int command, String message)
    {
        // 查詢中獎紀錄完成
        if(command == HttpJson.cmdQueryExchangePrize20) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, RecordsPrizeActivity.class);
                    MainActivity.this.startActivity(intent);
                }
            });
        }

        // 查詢預約紀錄完成
        if(command == HttpJson.cmdQueryReservationList8) {
            mHandler.post(runnableQueryReservationList);
        }

        // 查詢優惠訊息完成
        if(command == HttpJson.cmdQureyPromotion17) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress indicator shown by the news button or on resume, then
                    // opens the promotion screen only when CheckPromtionInfo returns false.
                    mTaskUpdateProgress.close();

                    if(!gUseInfo.CheckPromtionInfo()) {
                        Intent intent = new Intent(MainActivity.this, PromotionActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                }
            });
        }

        // 登入完成
        if(command == HttpJson.cmdQueryLogin1)
        {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A non-empty login message is shown first, with each ';' turned into a line
                    // break ("a;b" shows as two lines). In that case the promotion query is sent
                    // only after the user dismisses the message. With no message the query is sent
                    // at once, and the progress indicator stays open until its result.
                    if(!gUseInfo.accountInfo.userMsg.isEmpty()) {
                        mTaskUpdateProgress.close();

                        String msg = "\n\n";
                        msg += gUseInfo.accountInfo.userMsg.replace(";", "\n");

                        ShowMessageBox msgBox = new ShowMessageBox(MainActivity.this);
                        msgBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                            @Override
                            public void onMsgBoxClick() {
                                //清除使用者訊息
                                gUseInfo.accountInfo.userMsg = "";

                                HttpJson httpJson = new HttpJson(activityMain);
                                httpJson.QueryPromotion(MainActivity.this, gUseInfo.accountInfo.phone);
                            }
                        });
                        msgBox.onShow(msg);
                    } else {
                        HttpJson httpJson = new HttpJson(activityMain);
                        httpJson.QueryPromotion(MainActivity.this, gUseInfo.accountInfo.phone);
                    }
                }
            });
        }
    }

    @Override
    public void QueryFail(final String errMessage) {
        // Kept in a field because the posted runnable reads it later, when it builds the dialog
        // text.
        mhttpMsg = errMessage;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTaskUpdateProgress.close();
                final String msg = String.format("\n\n開啟失敗 ！\n\n失敗原因:\n   %s", mhttpMsg);
                final ShowMessageBox msgbox =  new ShowMessageBox(MainActivity.this);
                // The listener is empty, so dismissing the failure dialog triggers no further
                // action.
                msgbox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                    @Override
                    public void onMsgBoxClick() {

                    }
                });
                msgbox.onShow(msg);
            }
        });
    }

    /**
     * Required by ShowMessageBox.OnClickListener; the dialogs here pass their own anonymous
     * listeners instead, so this body is empty.
     */
    @Override
    public void onMsgBoxClick() {

    }

    public void onHide(View view) {
    }


}
