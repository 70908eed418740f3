/*
 * Holds the logged-in user's in-memory state: account and profile, reservation, deposit, cost,
 * promotion, prize and designer lists, filled by Add/Set methods that turn server JSON objects
 * into small inner record classes. Two parts are stored as JSON in the app's files directory: the
 * account settings, read by the AccountInfo constructor and rewritten by Save, and the designer
 * list, read by LoadDesigner at construction and rewritten by SaveDesigner. The constructor's
 * order matters, because AccountInfo's constructor and LoadDesigner both reach the files directory
 * through mContext, so mContext must be set before either runs.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo { 
	ArrayList<ReservationCheckoutInfo> reservationList;
	AccountInfo			accountInfo;
	String				ReserveRemain;
	List<Designer>      designerList;
	List<DepositInfo>   depositInfoList;				//已儲值
	List<CostInfo>      costInfoList;
	List<PromotionInfo> promtionInfoList;
	/**
	 * Snapshot of promtionInfoList, replaced by CheckPromtionInfo whenever the current list
	 * differs from it, so the next call can tell whether anything changed.
	 */
	List<PromotionInfo> promtionInfoList2;
	List<PrizeInfo> 	prizeInfoList;
	
	ReservationInfo		lastReservation; //最新的預約紀錄
	LotteryInfo			lotteryInfo; //最新的獎項設定
	
	ReservationCheckoutInfo selectedCheckout;
	/**
	 * AddPrize swaps this for the newly parsed prize whose KA01 matches, so a reloaded prize list
	 * keeps the selection pointing at current data.
	 */
	PrizeInfo selectedExchangePrize;
	Context				mContext;
	final String		designerFileName = "designers.json";
	
	//狀態 1預約中 2去結帳 3完成交易 4使用者取消 5設計師請假
	final static int status_Reservation1 = 1;
	final static int status_CheckoutToGo2 = 2;
	final static int status_CheckoutFinished3 = 3;
	final static int status_UserCancel4 = 4;
	final static int status_DesignerCanel5 = 5;
	/**
	 * Indexed directly by the status codes above, so code 3 maps to element 3; element 0 is an
	 * empty placeholder.
	 */
	final static String []ORDER_STATUS = new String []{"","預約中","去結帳","完成交易","使用者取消","設計師請假"};	

	public UserInfo(Context context)
	{
		mContext = context;
		reservationList = new ArrayList<ReservationCheckoutInfo>();
		accountInfo = new AccountInfo();
		designerList =  new ArrayList<Designer>();
		depositInfoList = new ArrayList<DepositInfo>();
		costInfoList = new ArrayList<CostInfo>();
		promtionInfoList = new ArrayList<PromotionInfo>();
		promtionInfoList2 = new ArrayList<PromotionInfo>();
		prizeInfoList = new ArrayList<PrizeInfo>();
		ReserveRemain = "0";
		accountInfo.deviceID = "1111";
		
		// Goes through AddDesigner(JSONObject), which appends without a duplicate check and
		// without writing the file back.
		LoadDesigner();
	}

	/**
	 * Every field gets a non-null default, so GetJson and Save can serialize a profile before a
	 * load or server reply fills it in.
	 */
	static class PersonInfo
	{
		public PersonInfo(){
			name = "";
			city = "";
			area = "";
			sexy = "M";
			birthday = "1975/11/18";
			address = "";
			imageUrl = "";
			remainReserve = "0";
		}
		String name;
		String city;
		String area;
		String sexy; 
		String birthday;
		String address;
		String imageUrl;
		String remainReserve;
	} 

	/**
	 * Account settings backed by cq2setting.json; it is an inner class because Load and Save need
	 * the outer mContext.
	 */
	class AccountInfo
	{
		private final static String settingFileName = "cq2setting.json";
		PersonInfo persion;
		String userMsg;
		String deviceID;
		String accountID;
		String phone;
		String password;
		String fakeKey;
		/**
		 * Load runs last, so the defaults above stay only when the settings file is missing,
		 * unreadable or lacks a required key.
		 */
		public AccountInfo() {
			persion = new PersonInfo();
			userMsg = "";
			accountID = "";
			phone ="";
			password = "1111";
			fakeKey = "jwrweklm,vm;maerji'oeujjfkd/@xe$";//前端存檔用假資料
			Load(); //每次開都讀取上次登入的資料 
		}
		
		/**
		 * The real password is not written under "password": that key gets fakeKey, and the
		 * password goes under "TestID" through DESUtil.encrypt. Load depends on this shape,
		 * treating a stored "password" equal to fakeKey as the sign that "TestID" must be
		 * decrypted.
		 */
		public JSONObject GetJson() throws JSONException{
			JSONObject reuslt = new JSONObject();
			reuslt.put("phone", phone); //電話名稱
			reuslt.put("password", fakeKey); //密碼
			reuslt.put("name", persion.name);
			reuslt.put("sexy", persion.sexy);
			reuslt.put("birthday", persion.birthday);
			reuslt.put("city", persion.city);
			reuslt.put("area",persion.area);
			reuslt.put("address", persion.address);
			reuslt.put("imageUrl", persion.imageUrl);
			reuslt.put("TestID", DESUtil.encrypt("CHANGEME", password));
			
			return reuslt;
		}
		/**
		 * Returns false when the file cannot be read or a required key is missing; fields assigned
		 * before the failing key keep their new values.
		 */
		Boolean Load()
		{
			File filesDir2 = mContext.getFilesDir();
			File myFile = new File(filesDir2, settingFileName);
			String jString;
			try {   //讀取使用者存檔
				FileInputStream myInputStream = new FileInputStream(myFile);
				// Sizes the buffer from available(), which a local file reports as its remaining
				// length, so one read takes the whole file.
				byte[] buffer = new byte[myInputStream.available()];
				myInputStream.read(buffer);
				myInputStream.close();
				jString = new String(buffer);
			} catch (IOException e) { 
				e.printStackTrace();
				return false;			 
			}
			try {
				
				JSONObject temp = new JSONObject(jString);
				phone = temp.getString("phone"); //電話名稱
				password = temp.getString("password"); //密碼
				persion.name = temp.getString("name");
				persion.sexy = temp.getString("sexy");
				persion.birthday = temp.getString("birthday");
				persion.city = temp.getString("city");
				persion.area = temp.getString("area");				
				// optString gives "" when the key is absent, so such files still load instead of
				// throwing.
				persion.address = temp.optString("address"); // older files have none
				persion.imageUrl = temp.getString("imageUrl");
				
				if(password.equals(fakeKey)){
					//加密資料 
					password = temp.getString("TestID");
					password = DESUtil.decrypt("CHANGEME", password);
				}
				else
				{ //將明碼改為加密存檔
					// A stored password that differs from fakeKey is taken as plain text, and Save
					// rewrites the file at once in the fakeKey plus "TestID" form.
					Save();
				}
				
			} catch (JSONException e) { 
				e.printStackTrace();
				return false;
			} 
			return true;
		}
		
		/**
		 * Overwrites the whole file (append false). JSON and I/O errors are only printed, so a
		 * caller cannot tell whether the write succeeded.
		 */
		void Save(){
			try {
				JSONObject temp = GetJson();  
				try {
			        File filesDir = mContext.getFilesDir();
			        File myFile = new File(filesDir, settingFileName);
			        FileWriter aWriter;
					aWriter = new FileWriter(myFile, false);
					aWriter.write(temp.toString());
					aWriter.flush();
					aWriter.close();
					
				} catch (IOException e) { 
					e.printStackTrace();
				} 
			} catch (JSONException e) { 
				e.printStackTrace();
			}
		}
		
	}
	
	public void AddPromotion(JSONObject data)throws JSONException
	{
		promtionInfoList.add( new PromotionInfo(data));
	}
	
	public void AddPrize(JSONObject data)throws JSONException
	{
		// temp is used only for the KA01 comparison; the list gets a second parse of the same
		// data, so a replaced selectedExchangePrize is a separate object from the list entry.
		PrizeInfo temp = new PrizeInfo(data);
		prizeInfoList.add( new PrizeInfo(data));
		if(selectedExchangePrize != null && temp.KA01.equals(selectedExchangePrize.KA01))
			selectedExchangePrize = temp;
		
		
	}
	
	public void SetLottery(JSONObject data) throws JSONException
	{
		lotteryInfo = new LotteryInfo(data);
	}
	
	class PromotionInfo{
		public PromotionInfo(String title, String imageUrl)
		{
			this.title = title;
			this.imageUrl = imageUrl;
		}
		
		public PromotionInfo(JSONObject data)throws JSONException
		{
			this.title = data.getString("C01");
			this.imageUrl = "http://"+ data.getString("C08");
		}
		
		//network
		String title;
		String imageUrl;		//圖片路徑
		String id;
	};
	
	class PrizeInfo{
		public PrizeInfo(JSONObject data)throws JSONException
		{
			KA01 = data.getString("KA01");
			PrizeName = data.getString("PrizeName");
			Mode = data.getString("Mode");
			EndDay = data.getString("EndDay");
			PrizeDay = data.getString("PrizeDay");
			httpImage = "http://"+ data.getString("httpImage");
			timeToWin = data.getString("winday");
		}
		/**
		 * Returns the seconds left until three minutes after PrizeDay, truncated by integer
		 * division. With PrizeDay 10:00:00 and now 10:01:00, the end is 10:03:00, which gives 120.
		 * Once that moment has passed the result is negative, and an unparsable PrizeDay returns
		 * -1.
		 */
		public long GetValidTime()
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.TAIWAN);
			try {
				Date d = simpleDateFormat.parse(PrizeDay);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(d);
				calendar.add(Calendar.MINUTE, 3);
				calendar.getTime();
				Date end = calendar.getTime();
				Date now = Calendar.getInstance().getTime();
				long second = (end.getTime()-now.getTime())/1000;
				return second;
				
			} catch (ParseException e) {
				return -1;
			}
		}
		
		//network
		String Mode;
		String KA01;	//參加單號
		String PrizeName;
		String EndDay;
		String PrizeDay; 
		String timeToWin;
		String httpImage;		//圖片路徑
	};  
	
	class LotteryInfo{
		public LotteryInfo(String name, String imageUrl)
		{
			this.name = name;
			this.imageUrl = imageUrl;
		}
		
		public LotteryInfo(JSONObject data)throws JSONException
		{
			this.name = data.getString("lotteryName");
			this.imageUrl = "http://"+ data.getString("lottery");
		}
		
		//network
		String name;
		String imageUrl;  
		
	};
 
	class ReservationInfo
	{ 
		public ReservationInfo(String reservationID, String stroeID, String designerName, String stroeName,int status, String time)
		{
			this.reservationID = reservationID;
			this.stroeID = stroeID;
			this.designerName = designerName;
			this.stroeName = stroeName;
			this.status = status;
			this.Time = time;
		}
		//後端伺服器
		public ReservationInfo(JSONObject data) throws JSONException
		{
			this.reservationID 	= data.getString("KA01");
			this.stroeID 		= data.getString("A02");
			this.designerName  	= data.getString("C03");
			this.stroeName 		= data.getString("C05");
			// C15 arrives as a string and must hold a decimal integer matching the status
			// constants above; Integer.valueOf throws NumberFormatException otherwise.
			this.status 		= Integer.valueOf(data.getString("C15"));
			this.Time 			= data.getString("C16");
		}
		
		//預約單號
		String reservationID;
		//店號
		String stroeID;
		//設計師
		String designerName;
		//店名
		String stroeName;
		//狀態 
		int status;
		//預約時間
		String Time;
		
	};
	
	/**
	 * Adds the store location and in-store service code; its JSON constructor needs lat, lng, Code
	 * and address besides the base keys.
	 */
	class ReservationCheckoutInfo extends ReservationInfo{ 
		public ReservationCheckoutInfo(String reservationID, String stroeID, String designerName, String stroeName,int status, String time)
		{
			super(reservationID,stroeID,designerName,stroeName,status,time);
		}
		//後端伺服器
		public ReservationCheckoutInfo(JSONObject data) throws JSONException
		{
			super(data);
			this.lat	= data.getString("lat");
			this.lng  	= data.getString("lng");
			this.serviceCode  	= data.getString("Code");
			this.storeAddress  	= data.getString("address");
		}
		
		//店內預約代碼
		String serviceCode;
		//店家地址
		String storeAddress;
		//店家經緯度_緯度
		String lat;//緯度
		//店家經緯度_經度
		String lng;  
	};
	
	class DepositInfo{
		public DepositInfo(String reserveValue,String deposit,String stroeName, String time){
			
			Time = time;
			StroeName = stroeName;  
			ReserveValue = reserveValue;
			Deposit = deposit;
		}
	
		public DepositInfo(JSONObject data)throws JSONException
		{ 
			Time 			= data.getString("C11");
			StroeName       = data.getString("C05");
			ReserveValue    = data.getString("C15");
			Deposit 		= data.getString("C09");
		}
		
		
		//儲值日期
		String Time;
		//儲值店名
		String StroeName;
		//ReserveValue
		String ReserveValue;
		//Deposit
		String Deposit;
	};
	
	class CostInfo{
		public CostInfo(String reservationID, String designerName,String stroeName, String time, String service){
			
			this.reservationID = reservationID;
			this.designerName = designerName;
			this.stroeName = stroeName;
			this.time = time;
			this.service = service;
		}
	
		public CostInfo(JSONObject data)throws JSONException
		{
			this.reservationID 	= data.getString("KA01");
			this.stroeName      = data.getString("C05");
			this.designerName 	= data.getString("C03"); 
			this.time 			= data.getString("C16");
			this.service  		= "剪法-1點";
			// isNull is true for both a missing key and a JSON null, so in either case the fixed
			// default service text stays.
			if(!data.isNull("Code"))
				this.service = data.getString("Code"); 
		} 
		
		
		//預約單號
		String reservationID;
		//設計師
		String designerName;
		//店名
		String stroeName;
		//預約時間
		String time;
		//服務單點
		String service;
	};
	
	public void AddRecordCost(JSONObject data) throws JSONException{
		CostInfo info = new CostInfo(data);
		costInfoList.add(info);
	}
	
	public void AddRecordDeposit(JSONObject data) throws JSONException{
		DepositInfo info = new DepositInfo(data);
		depositInfoList.add(info);
	}
	
	public ReservationInfo GetReservstionInfo(JSONObject data) throws JSONException
	{
		return new ReservationInfo(data);
	}
	
	public void AddReservationInfo(JSONObject data) throws JSONException
	{ 
		ReservationCheckoutInfo info = GetReservstionCheckoutInfo(data);
		reservationList.add(info);
	}
	
	public ReservationCheckoutInfo GetReservstionCheckoutInfo(JSONObject data) throws JSONException
	{
		return new ReservationCheckoutInfo(data);
	}
	
	/**
	 * Replaces persion with a fresh PersonInfo, so fields the server data lacks, such as address,
	 * go back to their defaults before Save writes the profile to the settings file.
	 */
	public PersonInfo SetPersonInfo(JSONObject data) throws JSONException
	{
		accountInfo.persion = new PersonInfo();
		accountInfo.persion.name = data.getString("C03");
		accountInfo.persion.sexy = data.getString("C04");
		accountInfo.persion.birthday = data.getString("C05");
		accountInfo.persion.city = data.getString("C08");
		accountInfo.persion.area = data.getString("C09");
		accountInfo.persion.imageUrl = "http://" + data.getString("C12");
		accountInfo.persion.remainReserve = data.getString("C11");
 
		accountInfo.Save();
		
		return accountInfo.persion;
		
	} 
	
	/**
	 * Returns true when the current list is empty, or when both lists have the same size and the
	 * same imageUrl at each position. Otherwise it copies the current list into promtionInfoList2
	 * and returns false. For example, with three current items and two stored, the result is
	 * false, the snapshot then holds three, and an unchanged next call returns true.
	 */
	public boolean CheckPromtionInfo(){
		boolean bEqual = true;
		if(promtionInfoList.size() == 0) return true;
		
		if(promtionInfoList.size() == promtionInfoList2.size()) {
			for (int i = 0; i < promtionInfoList.size(); i++) {
				if(promtionInfoList.get(i).imageUrl.equals(promtionInfoList2.get(i).imageUrl)==false) //任一筆不相同就判定不相同
				{
					bEqual = false;
					break;
				}
			}
		}
		else
			bEqual = false;
		
		if(bEqual == false) {
			promtionInfoList2.clear();
			for (int i = 0; i < promtionInfoList.size(); i++) {
				promtionInfoList2.add(promtionInfoList.get(i));
			}
		}
		
		return bEqual;
	}
	
	public void AddDesigner(JSONObject jDesignerInfo) throws JSONException
	{
		// Designers without a rating, or with a null rating, default to 5.0.
		Double avgs = 5.0;
		if(!jDesignerInfo.isNull("avgs"))
		{
			avgs = Double.valueOf(jDesignerInfo.getDouble("avgs"));
		}
		
		// Appends without checking PersonID and without saving; LoadDesigner relies on this so
		// reading the file does not immediately rewrite it.
		designerList.add(new Designer(
				jDesignerInfo.getString("A01"),jDesignerInfo.getString("A02"),jDesignerInfo.getString("A03"),
				jDesignerInfo.getString("A03N"),jDesignerInfo.getString("C19"),jDesignerInfo.getString("Gowork"),avgs));
		
	}
	
	//防止重複設計師ID
	public void AddDesigner(Designer add){
		// Matching is by PersonID: an existing entry is replaced in place and saved, and the
		// method returns without appending.
		for(int i = 0 ; i < designerList.size() ; i++){
			if(designerList.get(i).PersonID.equals(add.PersonID)){ //找到一樣的 取代
				designerList.set(i, add);
				SaveDesigner();
				return;
			}
		}
		
		designerList.add(add);
		
		try {
			// "%s" is passed as the log tag, and the message is the full designer list as JSON.
			Log.d("%s",getDesignerJSONarry().toString());
		
			//存檔在手機內 
			SaveDesigner();
		} catch (JSONException e) { 
			e.printStackTrace();
		}
		}
	
	/**
	 * i must be a valid index into designerList; ArrayList.remove throws IndexOutOfBoundsException
	 * otherwise. The file is rewritten afterwards.
	 */
	public void DeleteDesigner(int i){ 
		designerList.remove(i); 
		try {
			Log.d("%s",getDesignerJSONarry().toString());
		
			//存檔在手機內 
			SaveDesigner();
		} catch (JSONException e) { 
			e.printStackTrace();
		}
	}
	
	public JSONArray getDesignerJSONarry() throws JSONException{
		JSONArray jArry = new JSONArray();
		// The try wraps the whole loop, so one designer that fails to serialize stops it, and the
		// array holds only the designers before it.
		try {
			for(int i = 0 ; i < designerList.size() ; i++){
				jArry.put(designerList.get(i).GetJson());
			}
		} catch (JSONException e) { 
			e.printStackTrace();
		}
		
		return jArry;
	}
	
	/**
	 * Returns false when the file is missing or unreadable or is not a JSON array; designers added
	 * before a bad element remain in the list.
	 */
	Boolean LoadDesigner()
	{
		File filesDir2 = mContext.getFilesDir();
		File myFile = new File(filesDir2, designerFileName);
		String jString;
		try {    
			FileInputStream myInputStream = new FileInputStream(myFile);
			byte[] buffer = new byte[myInputStream.available()];
			myInputStream.read(buffer);
			myInputStream.close();
			jString = new String(buffer);
		} catch (IOException e) { 
			e.printStackTrace();
			return false;
		}
		
		try {
			JSONArray temp = new JSONArray(jString);
			for(int i = 0 ; i < temp.length() ; i++ ){
				AddDesigner(temp.getJSONObject(i));
			} 
			} catch (JSONException e) { 
			e.printStackTrace();
			return false;
		} 
		return true;
	}
	
	/**
	 * Rewrites the whole designer file from the current list; errors are only printed.
	 */
	void SaveDesigner(){
		try {
			
	        File filesDir = mContext.getFilesDir();
	        File myFile = new File(filesDir, designerFileName);
	        FileWriter aWriter;
			aWriter = new FileWriter(myFile, false);
			aWriter.write(getDesignerJSONarry().toString());
			aWriter.flush();
			aWriter.close();
			
		} catch (IOException e) { 
			e.printStackTrace();
		} catch (JSONException e) { 
			e.printStackTrace();
		}
	}
	
}
