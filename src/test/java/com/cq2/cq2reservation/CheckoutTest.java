/*
 * Covers the booking list, checkout, the scratch card and the store map under Robolectric.
 * openRecords starts the main screen, taps the records button and builds the booking list from the
 * intent it queued. The controller is kept in a field so that a test can pause and resume that
 * screen after checking out. openCheckout taps the first row's checkout button, and checkOut
 * confirms the deduction box. assertRow checks a row's status label, and that checkout is enabled
 * and cancel visible only while the booking is due.
 */
package com.cq2.cq2reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/** The booking list, check out, the scratch card and the reservation map. */
public class CheckoutTest extends AppTestBase {
    /**
     * Colour of the scratch cover, compared pixel by pixel.
     */
    private static final int GREY = Color.GRAY;
    /**
     * The shadow records the intents of started activities, so tests can check which screen
     * opened.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private ActivityController<RecordsReservationActivity> records;

    /** Starts with the ready account, closes the start-up box and taps the records button. */
    private RecordsReservationActivity openRecords() {
        MainActivity main = startMain();
        main.findViewById(R.id.buttonRecords).performClick();
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity below takes it
        // off the queue.
        waitUntil("the booking list", () -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(RecordsReservationActivity.class.getName(), intent.getComponent().getClassName());
        records = Robolectric.buildActivity(RecordsReservationActivity.class, intent).setup();
        RecordsReservationActivity r = records.get();
        // The remaining value has loaded once its label contains the colon that comes before the
        // amount.
        waitUntil("the value left", () -> remain(r).contains(":"));
        return r;
    }

    /** Opens the checkout of the booking waiting for it (R00001, first row). */
    private CheckoutActivity openCheckout() {
        openRecords().m_ListView.getChildAt(0).findViewById(R.id.button2).performClick();
        return openStarted(CheckoutActivity.class);
    }

    private static String remain(RecordsReservationActivity r) {
        return r.m_TextRemain.getText().toString();
    }

    private static void checkOut(CheckoutActivity c) {
        c.mCheckoutView.performClick();
        // Closing this box is needed before the next step; its text also confirms that a scratch
        // card was won.
        closeMessageBox("抵扣完成,獲得刮刮卡一張。");
    }

    private static void assertRow(View row, String status, boolean due) {
        Button checkout = row.findViewById(R.id.button2);
        assertEquals(status, checkout.getText().toString());
        assertEquals(due, checkout.isEnabled());
        // Cancel (button3) is visible only on a due row, and is invisible, not gone, otherwise.
        assertEquals(due ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.button3).getVisibility());
    }

    @Test
    public void bookingListShowsStatusesAndCancelsTheDueBooking() {
        RecordsReservationActivity r = openRecords();
        // The account starts with 14 units of stored value.
        assertEquals("目前剩餘儲值:14", remain(r));
        View due = r.m_ListView.getChildAt(0);
        // The date line changes from run to run, so it is cut off before comparing.
        assertEquals("店名:新店大坪林店\n設計師:陳志明\n服務:剪髮-1點", text(due, R.id.textViewItem).replaceAll("\n日期:.*", ""));
        assertRow(due, "去結帳", true);
        assertRow(r.m_ListView.getChildAt(1), "設計師請假", false);
        assertRow(r.m_ListView.getChildAt(2), "完成交易", false);
        // Cancelling the due booking sets its status to 4 and its label to user-cancelled.
        due.findViewById(R.id.button3).performClick();
        closeMessageBox("狀態：取消完成");
        assertRow(due, "使用者取消", false);
        assertEquals(4, MainActivity.gUseInfo.selectedCheckout.status);
    }

    @Test
    public void checkoutTakesTheStoredValueAndOffersTheScratchCard() {
        CheckoutActivity c = openCheckout();
        assertEquals("新店大坪林店", c.mArray[0].getText().toString());
        assertEquals("新北市新店區\n北新路三段100號", c.mArray[4].getText().toString());
        // Tapping the third star lights stars 1 to 3 and dims 4 and 5.
        c.findViewById(R.id.imageStar3).performClick();
        for (int i = 0; i < 5; i++)
            assertEquals(i < 3 ? R.drawable.star : R.drawable.star_disable,
                    shadowOf(c.imageStars[i].getDrawable()).getCreatedFromResId());
        checkOut(c);
        assertEquals(LotteryActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // Checkout cannot be clicked a second time.
        assertFalse(c.mCheckoutView.isEnabled());
        // Pausing and resuming the booking list reloads the value, which drops from 14 to 13 after
        // one checkout.
        records.pause().resume();
        waitUntil("the value left after check out", () -> remain(records.get()).equals("目前剩餘儲值:13"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w600dp")
    public void scratchingMoreThanHalfClearsTheCard() throws Exception {
        checkOut(openCheckout());
        LotteryActivity l = openStarted(LotteryActivity.class);
        waitForImage(l, MainActivity.gUseInfo.lotteryInfo.imageUrl);
        GuaGuaCardCanvas card = l.mGuaGuaCardCanvas;
        int w = card.getWidth(), h = card.getHeight();
        // Before any scratching, the bottom middle and the bottom-right corner are both covered.
        assertEquals(GREY, pixel(card, w / 2, h - 10));
        assertEquals(GREY, pixel(card, w - 10, h - 10));
        // A single stroke at a quarter of the height is not enough to clear the cover; settle is
        // given a condition that never holds, so the card gets time to react before the check.
        scratch(card, h / 4);
        settle(300, () -> false);
        assertEquals(GREY, pixel(card, w / 2, h - 10));
        // Three strokes at a quarter, half and three quarters of the height clear the card.
        scratch(card, h / 4, h / 2, h * 3 / 4);
        waitUntil("the card to clear", () -> pixel(card, w / 2, h - 10) != GREY);
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/img/prize2.png"));
        int want = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0), got = pixel(card, w / 2, h - 10);
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) within 8 and skips alpha.
        // For example, a wanted red of 200 and a drawn red of 195 pass.
        for (int s = 0; s < 24; s += 8) assertEquals(want >> s & 255, got >> s & 255, 8);
    }

    /** Glide answers the requests for one image in turn: once this one has it, the card has had it too. */
    private static void waitForImage(Activity a, String url) {
        // An array holds the flag because the anonymous target cannot assign a local variable.
        boolean[] got = {false};
        Glide.with(a).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap b, GlideAnimation<? super Bitmap> anim) {
                got[0] = true;
            }
        });
        waitUntil("the prize image", () -> got[0]);
    }

    /** One finger stroke from left to right along each given line, then up. */
    private static void scratch(View card, int... ys) {
        // Every event shares one timestamp. DOWN is at x = 0 on the first line, then there is a
        // MOVE every 20 px across each line, then UP at the right edge of the last line. For
        // example, a width of 600 gives 31 moves per line.
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, ys[0], 0));
        for (int y : ys)
            for (int x = 0; x <= card.getWidth(); x += 20)
                card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, card.getWidth(), ys[ys.length - 1], 0));
    }

    private static int pixel(View view, int x, int y) {
        // Draws the whole view into a new ARGB bitmap on each call, so the value reflects the
        // current state of the view.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void mapButtonShowsTheStoreOnTheMap() {
        CheckoutActivity c = openCheckout();
        ArrayList<View> found = new ArrayList<>();
        // The navigation button is found by its label.
        c.getWindow().getDecorView().findViewsWithText(found, "地圖導航", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        MapsActivity m = openStarted(MapsActivity.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> map[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map[0].getMarkers().size());
        Marker marker = map[0].getMarkers().get(0);
        assertEquals("新店大坪林店", marker.getTitle());
        // The marker and the camera both sit on the store's coordinates, at zoom 15.
        assertAt(24.9830, 121.5410, marker.getPosition());
        assertAt(24.9830, 121.5410, map[0].getCameraTarget());
        assertEquals(15f, map[0].getCameraZoom(), 0);
    }

    private static void assertAt(double lat, double lng, LatLng at) {
        // A tolerance of 1e-4 degrees.
        assertEquals(lat, at.latitude, 1e-4);
        assertEquals(lng, at.longitude, 1e-4);
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void bookingListRendersEachStatusAndReportsARefusedCancel() {
        // A fresh UserInfo holding only the phone number and five bookings with statuses 1 to 5,
        // IDs R09901 to R09905.
        MainActivity.gUseInfo = new UserInfo(RuntimeEnvironment.getApplication());
        MainActivity.gUseInfo.accountInfo.phone = PHONE;
        for (int s = 1; s <= 5; s++)
            MainActivity.gUseInfo.reservationList.add(MainActivity.gUseInfo.new ReservationCheckoutInfo(
                    "R0990" + s, "S01", "陳志明", "新店大坪林店", s, "2030/01/0" + s + " 10:00"));
        RecordsReservationActivity r = Robolectric.buildActivity(RecordsReservationActivity.class).setup().get();
        waitUntil("the value left", () -> remain(r).equals("目前剩餘儲值:14"));
        String[] texts = {"預約中", "去結帳", "完成交易", "使用者取消", "設計師請假"};
        // Only status 2 is due, so only the second row can be checked out or cancelled.
        for (int i = 0; i < 5; i++) assertRow(r.m_ListView.getChildAt(i), texts[i], i == 1);
        View due = r.m_ListView.getChildAt(1);
        due.findViewById(R.id.button3).performClick();
        // The server refuses to cancel R09902, so the error box shows its reason and the row keeps
        // its due state.
        closeMessageBox("資訊載入失敗 ！\n\n失敗原因:\n   查無此預約");
        assertRow(due, "去結帳", true);
    }
}
