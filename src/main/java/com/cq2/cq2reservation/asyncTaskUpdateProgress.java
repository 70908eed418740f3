/*
 * Shows a modal loading ProgressDialog and runs an AsyncTask that counts progress up to a maximum
 * with a 20 ms sleep per step, then dismisses the dialog in onPostExecute. With max 150, the
 * dialog closes after about three seconds unless something ends it earlier. The outer object and
 * the task share mShow and the static mExit: close clears mShow, which ends the loop, and closeAll
 * sets mExit, which every running instance's task sees.
 */
package com.cq2.cq2reservation;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

//耦合資料更新動作
public class asyncTaskUpdateProgress{
	int mWaitMax;
	Context mContext;
	ProgressDialog progressDialog;
	int progress;
	static boolean mExit;
	async masyc;
	boolean mShow;
	int mDefMax;
	public asyncTaskUpdateProgress(Context context, int defMax)
	{
		mContext = context;
	    mDefMax = defMax;
	    mExit = true;
	    mShow = false;
	}
	
	public void show()
	{
		 show(mDefMax);
	}
	
	/**
	 * While a task is still running and showing, a second call opens no new dialog and instead
	 * resets progress, which restarts the timeout.
	 */
	public void show(int max)
	{
		//如果正在show或沒死就不show
		if(masyc != null && mShow && masyc.getStatus() != AsyncTask.Status.FINISHED)
		{
			progress = 0; //show的時候重新計算
			return;
		}
		mExit = false;
		mShow = true;
		progressDialog = ProgressDialog.show(mContext, "資料載入中", "請等待!");
		masyc = new async(mContext, max);	
		masyc.execute();
	}
	
	public void close()
	{
		if(mShow){
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			mShow = false;
		}
	}
	
	public void closeAll()
	{
		mExit = true;
		// Sleeps longer than one 20 ms loop step, so the background loop has a chance to see mExit
		// before the caller continues.
		SystemClock.sleep(50);
	}

	
	public class async extends AsyncTask<Void, Integer, Void>
	{
		
		
		public async(Context context, int max)
		{
			super();
			mContext = context;
			mWaitMax = max;
			mExit = false;
		}
		
		

		@Override
		protected void onPostExecute(Void result) // 程式結束
		{   
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			mShow = false;
			
		}

		@Override
		protected void onPreExecute() // 程式初始化
		{

			progress = 0;
			mShow = true;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			while(progress<mWaitMax )
			{
				progress++;
				SystemClock.sleep(20);
				if(mExit == true)
					break;
				if(!mShow){
					progress++; //mWaitMax+1 表示dialog被關閉了
					break;
				}
			}
			 
			return null;
		}
	}

};
