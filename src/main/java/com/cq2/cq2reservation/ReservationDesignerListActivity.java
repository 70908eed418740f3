/*
 * Shows a list of designers in one of two modes, chosen by the "type" intent extra. In store mode
 * it lists the designers of MainActivity.gSelectedStroe, fetched again over HTTP on each resume.
 * In favourite mode it lists MainActivity.gUseInfo.designerList, and a long press deletes an
 * entry. A tap sets MainActivity.gSelectedDesigner and leads to
 * ReservationDesignerSelectedActivity, though in favourite mode a store query (command 3) and a
 * designer list query (command 4) may have to run first. HTTP results arrive through QueryOK and
 * QueryFail and are posted to mHandler, while mTaskUpdateProgress stays up and blocks taps until
 * they finish.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;

public class ReservationDesignerListActivity extends AppCompatActivity implements IHttpCallback {

    /**
     * Values of the "type" intent extra read in onCreate; when the extra is missing the activity
     * falls back to typeStorePoint.
     */
    final static int typeStorePoint    = 0;
    final static int typeMyLoveDesigners = 1;            // 我關注的服務師

    /**
     * Created in onCreate on the UI thread; every HTTP callback and the delayed re-enabling of
     * item clicks is posted through it, so view work runs on that thread.
     */
    private Handler  mHandler;

    private DesignerItemAdapter myAdapterl;

    public ListView           m_ListView;
    /**
     * Progress dialog shown while a request is pending or the next screen is opening; its mShow
     * flag makes listItemOnClick ignore taps.
     */
    asyncTaskUpdateProgress mTaskUpdateProgress;
    /**
     * Holds the QueryFail message until the posted runnable builds the error box from it.
     */
    String                  mhttpMsg = "";
    /**
     * In favourite mode this is the same list object that gUseInfo.designerList referred to in
     * onCreate, and the adapter is given that same reference.
     */
    List<Designer>           mDesignerList;
    /**
     * Position of the long-pressed row, kept in a field because the confirm callback runs later,
     * after onItemLongClick has returned.
     */
    int                     mDeleteSelected;
    Context                 mContext;
    int                     mtype;           //0:店點的設計師 1:我關注的設計師


    /**
     * The home button closes the progress dialog before finishing, so no dialog is left attached
     * to a finishing activity.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        switch (item.getItemId()) {
            // 回上頁
            case android.R.id.home:
                mTaskUpdateProgress.close();
                this.finish(); // back button
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds a custom action bar and reads the mode. Only favourite mode binds the list here; in
     * store mode the list stays empty until the query started in onResume returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView (R.layout.activity_reservation_designer);

        // 標題欄
        LayoutInflater mInflater       = getLayoutInflater();                             // 作用將layout目錄下的.xml檔結轉換為元件
        View           mCustomView     = mInflater.inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams lp      = new ActionBar.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    Gravity.CENTER);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.actionbar_title);
                 mTitleTextView.setText(getTitle());                                 //顯示AP的標題
        this.getSupportActionBar().setCustomView(mCustomView, lp);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        mtype = getIntent().getIntExtra("type",typeStorePoint);

        mContext            = this;
        mDeleteSelected     = 0;
        mTaskUpdateProgress = new asyncTaskUpdateProgress(ReservationDesignerListActivity.this,MainActivity.WAIT_PRG_TIME);

        m_ListView      = findViewById(R.id.listDesigner);

        m_ListView.setOnItemClickListener(listItemOnClick);
        mHandler       = new Handler();
        // Favourite mode uses local data only and sends no network request, which is why onResume
        // skips it.
        if (mtype == typeMyLoveDesigners) {
            mDesignerList   = MainActivity.gUseInfo.designerList;
            myAdapterl      = new DesignerItemAdapter(this, R.layout.item_designer, mDesignerList);
            m_ListView.setAdapter(myAdapterl);
            this.setTitle(getString(R.string.title_activity_my_designer));
            mTitleTextView.setText(getTitle());
            m_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    mDeleteSelected = position;
                    ShowMessageBox messageBox = new ShowMessageBox(ReservationDesignerListActivity.this);
                    messageBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                        @Override
                        public void onMsgBoxClick() {
                            // Deletes by index through gUseInfo; because the adapter holds the
                            // same list reference, notifyDataSetChanged redraws the rows from the
                            // changed list.
                            MainActivity.gUseInfo.DeleteDesigner(mDeleteSelected);
                            myAdapterl.notifyDataSetChanged();
                        }
                    });
                    String msg  = String.format("請確定是否刪除 '%s'\n此專屬設計師?",mDesignerList.get(position).Name);
                    messageBox.onShowYesNo("刪除確認", msg);

                    // Returning true consumes the long press, so the normal item click does not
                    // also fire for the same gesture.
                    return true;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any dialog still showing from earlier, for instance the one shown just before
        // ReservationDesignerSelectedActivity was started and that this activity returns from.
        mTaskUpdateProgress.close();
        // The store's designers are fetched again on every resume. The list is filled in when
        // QueryOK reports command 4.
        if (mtype == typeStorePoint) {
            mTaskUpdateProgress.show(HttpJson.waitTimeout);
            // Uses gSelectedStroe.ID, so store mode expects a selected store to be set before this
            // activity opens.
            new HttpJson (ReservationDesignerListActivity.this).QueryDesignerList(ReservationDesignerListActivity.this,MainActivity.gSelectedStroe.ID);
        }
    }


    // 建立監聽事件
    public AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener(){

        //必須實作的方法
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // A tap that arrives while the progress dialog is up is ignored here, before the
            // listener is cleared or any global selection changes.
            if (mTaskUpdateProgress.mShow) {
                Log.e("kkkk", "1 is show return");
                return;
            }
            // The listener is removed so a second quick tap cannot start a second request or
            // screen; the post at the end of this method restores it after 500 ms.
            m_ListView.setOnItemClickListener (null);
            Log.e("kkkk","1");
            Log.e("kkkk","2");
            Intent intent;
            Log.e("kkkk","3");
            // Set before the mode branches, because the next screen and the command 3 and 4
            // callbacks read the chosen designer from this global.
            MainActivity.gSelectedDesigner = mDesignerList.get(position);
            if (mtype == typeMyLoveDesigners) {
                mTaskUpdateProgress.show(HttpJson.waitTimeout);
                // Favourite designers can belong to any store. If that store is not known locally,
                // the nearby store query runs first and its answer comes back as command 3.
                MainActivity.gSelectedStroe = MainActivity.FindStoreInfo(MainActivity.gSelectedDesigner.StoreID);
                if (MainActivity.gSelectedStroe == null) {
                    new HttpJson(ReservationDesignerListActivity.this).QueryStore(ReservationDesignerListActivity.this, MainActivity.glat, MainActivity.glng,"","");
                } else {
                    // An empty ServiceList means the store's details have not been loaded yet. The
                    // designer list query fills them, and QueryOK with command 4 then opens the
                    // next screen.
                    if (MainActivity.gSelectedStroe.ServiceList.size() == 0) {
                        new HttpJson(ReservationDesignerListActivity.this).QueryDesignerList(ReservationDesignerListActivity.this, MainActivity.gSelectedDesigner.StoreID);
                    } else {
                        // The store's details are already loaded, so the next screen opens at
                        // once; the dialog shown above stays up until onResume closes it.
                        intent = new Intent(ReservationDesignerListActivity.this, ReservationDesignerSelectedActivity.class);
                        startActivity(intent);
                    }
                }
            } else {
                if (mtype == typeStorePoint) {
                    // In store mode the designer list is already loaded, so the tap only shows the
                    // dialog and opens the next screen.
                    mTaskUpdateProgress.show();
                    intent = new Intent(ReservationDesignerListActivity.this, ReservationDesignerSelectedActivity.class);
                    startActivity(intent);
                    Log.e("kkkk", "4");
                }
            }
            // For example, a second tap 300 ms after the first finds no listener and is dropped; a
            // tap after 500 ms is handled again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_ListView.setOnItemClickListener (listItemOnClick);
                }
            }, 500);
        }
    };

    /**
     * Chooses the follow-up step by command number; QueryOK ignores any other command.
     */
    @Override
    public void QueryOK(int command, String message) {
        // 4: designer list query, 3: store query
        if (command == HttpJson.cmdQueryDesignerList4) {
            mHandler.post(runnableQueryDesignerList);
        }
        else
        if (command == HttpJson.cmdQueryStore3) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The store query has refreshed the local store data, so the designer's store
                    // is looked up again; if it is still missing, the load fails with a message.
                    MainActivity.gSelectedStroe = MainActivity.FindStoreInfo(MainActivity.gSelectedDesigner.StoreID);
                    if (MainActivity.gSelectedStroe == null) {
                        mTaskUpdateProgress.close();
                        String msg = String.format("\n\n載入失敗 ！\n\n失敗原因:\n  查無設計師服務店點\n請在店點查詢重新找尋該設計師。");
                        new ShowMessageBox(ReservationDesignerListActivity.this).onShow(msg);
                    } else {
                        // The dialog is shown again because the flow goes on with either a
                        // designer list query or the start of the next screen.
                        mTaskUpdateProgress.show();
                        if (MainActivity.gSelectedStroe.ServiceList.size() == 0) {
                            new HttpJson(ReservationDesignerListActivity.this).QueryDesignerList(ReservationDesignerListActivity.this, MainActivity.gSelectedDesigner.StoreID);
                        } else {
                            Intent intent2 = new Intent(ReservationDesignerListActivity.this, ReservationDesignerSelectedActivity.class);
                            ReservationDesignerListActivity.this.startActivity(intent2);
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles command 4 in both modes. In store mode it replaces the adapter with one over the
     * store's fetched DesignerList. In favourite mode the designer's store details are now loaded,
     * so it opens the next screen with the dialog showing.
     */
    final Runnable runnableQueryDesignerList = new Runnable(){
                                @Override
                                public void run(){
                                    mTaskUpdateProgress.close();
                                    Intent intent;
                                    if (mtype == typeStorePoint) {
                                        // mDesignerList is pointed at the new list as well,
                                        // because the click listener reads rows by position from
                                        // this field.
                                        mDesignerList   = MainActivity.gSelectedStroe.DesignerList;
                                        myAdapterl      = new DesignerItemAdapter(mContext, R.layout.item_designer, mDesignerList);
                                        m_ListView.setAdapter(myAdapterl);
                                    } else {
                                        mTaskUpdateProgress.show();
                                        intent = new Intent(ReservationDesignerListActivity.this, ReservationDesignerSelectedActivity.class);
                                        ReservationDesignerListActivity.this.startActivity(intent);
                                    }
                                }
                            };

    /**
     * The message is stored in a field before posting, and the posted runnable closes the dialog
     * and shows the reason.
     */
    @Override
    public void QueryFail(String ErrMsg) {
        mhttpMsg = ErrMsg;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTaskUpdateProgress.close();
                String msg = String.format("\n\n載入失敗 ！\n\n失敗原因:\n   %s",mhttpMsg);
                ShowMessageBox messageBox = new ShowMessageBox(ReservationDesignerListActivity.this);
                messageBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                    @Override
                    public void onMsgBoxClick() {
                    }
                });
                messageBox.onShow(msg);
            }
        });
    }



    //  自定義 Adapter ; 要顯示在一個ListView內之
    public class DesignerItemAdapter extends ArrayAdapter<Designer> {

        private int    resource;
        private List<Designer> items;
        private LayoutInflater myInflater;

        /**
         * Keeps its own reference to the list, and getItem and getCount read it directly, so
         * changes made to that list appear after notifyDataSetChanged.
         */
        public DesignerItemAdapter(Context context, int resource, List<Designer> itemms) {
            super(context, resource, itemms);
            this.resource   = resource;
            this.myInflater = LayoutInflater.from(context);
            this.items      = itemms;
        }

        @Override
        public Designer getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        /**
         * Reuses recycled rows. A new row is inflated once, its child views are wrapped in a
         * DesignerItemView and stored as the tag, and later calls get them back from the tag
         * instead of calling findViewById again.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            DesignerItemView item;
            if (view == null) {
                view = this.myInflater.inflate(resource, null);
                item = new DesignerItemView(this.getContext(),
                           (ImageView) view.findViewById(R.id.imageView),                           //icon,
                           (TextView) view.findViewById(R.id.textView1),   //  Name
                           (TextView) view.findViewById(R.id.textView2),  //   storeName
                           (TextView) view.findViewById(R.id.textView3),  //   sService
                           (TextView) view.findViewById(R.id.textView4),  //   todayWork
                           (ImageView) view.findViewById(R.id.imageStar1),
                           (ImageView) view.findViewById(R.id.imageStar2),
                           (ImageView) view.findViewById(R.id.imageStar3),
                           (ImageView) view.findViewById(R.id.imageStar4),
                           (ImageView) view.findViewById(R.id.imageStar5)
                            );
                view.setTag(item);
            } else {
                item = (DesignerItemView) view.getTag();
            }

            // Alternates the row background by parity; for example, position 3 has its low bit set
            // and gets ItemColor, and position 4 gets ItemColor2.
            if ((position & 1) == 1) {
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ItemColor));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ItemColor2));
            }

            if (mtype == typeMyLoveDesigners) {
                // In favourite mode the todayWork text is cleared on the Designer object itself,
                // so the change stays in the shared list and not just in this row.
                items.get(position).todayWork = "";
            }
            item.SetDesignerItem(this.getContext(), items.get(position));

            return view;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so an id changes when an earlier row is deleted.
            return position;
        }
    }

}
