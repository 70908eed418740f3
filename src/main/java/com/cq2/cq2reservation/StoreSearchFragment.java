/*
 * Filters the cached MainActivity.gstore_list by city and by a store-name substring, then lists
 * the matches. The search button first downloads stores through HttpJson when the cache is empty
 * or marked stale, and runnableQueryStore filters after the download; otherwise the filtering runs
 * at once. UPdateStoreList refills mStoreList in place, which the adapter wraps, so
 * notifyDataSetChanged shows the new results. onSelected brings back the search form, and tapping
 * a result sets MainActivity.gSelectedStroe and opens StoreReservationActivity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class StoreSearchFragment extends Fragment implements IHttpCallback{
    public ListView mListView;
    private StoreItemAdapter myAdapterl;
    ArrayList<StoreInfo> mStoreList;
    private Handler mHandler;
    EditText mEditName;
    TableLayout mTableout;
    Button mButtonSeach;
    Spinner mSpinnerCity;
    ArrayAdapter<String> mAdapterCity;
    Context mContext;
    CitiesInfo mCytiesInfo;
    asyncTaskUpdateProgress mTaskUpdateProgress;
    String mCity = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_search, container, false);
        mListView = (ListView) view.findViewById(R.id.listView);
        mStoreList = new ArrayList<>();
        // The adapter holds mStoreList itself. It must be cleared and refilled, never reassigned,
        // or the adapter will not see the new results.
        myAdapterl = new StoreItemAdapter(mContext, R.layout.item_store,mStoreList);
        mListView.setAdapter(myAdapterl);
        mListView.setOnItemClickListener(listItemOnClick);
        // Created in onCreateView, so a successful download's UI work is posted to this thread's
        // looper.
        mHandler = new Handler();
        mTableout = (TableLayout) view.findViewById(R.id.tableLayout);

        mButtonSeach = (Button) view.findViewById(R.id.buttonSearch);
        mButtonSeach.setOnClickListener(OnClickListenerSearch);

        mEditName = (EditText) view.findViewById(R.id.editText1);

        mCytiesInfo = new CitiesInfo(mContext);
        String Not_selected = "不篩選";
        String[] cities;
        // The label is passed to CitiesInfo together with the city names. selectListenerCity
        // treats spinner index 0 as "no city filter".
        cities = mCytiesInfo.GetCitiesList(Not_selected);

        mAdapterCity = new ArrayAdapter<String>(mContext, R.layout.myspinner,cities);
        mSpinnerCity = (Spinner)view.findViewById(R.id.spinnerCity);
        mSpinnerCity.setAdapter(mAdapterCity);
        mSpinnerCity.setOnItemSelectedListener(selectListenerCity);

        return view;
    }

    private AdapterView.OnItemSelectedListener selectListenerCity=new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,  long id) {

            // Index 0 sets mCity to empty, which UPdateStoreList treats as matching every city.
            // Any other index stores that entry's text.
            int index = mSpinnerCity.getSelectedItemPosition();
            if( index== 0){
                mCity = "";
            }
            else
                mCity = mAdapterCity.getItem(index);

        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener OnClickListenerSearch = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //搜尋查詢
            if( MainActivity.gstore_list.size() ==0 || MainActivity.gUpdateStroeInfo){
                // After a successful download, runnableQueryStore performs the filtering.
                mTaskUpdateProgress.show(HttpJson.waitTimeout);
                HttpJson json = new HttpJson(mContext);
                json.QueryStore(StoreSearchFragment.this,MainActivity.glat,MainActivity.glng,"","");
            }
            else{
                UpdateUI();
            }

        }
    };

    private void UpdateUI(){
        int count = UPdateStoreList();
        // With no matches, only a message box is shown, and the search form stays visible so the
        // user can change the filters.
        if( count==0){
            String show_msg = String.format("\n\n\n沒找到符合條件的店點資料,\n\n請修改條件再搜尋看看。" );
            ShowMessageBox msgBox = new ShowMessageBox(mContext);
            msgBox.onShow( show_msg );
        }
        else{
            // When there are results, the list replaces the search form and button until
            // onSelected restores them.
            mListView.setVisibility(View.VISIBLE);
            mTableout.setVisibility(View.GONE);
            mButtonSeach.setVisibility(View.GONE);
            myAdapterl.notifyDataSetChanged();
        }
    }



    /**
     * Returns the full number of matches. A store is kept only if both the city test and the name
     * test pass, and each test uses a case-sensitive indexOf substring match. An empty filter
     * always passes. For example, with mCity "A" and an empty name, a store whose City is "AB" is
     * kept because indexOf gives 0, while "BC" is dropped because it gives -1.
     */
    int UPdateStoreList(){
        List<StoreInfo> tempList = MainActivity.gstore_list;
        // The list is cleared in place because the adapter holds this same object.
        mStoreList.clear();
        String stroeName = mEditName.getText().toString();
        for(int i =0; i< tempList.size(); i++){
            StoreInfo store = tempList.get(i);
            boolean add_item = true;
            if( !mCity.isEmpty() && store.City.indexOf(mCity) <0){
                //縣市不合
                add_item = false;
            }

            if( !stroeName.isEmpty() && store.Name.indexOf(stroeName) < 0){
                //店名不對
                add_item = false;
            }

            if( add_item)
                mStoreList.add(store);

        }
        return mStoreList.size();
    }




    /**
     * Resets the screen to the search form. Once the selection changes, setSelection(0) makes
     * selectListenerCity clear mCity. INVISIBLE keeps the list's layout space, whereas GONE would
     * collapse it.
     */
    public void onSelected(){
        mListView.setVisibility(View.INVISIBLE);
        mTableout.setVisibility(View.VISIBLE);
        mButtonSeach.setVisibility(View.VISIBLE);

        mSpinnerCity.setSelection(0);
        mEditName.setText("");

    }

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
     * The same row-holder adapter as in StorePointFragment, but it caps rows at 50 and sets only
     * alternating background colours.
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
            int count = items.size();
            // With 80 matches, 50 rows are shown, while UPdateStoreList still returns 80.
            if( count > 50)
                count = 50;
            return count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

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


            if( (position &1 ) == 1) {
                convertView.setBackgroundColor( ContextCompat.getColor(mContext, R.color.ItemColor) );
            }
            else{
                convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ItemColor2));
            }


            return convertView;
        }
    }
    //點按listview 啟動 預約
    public  AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Only the mShow check guards against repeat taps here. Unlike StorePointFragment, the
            // click listener is not removed.
            if( mTaskUpdateProgress.mShow)
                return;

            mTaskUpdateProgress.show();
            MainActivity.gSelectedStroe = myAdapterl.getItem(i);

            Intent myIntent = new Intent(mContext,StoreReservationActivity.class);
            startActivity(myIntent);
        }
    };



    /**
     * Runs on mHandler after a successful download. The stale flag is cleared only when stores
     * arrived, and then the filter runs on the new list.
     */
    final Runnable runnableQueryStore = new  Runnable() {
        @Override
        public void run() {

            if( MainActivity.gstore_list.size() >0 ){
                MainActivity.gUpdateStroeInfo = false;
            }

            // The progress dialog is closed before UpdateUI, so a no-match message box does not
            // appear beneath it.
            mTaskUpdateProgress.close();
            UpdateUI();

        }
    };

    //下載成功
    @Override
    public void QueryOK(int command, String message) {
        mHandler.post(runnableQueryStore);
    }

    @Override
    public void QueryFail(String msg ) {
        // On failure the progress dialog is closed and no message is shown, so the search form
        // stays as it was.
        mTaskUpdateProgress.close();
    }
}
