/*
 * Sends the app's booking-service requests over HTTP with OkHttp and turns the replies into shared
 * state held in MainActivity's static fields. Each public query method stores the caller's
 * IHttpCallback, its command number and a one-off IparseJSON parser in instance fields, builds a
 * form or multipart body, and posts it through Send or SendS1. The reply arrives on mCallback,
 * which splits the body with GetJSON into payload, marker, status and message, runs the stored
 * parser on the payload, and reports QueryOK or QueryFail. Because those three fields are shared,
 * an instance serves one outstanding query at a time: starting another before the reply replaces
 * the values that reply will be handled with.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one OkHttpClient plus the per-query state (callback, command, parser) that the
 * asynchronous reply handler reads back.
 */
public class HttpJson {
    /**
     * Command numbers: Send puts each into the endpoint name index<N>.aspx, e.g. 3 gives
     * index3.aspx, and onResponse hands the same number back through QueryOK so a shared callback
     * can tell which query finished.
     */
    final public static int cmdQueryLogin1 = 1;
    final public static int cmdQueryGetNewPassword2 = 2;
    final public static int cmdQueryStore3 = 3;
    final public static int cmdQueryDesignerList4 = 4;
    final public static int cmdQueryDesignerScheduleDays5 = 5;
    final public static int cmdQueryDesignerScheduleTime6 = 6;
    final public static int cmdQueryReservationDesigner7 = 7;
    final public static int cmdQueryReservationList8 = 8;
    final public static int cmdQueryReservationCheckout9 = 9;
    final public static int cmdQueryCheckoutFinish10 = 10;
    final public static int cmdQueryPasswordModify11 = 11;
    final public static int cmdQureyAccountInfo12 = 12;
    final public static int cmdQureyAccountPicture13 = 13;
    final public static int cmdQureyAccountModify14 = 14;
    final public static int cmdQureyRecordsDeposit15 = 15;
    final public static int cmdQureyRecordsCost16 = 16;
    final public static int cmdQureyPromotion17 = 17;
    final public static int cmdQueryLoginNew18 = 18;
    final public static int cmdQueryExchangePrize20 = 20;

    final public static int waitTimeout = 3000;

    /**
     * One client serves all queries; calls are enqueued, so requests and their callbacks run on
     * OkHttp's worker threads rather than the caller's thread.
     */
    OkHttpClient client = new OkHttpClient();
    /**
     * Default base address, replaced in the constructor when the cq2.server system property is
     * set; Send and QueryDesignerList append a further "/" and the endpoint name.
     */
    String mUrl = "https://reservation.example/frmGetPOSTData/";
    /**
     * Set by each query before sending; Send uses it to pick the endpoint and onResponse returns
     * it in QueryOK.
     */
    int mCommand;
    Context mContext;
    /**
     * Receives the result of the most recent query; mCallback reads it whenever any reply or
     * failure arrives.
     */
    IHttpCallback mHttpCallbck;

    /**
     * Keeps the context and, when the JVM system property cq2.server is set, uses its value as the
     * base address instead of the default.
     */
    public HttpJson(Context context) {
        mContext = context;
        mUrl = System.getProperty("cq2.server", mUrl);
    }

    /**
     * Splits a reply of the form payload$HH$status$message by searching backwards for the last
     * three '$' characters. For "[{...}]$HH$1$done" the tail from the third-last '$' is
     * "$HH$1$done", split gives ["", "HH", "1", "done"], and slot 0 is then replaced with the
     * payload "[{...}]". Returns null when fewer than three markers are found or the second slot
     * is not HH.
     */
    public static String [] GetJSON(String input)
    {
        String[] phases;
        int pos1, pos2, pos3;

        // Subtracting 1 makes the next search start before this '$' so the same one is not found
        // again; no '$' at all, or one only at index 0, gives a negative value and null.
        pos1 = input.lastIndexOf('$') -1 ; // 最後一個$
        if (pos1 < 0)
            return null;

        pos2 = input.lastIndexOf('$', pos1) -1 ; // 前一個$
        if (pos2 < 0)
            return null;

        // Unlike the two searches above, this index is kept as found, because the tail must begin
        // at this '$'.
        pos3 = input.lastIndexOf('$', pos2) ; // 更前一個$
        if (pos3 < 0)
            return null;

        String tails = input.substring(pos3);

        // The leading '$' yields an empty slot 0; String.split drops trailing empty strings, so a
        // reply ending "$HH$1$" gives only three slots, which is why onResponse checks the length
        // before reading slot 3.
        phases = tails.split("\\$");
        if (!phases[1].equals("HH"))
            return null;

        // Slot 0 is overwritten with everything before the markers, which is the JSON text the
        // parsers read.
        phases[0] = input.substring(0, pos3);

        return  phases;
    }

    /**
     * Posts the body to the base address plus /index<command>.aspx, e.g. command 12 posts to
     * .../index12.aspx; nothing is returned, the reply goes to mCallback.
     */
    public void Send(int command, RequestBody requestBody)
    {
        String strUrl = String.format("%s/index%d.aspx", mUrl, command);

        Request request = new Request.Builder()
                .url(strUrl)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(mCallback);
    }

    /**
     * Same as Send but with a URL built by the caller, for an endpoint whose name does not follow
     * the index<N>.aspx pattern.
     */
    public void SendS1(String url, RequestBody requestBody)
    {
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(mCallback);
    }

    /**
     * Logs in with account and password, also sending the fixed platform text Android, three
     * android.os.Build values and the token. On success the parser copies A01 and usermsg from the
     * first array element into the global account info.
     */
    public void QueryLogin(IHttpCallback callback,
                           String account,
                           String password,
                           String token)
    {
        // Both fields must be set before Send, since the reply handler reads them to route and
        // label the result.
        mHttpCallbck = callback;
        mCommand = cmdQueryLogin1;

        // A new parser is installed per query so the shared reply handler runs the one matching
        // the request just sent.
        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    JSONArray jsnArr = new JSONArray(json);
                    JSONObject myObj = jsnArr.getJSONObject(0);

                    // accountID is assigned before usermsg is read, so a reply lacking usermsg
                    // still leaves the new accountID set while the query reports failure.
                    MainActivity.gUseInfo.accountInfo.accountID = myObj.getString("A01");
                    MainActivity.gUseInfo.accountInfo.userMsg = myObj.getString("usermsg");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", account)
                .add("txta02", password)
                .add("txta03", "Android")
                .add("txta04", Build.DISPLAY)
                .add("txta05", Build.DEVICE)
                .add("txta06", Build.BRAND)
                .add("txta07", token)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Asks for a new password, sending the account string in both txta01 and txta02. A01, C01 and
     * C02 of the first element overwrite accountID, phone and password in that order, so a missing
     * later key leaves the earlier ones already updated.
     */
    public void QueryGetNewPassword(IHttpCallback callback,
                          String account)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryGetNewPassword2;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    JSONArray jsnArr = new JSONArray(json);
                    JSONObject myObj = jsnArr.getJSONObject(0);

                    MainActivity.gUseInfo.accountInfo.accountID = myObj.getString("A01");
                    MainActivity.gUseInfo.accountInfo.phone = myObj.getString("C01");
                    MainActivity.gUseInfo.accountInfo.password = myObj.getString("C02");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", account)
                .add("txta02", account)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Searches stores by position, name and type. The global store list is cleared before the body
     * is parsed, so malformed JSON leaves it empty, and an element missing any of the twelve keys
     * stops the loop with only the earlier stores added.
     */
    public void QueryStore(IHttpCallback callback,
                           String latitude,
                           String longitude,
                           String storeName,
                           String storeType)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryStore3;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    MainActivity.gstore_list.clear();

                    JSONArray jsnArr = new JSONArray(json);
                    for (int i = 0; i < jsnArr.length(); i++){
                        JSONObject myObj = jsnArr.getJSONObject(i);
                        StoreInfo mystore;

                        MainActivity.gstore_list.add(mystore = new StoreInfo(
                                myObj.getString("A01"),
                                myObj.getString("A01N"),
                                myObj.getString("C03"),
                                myObj.getString("C04"),
                                myObj.getString("C05"),
                                myObj.getString("lat"),
                                myObj.getString("lng"),

                                myObj.getString("distance"),
                                myObj.getString("C09"),
                                myObj.getString("C10"),
                                myObj.getString("C11"),
                                myObj.getString("maphttp")
                        ));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txtc06", latitude)
                .add("txtc07", longitude)
                .add("txtc03", storeName)
                .add("txtc01", storeType)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Fetches a store's designers and services from index4s1.aspx, built here and sent through
     * SendS1 instead of Send. The reply is one JSON object rather than an array, holding the
     * arrays storehairlist and servicelist.
     */
    public void QueryDesignerList(IHttpCallback callback,
                           String storeID)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryDesignerList4;

        String strUrl = String.format("%s/index%ds1.aspx", mUrl, mCommand);

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json) {
                try {
                    JSONArray jsnArr;

                    JSONObject myObjRoot = new JSONObject(json);

                    // Designers are cleared and refilled before services are touched, so an error
                    // inside servicelist leaves the new designers in place and the service list
                    // empty or partly filled.
                    MainActivity.gSelectedStroe.DesignerList.clear();

                    jsnArr = myObjRoot.getJSONArray("storehairlist");

                    for (int i = 0; i < jsnArr.length(); i++) {
                        JSONObject myObj = jsnArr.getJSONObject(i);
                        MainActivity.gSelectedStroe.AddDesigner(myObj);
                    }

                    MainActivity.gSelectedStroe.ServiceList.clear();

                    jsnArr = myObjRoot.getJSONArray("servicelist");

                    for (int i = 0; i < jsnArr.length(); i++) {
                        JSONObject myObj = jsnArr.getJSONObject(i);
                        MainActivity.gSelectedStroe.AddService(myObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", storeID)
                .build();

        SendS1(strUrl, formBody);
    }

    /**
     * Loads schedule days for a month and designer into the selected designer's DayList; the list
     * is cleared before the body is parsed, so a malformed reply leaves it empty.
     */
    public void QueryDesignerScheduleDays(IHttpCallback callback,
                                    String month,
                                    String designerID)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryDesignerScheduleDays5;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    MainActivity.gSelectedDesigner.DayList.clear();
                    JSONArray jsnArr = new JSONArray(json);
                    for (int i = 0; i < jsnArr.length(); i++){
                        JSONObject myObj = jsnArr.getJSONObject(i);

                        MainActivity.gSelectedDesigner.AddDay(myObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", month)
                .add("txta02", designerID)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Same pattern for time slots on one date: TimeList is cleared, then rebuilt from each array
     * element through AddTime.
     */
    public void QueryDesignerScheduleTime(IHttpCallback callback,
                                          String storeID,
                                          String designerID,
                                          String date)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryDesignerScheduleTime6;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    MainActivity.gSelectedDesigner.TimeList.clear();
                    JSONArray jsnArr = new JSONArray(json);
                    for (int i = 0; i < jsnArr.length(); i++){
                        JSONObject myObj = jsnArr.getJSONObject(i);

                        MainActivity.gSelectedDesigner.AddTime(myObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", storeID)
                .add("txta02", designerID)
                .add("txta03", date)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Books a slot with a designer; on success the first array element becomes
     * gUseInfo.lastReservation through GetReservstionInfo.
     */
    public void QueryReservationDesigner(IHttpCallback callback,
                                          String storeID,
                                          String employeeID,
                                          String accountID,
                                          String date,
                                          String time,
                                          String serviceCode)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryReservationDesigner7;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    // Reset first so a failed parse leaves null rather than the previous booking.
                    MainActivity.gUseInfo.lastReservation = null;
                    JSONArray jsnArr = new JSONArray(json);
                    JSONObject myObj = jsnArr.getJSONObject(0);
                    MainActivity.gUseInfo.lastReservation =
                            MainActivity.gUseInfo.GetReservstionInfo(myObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody;
        // An empty serviceCode omits txta06 altogether instead of sending an empty field.
        if (serviceCode.isEmpty()) {
            formBody = new FormBody.Builder()
                    .add("txta01", storeID)
                    .add("txta02", employeeID)
                    .add("txta03", accountID)
                    .add("txta04", date)
                    .add("txta05", time)
                    .build();
        } else {
            formBody = new FormBody.Builder()
                    .add("txta01", storeID)
                    .add("txta02", employeeID)
                    .add("txta03", accountID)
                    .add("txta04", date)
                    .add("txta05", time)
                    .add("txta06", serviceCode)
                    .build();
        }

        Send(mCommand, formBody);
    }

    /**
     * Rebuilds reservationList from every array element; clearing happens before parsing, so bad
     * JSON leaves the list empty.
     */
    public void QueryReservationList(IHttpCallback callback,
                                         String accountID)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryReservationList8;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    MainActivity.gUseInfo.reservationList.clear();
                    JSONArray jsnArr = new JSONArray(json);
                    for (int i = 0; i < jsnArr.length(); i++) {
                        JSONObject myObj = jsnArr.getJSONObject(i);

                        MainActivity.gUseInfo.AddReservationInfo(myObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", accountID)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Fetches checkout details for one reservation into selectedCheckout, reset to null first so a
     * failure leaves no stale checkout.
     */
    public void QueryReservationCheckout(IHttpCallback callback,
                                     String reservationID)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryReservationCheckout9;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    MainActivity.gUseInfo.selectedCheckout = null;
                    JSONArray jsnArr = new JSONArray(json);
                    JSONObject myObj = jsnArr.getJSONObject(0);

                    MainActivity.gUseInfo.selectedCheckout =
                            MainActivity.gUseInfo.GetReservstionCheckoutInfo(myObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", reservationID)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Changes the password; the server's C02 becomes the stored password, and Save runs only after
     * that read succeeds, so a reply without C02 skips both.
     */
    public void QueryPasswordModify(IHttpCallback callback,
                                  String accountID,
                                  String oldPassword,
                                    String newPassword)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryPasswordModify11;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    JSONArray jsnArr = new JSONArray(json);
                    JSONObject myObj = jsnArr.getJSONObject(0);

                    MainActivity.gUseInfo.accountInfo.password = myObj.getString("C02");

                    MainActivity.gUseInfo.accountInfo.Save();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", accountID)
                .add("txta02", oldPassword)
                .add("txta03", newPassword)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Loads the account's personal data by handing the first array element to SetPersonInfo.
     */
    public void QureyAccountInfo(IHttpCallback callback,
                                 String accountID)
    {
        mHttpCallbck = callback;
        mCommand = cmdQureyAccountInfo12;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    JSONArray jsnArr = new JSONArray(json);
                    JSONObject myObj = jsnArr.getJSONObject(0);
                    MainActivity.gUseInfo.SetPersonInfo(myObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", accountID)
                .build();

        Send(mCommand, formBody);
    }

    public void QureyQureyAccountPicture(IHttpCallback callback,
                                         String accountID,
                                         Bitmap bitmap)
    {
        mHttpCallbck = callback;
        mCommand = cmdQureyAccountPicture13;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    JSONArray jsnArr = new JSONArray(json);
                    JSONObject myObj = jsnArr.getJSONObject(0);
                    MainActivity.gUseInfo.accountInfo.persion.imageUrl =
                            "http://" + myObj.getString("C12");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail; the whole image is compressed into memory before the
        // request is built, so memory use grows with the bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, blob);

        String BOUNDARY="AaB03x";

        RequestBody requestBody =  new MultipartBody.Builder(BOUNDARY)
                .setType(MultipartBody.FORM)
                .addFormDataPart("txta01", accountID)
                .addFormDataPart("fuPlacePic", "1111.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), blob.toByteArray()))
                .build();

        Send(mCommand, requestBody);
    }

    /**
     * Sends the editable profile fields of person in txta02 to txta06 and, like QureyAccountInfo,
     * passes the server's returned record to SetPersonInfo.
     */
    public void QureyQureyAccountModify(IHttpCallback callback,
                                             String accountID,
                                        UserInfo.PersonInfo person)
    {
        mHttpCallbck = callback;
        mCommand = cmdQureyAccountModify14;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    JSONArray jsnArr = new JSONArray(json);
                    JSONObject myObj = jsnArr.getJSONObject(0);
                    MainActivity.gUseInfo.SetPersonInfo(myObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", accountID)
                .add("txta02", person.name)
                .add("txta03", person.sexy)
                .add("txta04", person.birthday)
                .add("txta05", person.city)
                .add("txta06", person.area)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Completes a checkout with an action and a rate. The reply's first element replaces
     * lastReservation and is then passed to SetLottery, so an exception from GetReservstionInfo
     * leaves lastReservation null and skips SetLottery.
     */
    public void QueryCheckoutFinish(IHttpCallback callback,
                                    String reservationId,
                                    String action,
                                    String rate)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryCheckoutFinish10;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    MainActivity.gUseInfo.lastReservation = null;
                    JSONArray jsnArr = new JSONArray(json);
                    JSONObject myObj = jsnArr.getJSONObject(0);
                    MainActivity.gUseInfo.lastReservation =
                            MainActivity.gUseInfo.GetReservstionInfo(myObj);
                    MainActivity.gUseInfo.SetLottery(myObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", reservationId)
                .add("txta02", action)
                .add("txta03", rate)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Reads a JSON object with two arrays: C11 of AppA037's first element goes to ReserveRemain,
     * then depositInfoList is cleared and rebuilt from AppB003N. ReserveRemain is set before the
     * list is touched, so a missing AppB003N updates the remainder but keeps the old list.
     */
    public void QueryRecordsDeposit(IHttpCallback callback,
                                    String accountId)
    {
        mHttpCallbck = callback;
        mCommand = cmdQureyRecordsDeposit15;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    JSONObject myObjRoot = new JSONObject(json);
                    JSONArray jsnArr = myObjRoot.getJSONArray("AppA037");
                    JSONObject myObj = jsnArr.getJSONObject(0);
                    MainActivity.gUseInfo.ReserveRemain = myObj.getString("C11");

                    MainActivity.gUseInfo.depositInfoList.clear();
                    jsnArr = myObjRoot.getJSONArray("AppB003N");
                    for (int i = 0; i < jsnArr.length(); i++) {
                        myObj = jsnArr.getJSONObject(i);
                        MainActivity.gUseInfo.AddRecordDeposit(myObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", accountId)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Rebuilds costInfoList from a top-level array; the list is cleared before parsing, so bad
     * JSON leaves it empty.
     */
    public void QueryRecordsCost(IHttpCallback callback,
                                    String accountId)
    {
        mHttpCallbck = callback;
        mCommand = cmdQureyRecordsCost16;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    MainActivity.gUseInfo.costInfoList.clear();

                    JSONArray jsnArr = new JSONArray(json);
                    for (int i = 0; i < jsnArr.length(); i++) {
                        JSONObject myObj = jsnArr.getJSONObject(i);
                        MainActivity.gUseInfo.AddRecordCost(myObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", accountId)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Here the array is parsed before the list is cleared, so malformed JSON keeps the previous
     * promotions; only a bad element part-way leaves a partial list.
     */
    public void QueryPromotion(IHttpCallback callback,
                               String accountId)
    {
        mHttpCallbck = callback;
        mCommand = cmdQureyPromotion17;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    JSONArray jsnArr = new JSONArray(json);
                    MainActivity.gUseInfo.promtionInfoList.clear();

                    for (int i = 0; i < jsnArr.length(); i++) {
                        JSONObject myObj = jsnArr.getJSONObject(i);
                        MainActivity.gUseInfo.AddPromotion(myObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", accountId)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Registers and logs in, sending the same fields as QueryLogin plus name, birthday, city and
     * area in txta08 to txta11; only A01 is read back, into accountID.
     */
    public void QueryLoginNew(IHttpCallback callback,
                           String account,
                           String password,
                           String token,
                              String name,
                              String birthday,
                              String city,
                              String area)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryLoginNew18;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    JSONArray jsnArr = new JSONArray(json);
                    JSONObject myObj = jsnArr.getJSONObject(0);

                    MainActivity.gUseInfo.accountInfo.accountID = myObj.getString("A01");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", account)
                .add("txta02", password)
                .add("txta03", "Android")
                .add("txta04", Build.DISPLAY)
                .add("txta05", Build.DEVICE)
                .add("txta06", Build.BRAND)
                .add("txta07", token)
                .add("txta08", name)
                .add("txta09", birthday)
                .add("txta10", city)
                .add("txta11", area)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Requests the prize list through the shared prize endpoint with an empty prize id and action
     * C.
     */
    public void QueryPrizeList(IHttpCallback callback,
                                  String accountId)
    {
        QueryExchangePrize(callback, accountId, "", "C");
    }

    /**
     * Same endpoint with a chosen prize id and action A; the reply again refreshes prizeInfoList.
     */
    public void QueryPrizeExchange(IHttpCallback callback,
                                    String accountId,
                                    String prizeId)
    {
        QueryExchangePrize(callback, accountId, prizeId, "A");
    }

    /**
     * Posts account, prize id and action to command 20. As in QueryPromotion the array is parsed
     * before prizeInfoList is cleared, so a malformed body keeps the old prizes.
     */
    public void QueryExchangePrize(IHttpCallback callback,
                                             String accountId,
                                   String prizeId,
                                   String action)
    {
        mHttpCallbck = callback;
        mCommand = cmdQueryExchangePrize20;

        mParseJSON = new IparseJSON() {
            @Override
            public Boolean parseJSON(String json)
            {
                try {
                    JSONArray jsnArr = new JSONArray(json);
                    MainActivity.gUseInfo.prizeInfoList.clear();
                    for (int i = 0; i < jsnArr.length(); i++) {
                        JSONObject myObj = jsnArr.getJSONObject(i);
                        MainActivity.gUseInfo.AddPrize(myObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        FormBody formBody = new FormBody.Builder()
                .add("txta01", accountId)
                .add("txta02", prizeId)
                .add("txta03", action)
                .build();

        Send(mCommand, formBody);
    }

    /**
     * Logs A01 and C03 of each element of a JSON array; a parse error is printed and otherwise
     * ignored, and nothing is returned.
     */
    private void parseJSON(String json) {
        try {
            JSONArray jsnArr = new JSONArray(json);
            for (int i = 0; i < jsnArr.length(); i++) {
                JSONObject myObj = jsnArr.getJSONObject(i);
                Log.d("JSON:", myObj.getString("A01") + "/" + myObj.getString("C03") + "/");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-query parser: takes the payload from GetJSON, writes it into shared state and returns
     * whether that worked; false turns a status-1 reply into a failure.
     */
    public interface IparseJSON {
        public Boolean parseJSON(String json);
    }
    IparseJSON mParseJSON;

    /**
     * Single OkHttp callback for all queries; it reads mCommand, mParseJSON and mHttpCallbck at
     * the moment the reply arrives, on an OkHttp worker thread.
     */
    Callback mCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // Transport failures such as no connection or a timeout report the connection-failed
            // message.
            mHttpCallbck.QueryFail("連線失敗");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException
        {
            try {
                // string() reads the whole body; an IOException while reading is reported as a
                // connection failure below.
                String[] phases = GetJSON(response.body().string());

                if (phases != null) {
                    // Success needs all three: the HH marker checked in GetJSON, status 1, and a
                    // parser returning true; slot 3, when present, is passed on as the success
                    // message, otherwise an empty string.
                    if (phases[2].equals("1")) {
                        if (mParseJSON.parseJSON(phases[0])) {
                            if (phases.length < 4)
                                mHttpCallbck.QueryOK(mCommand, "");
                            else
                                mHttpCallbck.QueryOK(mCommand, phases[3]);
                            return;
                        }
                    }
                }

                // No markers gives the data-error message; otherwise slot 3 is sent as the error,
                // or the parameter-error message when the reply ends after the status. This also
                // covers status 1 with a failed parse, e.g. "[]$HH$1$ok" for a query reading
                // element 0 reports ok as the error.
                if (phases == null) {
                    mHttpCallbck.QueryFail("資料的錯誤");
                } else if (phases.length < 4)
                    mHttpCallbck.QueryFail("參數傳送錯誤");
                else
                    mHttpCallbck.QueryFail(phases[3]);

            } catch (IOException e) {
                mHttpCallbck.QueryFail("連線失敗");
            }
        }
    };
}
