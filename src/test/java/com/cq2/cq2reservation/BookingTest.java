/*
 * Drives the booking screens under Robolectric, from a store's designer schedule through time
 * slots and services to the booking list. openSchedule logs in with a saved account, fetches the
 * stores, opens store S01's designer list and taps D1001. The helpers compare the days the
 * calendar marks with days worked out from today's date, so the expected values move with the
 * clock. The screens read static state in MainActivity and ReservationDesignerSelectedActivity, so
 * each setup assigns it before building an activity. The last two tests call Designer.AddDay and
 * AddTime directly and then build the time screen on the result.
 */
package com.cq2.cq2reservation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;

import com.haibin.calendarview.CalendarView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class BookingTest extends AppTestBase {
    /** A store's designer list as the store screen opens it, with the stores fetched and S01 chosen; taps D1001. */
    private static ReservationDesignerSelectedActivity openSchedule() {
        // The account is saved first because a new UserInfo is built from the stored settings, as
        // MainScreenTest's restart test shows.
        saveAccount(PHONE, PASSWORD);
        MainActivity.gUseInfo = new UserInfo(RuntimeEnvironment.getApplication());
        // Starts from an empty list so that the wait for three entries counts only the stores this
        // query adds.
        MainActivity.gstore_list = new ArrayList<>();
        // A failed query fails the test at once; success does nothing here, because the wait below
        // watches the shared store list instead.
        new HttpJson(RuntimeEnvironment.getApplication()).QueryStore(new IHttpCallback() {
            public void QueryOK(int n, String s) {}
            public void QueryFail(String s) { fail(s); }
        }, MainActivity.glat, MainActivity.glng, "", "");
        waitUntil("the stores", () -> MainActivity.gstore_list.size() == 3);
        MainActivity.gSelectedStroe = MainActivity.FindStoreInfo("S01");
        // Type 0 is the store's designer list; FavouritesPrizeTest shows type 1 opening the
        // favourites list.
        ReservationDesignerListActivity list = Robolectric.buildActivity(ReservationDesignerListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReservationDesignerListActivity.class).putExtra("type", 0)).setup().get();
        ListView lv = list.m_ListView;
        // Waits for both rows and for the progress indicator to be hidden, so the click lands on a
        // loaded list.
        waitUntil("the designers", () -> lv.getCount() == 2 && !list.mTaskUpdateProgress.mShow);
        // The two designers may come back in either order, so the row holding D1001 is looked up
        // rather than assumed to be first.
        int pos = ((Designer) lv.getItemAtPosition(0)).PersonID.equals("D1001") ? 0 : 1;
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        ReservationDesignerSelectedActivity a = openStarted(ReservationDesignerSelectedActivity.class);
        // The schedule counts as loaded once the spinner holds the designer's two stores and the
        // progress indicator is gone.
        waitUntil("the schedule", () -> a.mSpinner.getCount() == 2 && !a.mTaskUpdateProgress.mShow);
        return a;
    }

    /** Clicks a month button and waits for the month's schedule to come back. */
    private static void month(ReservationDesignerSelectedActivity a, int button) {
        // The old adapter is kept so the wait can tell when the month's reply has replaced it; a
        // reply that reused the same adapter would never end the wait.
        SpinnerAdapter before = a.mSpinner.getAdapter();
        a.findViewById(button).performClick();
        waitUntil("the month's schedule", () -> a.mSpinner.getAdapter() != before && !a.mTaskUpdateProgress.mShow);
    }

    private static YearMonth shown(ReservationDesignerSelectedActivity a) {
        // The month is read from the static selected day, which the month buttons change.
        return YearMonth.of(ReservationDesignerSelectedActivity.gselectedDay.year, ReservationDesignerSelectedActivity.gselectedDay.month);
    }

    private static void tap(CalendarView cal, YearMonth ym, int day) {
        // Cells form a 7-column, 6-row grid that starts on Sunday. ISO weekday Mon=1..Sun=7 taken
        // modulo 7 puts Sunday at 0. For example, in a month starting on Wednesday (3), day 10
        // gives i = 3 + 9 = 12: column 5, row 1, so x = 5.5 * width / 7.
        int i = ym.atDay(1).getDayOfWeek().getValue() % 7 + day - 1;
        float x = (i % 7 + .5f) * cal.getWidth() / 7, y = (i / 7 + .5f) * cal.getHeight() / 6;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            cal.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
        // Runs the posted click handling before returning, so the listener has seen the tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The days the calendar answers as marked, found by tapping each day with a probe listener. */
    private static Set<Integer> marked(ReservationDesignerSelectedActivity a) {
        // A sorted set, so a failing comparison with open() prints the days in order.
        Set<Integer> days = new TreeSet<>();
        YearMonth ym = shown(a);
        // A day counts as marked when the listener's last argument is non-empty.
        a.mCalendarView.setOnDateSelectedListener((y, m, d, start, end) -> { if (!end.isEmpty()) days.add(d); });
        for (int d = 1; d <= ym.lengthOfMonth(); d++) tap(a.mCalendarView, ym, d);
        // Puts the activity back as the listener, so later taps reach the screen again.
        a.mCalendarView.setOnDateSelectedListener(a);
        return days;
    }

    /** Days of the month after today and before today + 15 on the given ISO weekdays ("1234" Mon-Thu). */
    private static Set<Integer> open(YearMonth ym, String weekdays) {
        Set<Integer> days = new TreeSet<>();
        LocalDate today = LocalDate.now();
        for (int d = 1; d <= ym.lengthOfMonth(); d++) {
            LocalDate day = ym.atDay(d);
            // Both bounds are strict, so the window covers today + 1 through today + 14. '0' +
            // weekday is the character code of that digit; for example, Thursday (4) is found in
            // "1234". Only days inside ym are added, so a window that crosses a month end is split
            // between two calls.
            if (day.isAfter(today) && day.isBefore(today.plusDays(15)) && weekdays.indexOf('0' + day.getDayOfWeek().getValue()) >= 0) days.add(d);
        }
        return days;
    }

    @Test
    public void designerScheduleMarksDaysListsStoresMovesMonthsAndAddsFavourite() throws Exception {
        ReservationDesignerSelectedActivity a = openSchedule();
        YearMonth now = YearMonth.now(), next = now.plusMonths(1);
        assertEquals("陳志明", text(a.getWindow().getDecorView(), R.id.textView1));
        assertEquals(now.getYear() + "年" + now.getMonthValue() + "月", text(a.getWindow().getDecorView(), R.id.textViewCalendar));
        // The first store opens Monday to Thursday, so only those days inside the window are
        // marked.
        assertEquals(open(now, "1234"), marked(a));
        assertEquals("新店大坪林店", a.mSpinner.getItemAtPosition(0));
        assertEquals("景美店", a.mSpinner.getItemAtPosition(1));

        // Moving forward and then back must mark the same pattern each time, with the shown month
        // following the buttons.
        month(a, R.id.btnNext);
        assertEquals(next.getYear() + "年" + next.getMonthValue() + "月", text(a.getWindow().getDecorView(), R.id.textViewCalendar));
        assertEquals(next, shown(a));
        assertEquals(open(next, "1234"), marked(a));
        month(a, R.id.btnPrev);
        assertEquals(now, shown(a));
        assertEquals(open(now, "1234"), marked(a));

        // The first favourite tap at S01 answers with a box naming that store; it is closed before
        // the store is switched.
        a.findViewById(R.id.ButtonMyLove).performClick();
        closeMessageBox("店點:新店大坪林店");
        // While S03 is missing from the store list, choosing the spinner's second store fails with
        // a box and the spinner falls back to position 0, so that entry stands for S03.
        StoreInfo far = MainActivity.FindStoreInfo("S03");
        MainActivity.gstore_list.remove(far);
        a.mSpinner.setSelection(1);
        closeMessageBox("無店點資訊");
        assertEquals(0, a.mSpinner.getSelectedItemPosition());
        MainActivity.gstore_list.add(far);
        a.mSpinner.setSelection(1);
        // The address line of the second store shows that the switch went through.
        waitUntil("the other store", () -> text(a.getWindow().getDecorView(), R.id.textView2).equals("臺北市 文山區"));
        // Advances the main looper clock by 600 ms so that work posted with a delay after the
        // switch has run before the days are probed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The second store opens Friday to Sunday.
        assertEquals(open(now, "567"), marked(a));

        a.findViewById(R.id.ButtonMyLove).performClick();
        // This time the favourite is stored together with the store now shown.
        assertTrue(messageBoxText(), messageBoxText().contains("設計師:陳志明 \n店點:景美店\n狀態:加入成功"));
        assertEquals("D1001", MainActivity.gUseInfo.designerList.get(0).PersonID);
        String saved = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "designers.json").toPath()), "UTF-8");
        // In the saved file, A01 holds the designer ID and A02 the store ID.
        assertTrue(saved, saved.contains("\"A01\":\"D1001\"") && saved.contains("\"A02\":\"S03\""));
    }

    @Test
    public void bookingAFreeSlotWithAServiceEndsInTheBookingList() {
        ReservationDesignerSelectedActivity a = openSchedule();
        LocalDate day = LocalDate.now().plusDays(1);
        while (day.getDayOfWeek().getValue() > 4) day = day.plusDays(1);
        // The chosen day may fall in the next month, whose days the calendar only shows after a
        // month change.
        if (!YearMonth.from(day).equals(shown(a))) month(a, R.id.btnNext);
        tap(a.mCalendarView, shown(a), day.getDayOfMonth());
        ReservationDesignerTimeActivity t = openStarted(ReservationDesignerTimeActivity.class);
        ListView lv = t.m_ListView;
        // Ten slots exist in all, but the loop checks only the rows that are laid out as children,
        // labelled from 10:00 upward.
        assertEquals(10, lv.getCount());
        for (int i = 0; i < lv.getChildCount(); i++) {
            Button b = lv.getChildAt(i).findViewById(R.id.button2);
            assertEquals(String.format("%02d : 00", 10 + i), text(lv.getChildAt(i), R.id.textViewItem));
            assertEquals("可預約", b.getText().toString());
            assertTrue(b.isEnabled());
        }
        // Apply stays disabled until a slot is chosen.
        assertFalse(t.mButtonApply.isEnabled());
        // Selects the second row (11:00); only that row changes to the selected label.
        lv.getChildAt(1).findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已選取", text(lv.getChildAt(1), R.id.button2));
        assertEquals("可預約", text(lv.getChildAt(0), R.id.button2));

        t.mButtonApply.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker np = picker.findViewById(R.id.text_picker);
        assertArrayEquals(new String[]{"剪髮-1點", "洗髮-1點", "護髮-1點"}, np.getDisplayedValues());
        // Value 3 picks the third service, as the confirmation text below shows.
        np.setValue(3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The booking time is formatted as yyyy/MM/dd HH:mm, the same form the booking list stores
        // in Time.
        String when = String.format("%04d/%02d/%02d 11:00", day.getYear(), day.getMonthValue(), day.getDayOfMonth());
        closeMessageBox("預約服務:護髮-1點\n店名稱:新店大坪林店\n設計師名稱:陳志明\n日期:" + when);

        openStarted(RecordsReservationActivity.class);
        UserInfo.ReservationInfo made = MainActivity.gUseInfo.lastReservation;
        // The new booking must be in the list with status 1, the chosen time and the chosen
        // service.
        assertTrue(MainActivity.gUseInfo.reservationList.stream().anyMatch(r ->
                r.reservationID.equals(made.reservationID) && r.status == 1 && r.Time.equals(when) && r.serviceCode.equals("護髮-1點")));
    }

    private static JSONObject json(String... kv) throws Exception {
        JSONObject o = new JSONObject();
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException when kv[i
        // + 1] is read.
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }

    @Test
    public void addDayOpensOnlyTheDaysAfterTodayWithinFifteenAndInTheMonth() throws Exception {
        // One day two days ahead is flagged closed; it is checked in this month and the next, so
        // it is removed only from the month that holds it.
        LocalDate today = LocalDate.now(), closed = today.plusDays(2);
        for (YearMonth ym : new YearMonth[]{YearMonth.from(today), YearMonth.from(today).plusMonths(1)}) {
            Designer d = new Designer("D1001", "S01", "E01", "陳志明", "", "", 5);
            // mDay tells AddDay which month the C01..C31 flags belong to.
            d.mDay.year = ym.getYear();
            d.mDay.month = ym.getMonthValue();
            d.mDay.day = 1;
            JSONObject o = json("A02", "S01", "A02N", "新店大坪林店", "A03", "E01");
            for (int i = 1; i <= 31; i++)
                o.put(String.format("C%02d", i), i <= ym.lengthOfMonth() && ym.atDay(i).equals(closed) ? "X" : " ");
            d.AddDay(o);
            Set<Integer> expected = open(ym, "1234567");
            if (YearMonth.from(closed).equals(ym)) expected.remove(closed.getDayOfMonth());
            // day[i] holds day i + 1, and it is true only for open days that fall inside the
            // window.
            for (int i = 0; i < 31; i++) assertEquals(ym + " day " + (i + 1), expected.contains(i + 1), d.DayList.get(0).day[i]);
        }
    }

    @Test
    public void addTimeReadsHHmmAndTheTimeScreenShowsPastAndFullSlots() throws Exception {
        Designer d = new Designer("D1001", "S01", "E01", "陳志明", "", "", 5);
        // Only "0:00" and "00:05" are kept, as the size check below shows. "0930" and "09:30:00"
        // are dropped without an error, while "ab:cd" throws NumberFormatException.
        d.AddTime(json("C01", "0:00", "A01", "1"));
        d.AddTime(json("C01", "00:05", "A01", "0"));
        d.AddTime(json("C01", "0930", "A01", "1"));
        d.AddTime(json("C01", "09:30:00", "A01", "1"));
        try {
            d.AddTime(json("C01", "ab:cd", "A01", "1"));
            fail("ab:cd parsed");
        } catch (NumberFormatException expected) {
        }
        assertEquals(2, d.TimeList.size());
        assertEquals("00:05", d.TimeList.get(1).getString());
        // The count in A01 is kept as numbers; here it is 0.
        assertEquals(0, d.TimeList.get(1).numbers);

        // The time screen reads the designer and the day from these statics, so they are set
        // before it is built.
        MainActivity.gSelectedDesigner = d;
        ReservationDesignerSelectedActivity.gselectedDay = d.mDay;
        ListView lv = Robolectric.buildActivity(ReservationDesignerTimeActivity.class).setup().get().m_ListView;
        // The first slot shows the passed label and the second, with a count of 0, shows the full
        // label; neither can be clicked.
        String[][] rows = {{"00 : 00", "預約過時"}, {"00 : 05", "額滿"}};
        for (int i = 0; i < rows.length; i++) {
            View row = lv.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.textViewItem));
            assertEquals(rows[i][1], text(row, R.id.button2));
            assertFalse(row.findViewById(R.id.button2).isEnabled());
        }

        // Tomorrow at 10:00 with a count of 2 is bookable, and choosing it enables apply.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        d.mDay.year = tomorrow.getYear();
        d.mDay.month = tomorrow.getMonthValue();
        d.mDay.day = tomorrow.getDayOfMonth();
        d.TimeList.clear();
        d.AddTime(json("C01", "10:00", "A01", "2"));
        ReservationDesignerTimeActivity t = Robolectric.buildActivity(ReservationDesignerTimeActivity.class).setup().get();
        t.m_ListView.getChildAt(0).findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已選取", text(t.m_ListView.getChildAt(0), R.id.button2));
        assertTrue(t.mButtonApply.isEnabled());
    }
}
