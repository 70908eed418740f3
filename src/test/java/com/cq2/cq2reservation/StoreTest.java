/*
 * Robolectric tests of the store finder: the nearby list, the search tab, a store's screen with
 * its map and booking intents, the designer list, and the row formatting of distances and star
 * grades. openFinder grants location, fakes a network fix and walks from MainActivity to
 * StoreTabViewActivity, and openStore then taps a row of its nearby list. Rows are compared as
 * strings: row joins a list item's four texts with '|' and adds its stars, and rows and column
 * apply this to each adapter position. serveSeedWithFarStores restarts the stub server on a
 * changed seed before the app starts.
 */
package com.cq2.cq2reservation;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import salonstub.SalonServer;

public class StoreTest extends AppTestBase {
    /**
     * Text view ids in the order row reads them; STARS likewise gives the five star image ids from
     * left to right.
     */
    private static final int[] TEXTS = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
    private static final int[] STARS = {R.id.imageStar1, R.id.imageStar2, R.id.imageStar3, R.id.imageStar4, R.id.imageStar5};

    @Test
    public void nearbyTabListsTheTwentyNearestStoresWithDistance() throws Exception {
        // Adds 22 stores at latitude 25.5 and north, far from the fix, so stores outnumber the 20
        // rows the list keeps while the nearest three are still seed stores.
        serveSeedWithFarStores(22);
        ListView list = openFinder().mStorePoint.m_ListView;
        assertEquals(20, list.getAdapter().getCount());
        // Distances under 1000 m show bare metres, such as " 127 公尺"; 1882 m shows as "1 公里 , 882
        // 公尺".
        assertEquals(asList(
                "店名 : 新店七張店|區域 : 新北市 新店區|地址 : 北新路二段150號|距離 :  127 公尺|",
                "店名 : 新店大坪林店|區域 : 新北市 新店區|地址 : 北新路三段100號|距離 :  784 公尺|",
                "店名 : 景美店|區域 : 臺北市 文山區|地址 : 景文街50號|距離 : 1 公里 , 882 公尺|"),
                rows(list).subList(0, 3));
    }

    @Test
    public void searchTabFiltersByCityAndNamePart() {
        StoreTabViewActivity tabs = openFinder();
        ViewPager pager = tabs.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        StoreSearchFragment search = tabs.mStoreSearch;
        // 景美店 lies in 臺北市, so searching 新北市 for it finds nothing and raises a message box that
        // must be closed.
        search(search, "新北市", "景美");
        closeMessageBox("沒找到符合條件的店點資料");
        search(search, "臺北市", "");
        assertEquals(View.VISIBLE, search.mListView.getVisibility());
        assertEquals(asList("店名 : 景美店"), column(search.mListView));
        // Leaving the search tab and coming back must bring the search button back.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, search.mButtonSeach.getVisibility());
        // A null city leaves the spinner alone, and the wait then needs the city filter to be
        // empty, which the tab round trip must have reset.
        search(search, null, "七張");
        assertEquals(asList("店名 : 新店七張店"), column(search.mListView));
    }

    @Test
    public void storeScreenShowsTheStoreAndHandsOnBookingAndMap() {
        StoreTabViewActivity tabs = openFinder();
        // Row 1 of the nearby list is 新店大坪林店.
        StoreReservationActivity store = openStore(tabs, 1);
        assertEquals("新店大坪林店", text(store.getSupportActionBar().getCustomView(), R.id.actionbar_title));
        View screen = store.findViewById(android.R.id.content);
        assertEquals("新北市新店區北新路三段100號", text(screen, R.id.textViewStoreAddress));
        assertEquals("營業時間 : 10:00 ~ 20:00", text(screen, R.id.textViewStoreName));
        waitUntil("the store's image", () -> loaded(store.mimageView));

        button(store, "地圖導航").performClick();
        Intent map = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Without a link of its own the store maps through a geo URI of its coordinates, queried
        // by its full address, sent to the Google Maps package.
        assertEquals("geo:24.9830, 121.5410?q=新北市新店區北新路三段100號", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        button(store, "預約設計師").performClick();
        Intent booking = shadowOf(store).getNextStartedActivity();
        assertEquals(ReservationDesignerListActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals(ReservationDesignerListActivity.typeStorePoint, booking.getIntExtra("type", -1));

        // Row 0, 新店七張店, has its own map link, so the intent views that link and names no package.
        StoreReservationActivity linked = openStore(tabs, 0);
        button(linked, "地圖導航").performClick();
        map = shadowOf(linked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://maps.example/s02", map.getDataString());
        assertNull(map.getPackage());
    }

    @Test
    public void storeDesignersShowSexNameWorkingTodayAndStars() {
        StoreReservationActivity store = openStore(openFinder(), 1);
        button(store, "預約設計師").performClick();
        ActivityController<ReservationDesignerListActivity> screen =
                Robolectric.buildActivity(ReservationDesignerListActivity.class, assertStarted(ReservationDesignerListActivity.class)).setup();
        ReservationDesignerListActivity designers = screen.get();
        waitUntil("the designers", () -> !designers.mTaskUpdateProgress.mShow && designers.m_ListView.getAdapter() != null);
        // The expected "今日上班" flags follow today's weekday: 陳志明 works Monday to Thursday, 林雅婷
        // every day but Monday.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String chen = day >= Calendar.MONDAY && day <= Calendar.THURSDAY ? "今日上班" : "";
        String lin = day != Calendar.MONDAY ? "今日上班" : "";
        assertEquals(asList("性別 : 男|姓名 : 陳志明|" + chen + "||*****", "性別 : 女|姓名 : 林雅婷|" + lin + "||****-"),
                rows(designers.m_ListView));

        // back on the list, a tap while it loads again is dropped and the next one is taken
        ListView list = designers.m_ListView;
        // Pausing and resuming the screen starts the designer list loading again.
        screen.pause().resume();
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil("the designers again", () -> !designers.mTaskUpdateProgress.mShow);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertStarted(ReservationDesignerSelectedActivity.class);
    }

    @Test
    public void distanceTextShowsMetresUpToThreeDigitsElseKilometresAndMetres() {
        Context c = RuntimeEnvironment.getApplication();
        View row = LayoutInflater.from(c).inflate(R.layout.item_store, null);
        StoreItemView item = new StoreItemView(c, row.findViewById(R.id.imageView), row.findViewById(R.id.textView1),
                row.findViewById(R.id.textView2), row.findViewById(R.id.textView3), row.findViewById(R.id.textView4));
        // Each pair is a distance string and its text. Below 1000 the metres are cut to an
        // integer, so 999.9 gives 999. From 1000 the value splits into kilometres and three-digit
        // metres, so 12345.6 gives 12 and 345, and 1000.0 gives 1 and 000. A string with no
        // number, ".", is shown as it stands.
        String[][] cases = {{"0.4", "距離 :  0 公尺"}, {"850.2", "距離 :  850 公尺"}, {"999.9", "距離 :  999 公尺"},
                {"1000.0", "距離 : 1 公里 , 000 公尺"}, {"12345.6", "距離 : 12 公里 , 345 公尺"},
                {"2169", "距離 : 2 公里 , 169 公尺"}, {".", "距離 :  . 公尺"}};
        for (String[] k : cases) {
            // The eighth argument is the distance. The image address points at a port with nothing
            // on it, so only the texts matter here.
            item.SetItemView(c, new StoreInfo("S9", "店", "市", "區", "路", "0", "0", k[0], "127.0.0.1:1/s.png", "", "", ""));
            assertEquals(k[0], k[1], text(row, R.id.textView4));
        }
    }

    @Test
    public void designerRowStarsRoundTheGradeAndSexComesFromTheId() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        View row = LayoutInflater.from(c).inflate(R.layout.item_designer, null);
        ImageView[] s = new ImageView[5];
        for (int i = 0; i < 5; i++) s[i] = row.findViewById(STARS[i]);
        DesignerItemView item = new DesignerItemView(c, row.findViewById(R.id.imageView), row.findViewById(R.id.textView1),
                row.findViewById(R.id.textView2), row.findViewById(R.id.textView3), row.findViewById(R.id.textView4),
                s[0], s[1], s[2], s[3], s[4]);
        StoreInfo store = new StoreInfo("S9", "店", "市", "區", "路", "0", "0", "0", "", "", "", "");
        // Each case is the grade (avgs), its stars, the designer id and the sex shown. Halves
        // round down: 0.5 gives none, 0.6 one, 4.5 four and 4.51 five. -1 gives none and a JSON
        // null gives all five. Ids D1001, MA01 and MC01 show 男; D2001, MB01 and D9001 show 女.
        Object[][] cases = {{-1, "-----", "D1001", "男"}, {0.5, "-----", "D2001", "女"}, {0.6, "*----", "MA01", "男"},
                {3.5, "***--", "MC01", "男"}, {3.6, "****-", "MB01", "女"}, {4.5, "****-", "D9001", "女"},
                {4.51, "*****", "D1001", "男"}, {JSONObject.NULL, "*****", "D1001", "男"}};
        for (Object[] k : cases) {
            // Each case adds one more designer to the same store, so the last entry of
            // DesignerList is the one just added.
            store.AddDesigner(new JSONObject().put("A01", k[2]).put("A02", "S9").put("A03", "E01").put("A03N", "甲")
                    .put("C19", "127.0.0.1:1/d.png").put("Gowork", "").put("avgs", k[0]));
            item.SetDesignerItem(c, store.DesignerList.get(store.DesignerList.size() - 1));
            // The failure message names the grade and the id. Texts three and four stay empty for
            // these designers.
            assertEquals(k[0] + " " + k[2], "性別 : " + k[3] + "|姓名 : 甲|||" + k[1], row(row));
        }
    }

    /** Main screen with the saved account and a fix by 新店七張店; its store button opens the finder, nearby list loaded. */
    private static StoreTabViewActivity openFinder() {
        // Logs in with the test account first.
        saveAccount(PHONE, PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(24.976);
        fix.setLongitude(121.542);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        closeMessageBox("待結帳");
        // MainActivity must have started another activity and received the fix. That start is
        // cleared next, so openStarted finds the finder and not it.
        waitUntil("promotions and a fix", () -> shadowOf(app).peekNextStartedActivity() != null && main.mlocation != null);
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.buttonStore).performClick();
        StoreTabViewActivity tabs = openStarted(StoreTabViewActivity.class);
        // mShow turning false marks the end of loading, and the adapter set marks a filled list.
        waitUntil("the nearby stores", () -> !tabs.mTaskUpdateProgress.mShow && tabs.mStorePoint.m_ListView.getAdapter() != null);
        return tabs;
    }

    private static StoreReservationActivity openStore(StoreTabViewActivity tabs, int row) {
        ListView list = tabs.mStorePoint.m_ListView;
        // A tap made before the click listener is set would be lost.
        waitUntil("the list to take taps", () -> !tabs.mStorePoint.mTaskUpdateProgress.mShow && list.getOnItemClickListener() != null);
        // getView builds a fresh view for the tapped position. Position and id are both the row
        // index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return openStarted(StoreReservationActivity.class);
    }

    private static void search(StoreSearchFragment search, String city, String name) {
        // The city is picked by its position in the spinner's adapter.
        if (city != null) search.mSpinnerCity.setSelection(search.mAdapterCity.getPosition(city));
        String filter = city == null ? "" : city;
        // The selection reaches mCity through the spinner's listener, so the name is typed only
        // after the filter matches.
        waitUntil("the city filter " + filter, () -> search.mCity.equals(filter));
        search.mEditName.setText(name);
        search.mButtonSeach.performClick();
    }

    /** Restarts the server stand-in on its seed plus n stores far away. */
    private void serveSeedWithFarStores(int n) throws Exception {
        // The seed file is read relative to the working directory.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), UTF_8));
        JSONArray stores = seed.getJSONArray("stores");
        for (int i = 0; i < n; i++)
            stores.put(new JSONObject(stores.getJSONObject(0).toString()).put("id", "F" + i).put("name", "遠店" + i)
                    .put("lat", String.valueOf(25.5 + i * 0.01)));
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, seed.toString().getBytes(UTF_8));
        // The server reads its seed path from the cq2.seed property while it starts; the property
        // is cleared even if starting fails.
        server.stop();
        System.setProperty("cq2.seed", file.toString());
        try {
            server = SalonServer.start(0);
        } finally {
            System.clearProperty("cq2.seed");
        }
        // The new server's base URL is passed to the app in cq2.server.
        System.setProperty("cq2.server", server.baseUrl());
    }

    /** A row's four texts, then its stars if it has them: * lit, - unlit. */
    private static String row(View v) {
        StringBuilder b = new StringBuilder();
        for (int id : TEXTS) b.append(text(v, id)).append('|');
        for (int id : STARS) {
            ImageView star = v.findViewById(id);
            // A star counts as lit only when its drawable was made from R.drawable.star. Store
            // rows have no stars, so their strings end with '|'.
            if (star != null) b.append(shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star ? '*' : '-');
        }
        return b.toString();
    }

    private static List<String> rows(ListView list) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) r.add(row(list.getAdapter().getView(i, null, list)));
        return r;
    }

    private static List<String> column(ListView list) {
        List<String> r = new ArrayList<>();
        // Keeps only the first text, the part before the first '|'.
        for (String s : rows(list)) r.add(s.substring(0, s.indexOf('|')));
        return r;
    }

    private static View button(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text contains the label. An IndexOutOfBoundsException is thrown
        // when none does.
        return found.get(0);
    }

    private static boolean loaded(ImageView v) {
        Drawable d = v.getDrawable();
        // When Glide shows the image through a TransitionDrawable, the last layer, which holds the
        // new image, is the one checked.
        if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(((TransitionDrawable) d).getNumberOfLayers() - 1);
        return d instanceof GlideBitmapDrawable;
    }
}
