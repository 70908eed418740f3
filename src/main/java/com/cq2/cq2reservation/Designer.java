/*
 * Holds one designer's identity fields, rating and two schedules built from server JSON. AddDay
 * adds a per-store, 31-slot availability for the current month, and AddTime adds a bookable time
 * with a count. The current date is captured in mDay when the Designer is made, and both AddDay
 * and CovertDate use it, so a Designer kept past midnight still works from its creation day.
 * GetJson writes the identity fields and rating out under the short server keys, without the
 * schedules.
 */
package com.cq2.cq2reservation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Designer {

    /**
     * A bookable time of day; getString zero-pads, so hour 9 and minute 5 give "09:05".
     */
    public class ReservationTime {
        int minute;
        int hour;
        int numbers;
        public ReservationTime(int hour, int minute, int numbers) {
            this.minute = minute ;
            this.hour = hour;
            this.numbers = numbers;
        }
        public String getString() {
            return String.format("%02d:%02d", hour, minute);
        }
    }

    public class ReservationScheduleDays {
        public ReservationScheduleDays(String storeId, String storeName, String employeeId) {
            StoreId = storeId;
            StroeName = storeName;
            EmployeeID = employeeId;
        }
        String StoreId;
        String StroeName;
        String EmployeeID;
        /**
         * Index i stands for day-of-month i + 1; slots past the month's last day stay false.
         */
        boolean day[] = new boolean[31];
    }

    public JSONObject GetJson() throws JSONException {

         JSONObject dataItem = new JSONObject();
        dataItem.put("A01", PersonID);
        dataItem.put("A02", StoreID);
        dataItem.put("A03", EmployeeID);
        dataItem.put("A03N", Name);
        dataItem.put("C19", ImageUrl);
        dataItem.put("Gowork", todayWork);
        dataItem.put("avgs", grade);

        return dataItem;
    }
    String PersonID;
    String StoreID;
    String EmployeeID;
    String Name;
    String ImageUrl;
    String todayWork;

    List<ReservationTime> TimeList;
    List<ReservationScheduleDays> DayList;
    double grade;
   /**
    * Today's date at construction; month is 1-based, which is why AddDay subtracts 1 when passing
    * it to Calendar.
    */
   static class day {
        public day() {
            Calendar cal = Calendar.getInstance();
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            this.day = cal.get(Calendar.DATE);
        }

        int year;
        int month;
        int day;

        String getString() {
            return String.format("%04d/%02d/%02d", year, month, day);
        }


    }
    day mDay;

    public Designer(String PersonID, String StoreID, String EmployeeID, String Name, String ImageUrl, String todayWork, double grade) {
        this.PersonID = PersonID;
        this.StoreID = StoreID;
        this.EmployeeID = EmployeeID;
        this.Name = Name;
        this.ImageUrl = ImageUrl;
        this.todayWork = todayWork;
        this.grade = grade;
        mDay = new day();
        TimeList = new ArrayList<ReservationTime> ();
        DayList = new ArrayList<ReservationScheduleDays>();
    }

    /**
     * Marks day i + 1 open only if its midnight falls strictly after today's midnight and strictly
     * before midnight 15 days ahead, and its field C01 to C31 is exactly one space. With today the
     * 10th of a 30-day month, the 11th through the 24th can be open; the 10th and 25th cannot.
     * Days of the next month are never checked. The C field is read only for days inside the
     * window, so a missing key there throws JSONException.
     */
    public void AddDay( JSONObject jsonObj ) throws JSONException {
        ReservationScheduleDays reservationScheduleDays = new ReservationScheduleDays(jsonObj.getString("A02") ,jsonObj.getString("A02N"),jsonObj.getString("A03") );

        Calendar checkDayStart = Calendar.getInstance();
        checkDayStart.set(Calendar.HOUR_OF_DAY, 0);
        checkDayStart.set(Calendar.MINUTE, 0);
        checkDayStart.set(Calendar.SECOND, 0);
        checkDayStart.set(Calendar.MILLISECOND, 0);

        Calendar checkDayEnd = Calendar.getInstance();
        checkDayEnd.set(Calendar.HOUR_OF_DAY, 0);
        checkDayEnd.set(Calendar.MINUTE, 0);
        checkDayEnd.set(Calendar.SECOND, 0);
        checkDayEnd.set(Calendar.MILLISECOND, 0);
        checkDayEnd.add(Calendar.DATE, 15  );


        Calendar cal1 = Calendar.getInstance();
        cal1.set(mDay.year,mDay.month -1, mDay.day , 0, 0  );
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        // Number of days in mDay's month; only that many slots are checked.
        int max = cal1.getActualMaximum(Calendar.DATE);

        for (int i = 0; i < 31; i++) {
            if(i < max) {
                cal1.set(mDay.year, mDay.month - 1, i + 1, 0, 0);
                if( cal1.getTimeInMillis() < checkDayEnd.getTimeInMillis() && cal1.getTimeInMillis() > checkDayStart.getTimeInMillis() && jsonObj.getString(String.format("C%02d", i + 1 )).equals(" ")) {
                    reservationScheduleDays.day[i] = true;
                } else {
                    reservationScheduleDays.day[i] = false;
                }
            } else {
                reservationScheduleDays.day[i] = false;
            }
        }
        DayList.add( reservationScheduleDays);
    }
    public void AddTime( JSONObject jsonObj) throws JSONException {


        // C01 must split on the colon into exactly two parts or the entry is skipped; non-numeric
        // parts throw NumberFormatException, and A01 becomes the count.
        String[]  strTimes = jsonObj.getString("C01") .split(":");
        if(strTimes.length !=2 ) return;
        ReservationTime reservationTime =
                new ReservationTime(Integer.valueOf(strTimes[0]), Integer.valueOf(strTimes[1]), Integer.valueOf( jsonObj.getString("A01")));
        TimeList.add(reservationTime);
    }

     /**
      * Combines mDay's date with the slot's hour and minute, seconds zero, parsed in the default
      * time zone; hour 9 and minute 5 give 09:05:00 on that day.
      */
     static Date CovertDate(day mDay, ReservationTime reservationTime) throws ParseException {
        return   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.format("%04d-%02d-%02d %02d:%02d:00", mDay.year, mDay.month, mDay.day, reservationTime.hour, reservationTime.minute));
    }
}
