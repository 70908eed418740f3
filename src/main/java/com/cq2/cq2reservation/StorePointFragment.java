/*
 * Lists the stores cached in MainActivity.gstore_list and downloads them through HttpJson when the
 * cache is empty or MainActivity.gUpdateStroeInfo is set. UpdateStore runs on every onResume and
 * onSelected. When it starts a download, this fragment is the IHttpCallback, and QueryOK and
 * QueryFail post runnables to mHandler, so the ListView and the progress dialog are only touched
 * from the Handler's thread. Tapping a row stores the chosen StoreInfo in
 * MainActivity.gSelectedStroe and opens StoreReservationActivity, which reads that shared field.
 * The adapter keeps a reference to the shared list itself, so it shows whatever the download puts
 * there.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

public class StorePointFragment extends Fragment implements IHttpCallback{
    protected ListView m_ListView;
    protected asyncTaskUpdateProgress mTaskUpdateProgress;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    protected  StoreItemAdapter myAdapterl;
    protected Context mContext;
    protected Handler mHandler;
    String mhttpMsg;

    /**
     * The arguments Bundle is kept with the fragment when it is recreated, and onCreate reads the
     * two strings back out of it.
     */
    public static StorePointFragment newInstance(String param1, String param2) {
        StorePointFragment fragment = new StorePointFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public StorePointFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_point, container, false);
        m_ListView = (ListView) view.findViewById(R.id.listView);
        // mContext is set in onAttach, which runs before onCreateView, so it is available here.
        // The adapter's items field is the global list object, not a copy of it.
        myAdapterl = new StoreItemAdapter(mContext, R.layout.item_store,MainActivity.gstore_list);
        m_ListView.setOnItemClickListener(listItemOnClick);
        // A Handler created here uses the looper of the thread running onCreateView, and the
        // download callbacks post their UI work through it.
        mHandler = new Handler();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateStore();
    }

    public void onSelected(){
        UpdateStore();
    }



    public void UpdateStore(){
        // Downloads only when no stores are cached or gUpdateStroeInfo is set; otherwise it just
        // binds the adapter. After a download, the list is bound by runnableQueryStore.
        if( MainActivity.gstore_list.size() ==0 || MainActivity.gUpdateStroeInfo){
            // The dialog is shown with the HTTP wait timeout. runnableQueryStore closes it on
            // success and QueryFail closes it on failure.
            mTaskUpdateProgress.show(HttpJson.waitTimeout);
            HttpJson json = new HttpJson(mContext);
            // The current MainActivity coordinates are passed, and both trailing string arguments
            // are empty.
            json.QueryStore(this,MainActivity.glat,MainActivity.glng,"","");
        }else{
            m_ListView.setAdapter(myAdapterl);
        }



    }

    private AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // mShow is true while a progress dialog is up, whether from a download or an earlier
            // tap, so a tap at that moment is ignored.
            if( mTaskUpdateProgress.mShow)
                return;

            // Removing the listener stops a quick second tap from launching a second activity. The
            // postDelayed runnable below restores it after 500 ms.
            m_ListView.setOnItemClickListener(null);
            mTaskUpdateProgress.show();
            // getItem indexes the shared list directly, so row i is gstore_list.get(i).
            MainActivity.gSelectedStroe = myAdapterl.getItem(i);

            Intent myIntent = new Intent(mContext,StoreReservationActivity.class);
            startActivity(myIntent);

            //延遲時間後可以接收點按事件
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_ListView.setOnItemClickListener(listItemOnClick);
                }
            }, 500);

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs on mHandler after a successful download. It binds the adapter, which now reflects the
     * refreshed global list.
     */
    final Runnable runnableQueryStore = new  Runnable() {
        @Override
        public void run() {
            m_ListView.setAdapter(myAdapterl);
            // The stale flag is cleared only when the download produced at least one store. An
            // empty result leaves it set, so the next UpdateStore downloads again.
            if( MainActivity.gstore_list.size() >0 ){
                MainActivity.gUpdateStroeInfo = false;
            }

            mTaskUpdateProgress.close();
        }
    };

    //下載成功
    @Override
    public void QueryOK(int command, String message) {
        // The list update is posted instead of run here, so it happens on the thread that created
        // mHandler.
        mHandler.post(runnableQueryStore);
    }

    @Override
    public void QueryFail(String msg ) {
        // The message is kept in a field so the posted runnable can read it when it runs later.
        mhttpMsg = msg;
        mHandler.post( new  Runnable() {
            public void run() {
                mTaskUpdateProgress.close();
                String show_msg = String.format("\n\n店點資訊下載失敗 ！\n\n失敗原因:\n   %s",mhttpMsg);
                ShowMessageBox msgBox = new ShowMessageBox(mContext);
                msgBox.setOnClickListener(new ShowMessageBox.OnClickListener() {
                    @Override
                    public void onMsgBoxClick() {
                    }

                });
                msgBox.onShow(show_msg);
            }
        });
    }

    /**
     * Adapter over a store list that shows at most 20 rows. It keeps each row's StoreItemView in
     * the view's tag so recycled rows are refilled instead of inflated again.
     */
    public class StoreItemAdapter extends ArrayAdapter<StoreInfo> {

        private int resource;
        private LayoutInflater myInflater;
        private List<StoreInfo> items;

        public StoreItemAdapter(Context context, int aResource, List<StoreInfo> objects) {
            super(context, aResource, objects);
            resource = aResource;
            myInflater = LayoutInflater.from(context);
            items = objects;
        }

        @Override
        public StoreInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            // With 35 stores, count becomes 20 and only the first 20 entries appear. With 7
            // stores, all 7 appear.
            int count = items.size();
            if( count > 20)
                count = 20;
            return count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated and its StoreItemView holder is built once. A recycled row
            // gets its holder back from the tag and is refilled with the item at the new position.
            if( convertView == null ){

                convertView = myInflater.inflate(resource, null);
                StoreItemView itemView = new StoreItemView(getContext(),
                        (ImageView) convertView.findViewById(R.id.imageView),
                        (TextView) convertView.findViewById(R.id.textView1),
                        (TextView) convertView.findViewById(R.id.textView2),
                        (TextView) convertView.findViewById(R.id.textView3),
                        (TextView) convertView.findViewById(R.id.textView4)
                );

                itemView.SetItemView(getContext(),items.get(position));
                convertView.setTag(itemView);

            }
            else{
                StoreItemView itemView = (StoreItemView) convertView.getTag();
                itemView.SetItemView(getContext(),items.get(position));
            }
            // Rows alternate by parity. For position 3, 3 & 1 is 1, so the row gets ItemColor.
            // Even positions get ItemColor2.
            if( (position &1 ) == 1) {
                convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ItemColor));
            }
            else{
                convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ItemColor2));
            }

            // The same parity test picks the background drawable: bk_rounde5 for odd rows,
            // bk_rounde6 for even rows.
            if( (position &1 ) == 1)
                convertView.setBackgroundResource(R.drawable.bk_rounde5);
            else
                convertView.setBackgroundResource(R.drawable.bk_rounde6);

            return convertView;
        }
    }
}
