/*
 * Shows the selected child's attendance as a month calendar with coloured day backgrounds, plus
 * present, absent and leave totals. Choosing a profile in the base spinner moves the calendar to
 * today and fetches the full attendance list with the active token. The list is kept in a field,
 * so paging to another month only recomputes that month's range and redraws without a new request.
 * Both paths find the first and last day of the shown month and pass them to updateAttendanceView.
 */
package com.veltarel.school.activity;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.model.Attendance;
import com.veltarel.school.model.Profile;
import com.veltarel.school.util.Util;
import com.google.gson.JsonObject;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class AttendanceActivity extends BaseActivity {
    /**
     * Layout options sent to the calendar as arguments in onCreate.
     */
    private boolean sixWeekInCalendar = true;
    private int startDayOfWeek = CaldroidFragment.SUNDAY;
    private CaldroidFragment caldroidFragment;
    private TextView txtTotalAbsent, txtTotalLeave, txtTotalPresent;
    /**
     * Last list fetched for the active profile; null until the first successful response, which is
     * why month changes check it before redrawing.
     */
    Attendance[] attendances;
    /**
     * Rebuilt on every redraw and keyed by the raw date string; it holds only entries inside the
     * shown month, and a repeated date keeps the later entry.
     */
    private HashMap<String, Attendance> attendanceStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        txtTotalAbsent = findViewById(R.id.absent_count_text);
        txtTotalLeave = findViewById(R.id.leave_count_text);
        txtTotalPresent = findViewById(R.id.present_count_text);
        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // The calendar counts months from 1 while Calendar.MONTH counts from 0, so January is sent
        // as 1; onChangeMonth and success subtract 1 again.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putBoolean("enableSwipe", true);
        args.putBoolean("sixWeeksInCalendar", sixWeekInCalendar);
        args.putInt("startDayOfWeek", startDayOfWeek);
        args.putInt(CaldroidFragment.THEME_RESOURCE, R.style.AttendanceCalendar);
        caldroidFragment.setArguments(args);
        CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Builds the month's range: for month 4, the Calendar month is set to 3, day 1
                // gives the start and getActualMaximum gives day 30 as the end. In a leap year,
                // February ends on the 29th.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month - 1);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                String startDate = Util.formatDate(cal.getTime(), "yyyy-MM-dd");
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                String endDate = Util.formatDate(cal.getTime(), "yyyy-MM-dd");
                // Before the first fetch there is nothing to draw, so the calendar keeps its plain
                // look.
                if (attendances != null && attendances.length > 0) {
                    updateAttendanceView(attendances, startDate, endDate);
                }
            }

        };

        caldroidFragment.setCaldroidListener(listener);
        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();
        t.replace(R.id.content_frame, caldroidFragment);
        t.commit();

    }


    /**
     * Requests the whole attendance list with the active profile's token as a bearer header. The
     * response handler reads the month currently shown, so it needs the calendar fragment created
     * in onCreate.
     */
    public void getAttendance() {
        ((AppService) ServiceLoader.createService(AppService.class))
                .attendance("Bearer " + Util.getApiToken(this))
                .enqueue(new DataCallback<JsonObject>(this, true) {

                    @Override
                    protected void failure(Response<JsonObject> response) {
                        // A non-success response shows this toast. A thrown failure shows the
                        // callback's "No Internet Connection".
                        Toast.makeText(AttendanceActivity.this, "Attendance not exist", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void failure(Throwable t) {

                    }

                    @Override
                    protected void success(Response<JsonObject> response) {

                        JsonObject object = response.body();
                        // Both the status check and the presence of the attendance key must pass;
                        // otherwise the previous list and drawing stay as they were.
                        if (Util.validateResponseStatus(object, AttendanceActivity.this)
                                && Util.validateResponseKey(object, "attendance")) {
                            attendances = Util.convert(
                                    Util.json(object.get("attendance").getAsJsonArray()), Attendance[].class);

                            // Reads the month from the calendar rather than from today, so a page
                            // change made while the request was pending is respected.
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, caldroidFragment.getYear());
                            cal.set(Calendar.MONTH, caldroidFragment.getMonth() - 1);
                            cal.set(Calendar.DAY_OF_MONTH, 1);
                            String startDate = Util.formatDate(cal.getTime(), "yyyy-MM-dd");
                            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                            String endDate = Util.formatDate(cal.getTime(), "yyyy-MM-dd");
                            updateAttendanceView(attendances, startDate, endDate);
                        }

                    }
                });
    }

    /**
     * Filters the list to the inclusive date range, gives each matching day a drawable by status
     * and counts P, A and L entries. Status letters match in any case; H days get a background but
     * no count, and any other status is skipped but still stored in attendanceStatus. Example:
     * entries P, A, H, P inside the month give present 2, absent 1, leave 0.
     */
    private void updateAttendanceView(Attendance[] attendances, String startDate, String endDate) {
        // Each status uses one drawable instance for all of its days.
        LayerDrawable present = (LayerDrawable) getResources().getDrawable(R.drawable.present_layer_line);
        LayerDrawable absent = (LayerDrawable) getResources().getDrawable(R.drawable.absent_layer_line);
        LayerDrawable leave = (LayerDrawable) getResources().getDrawable(R.drawable.leave_layer_line);
        LayerDrawable holiday = (LayerDrawable) getResources().getDrawable(R.drawable.holiday_layer_line);
        Map<Date, Drawable> statusDrawable = new HashMap<>();
        Map<Date, Integer> textColor = new HashMap<>();
        attendanceStatus = new HashMap<>();
        int absentCount = 0, presentCount = 0, leaveCount = 0;
        if (attendances != null && attendances.length > 0) {
            for (Attendance attendance : attendances) {
                Date day = Util.convertToDate(attendance.getDate());
                Date start = Util.convertToDate(startDate);
                Date end = Util.convertToDate(endDate);
                // Compared as milliseconds with both ends included, so a day equal to endDate
                // still counts.
                if (day.getTime() >= start.getTime() && day.getTime() <= end.getTime()) {
                    attendanceStatus.put(attendance.getDate(), attendance);
                    if ("P".equalsIgnoreCase(attendance.getStatus())) {
                        statusDrawable.put(day, present);
                        textColor.put(day, R.color.caldroid_white);
                        presentCount += 1;
                    } else if ("A".equalsIgnoreCase(attendance.getStatus())) {
                        statusDrawable.put(day, absent);
                        textColor.put(day, R.color.caldroid_white);
                        absentCount += 1;
                    } else if ("L".equalsIgnoreCase(attendance.getStatus())) {
                        statusDrawable.put(day, leave);
                        textColor.put(day, R.color.caldroid_white);
                        leaveCount += 1;
                    } else if ("H".equalsIgnoreCase(attendance.getStatus())) {
                        statusDrawable.put(day, holiday);
                        textColor.put(day, R.color.caldroid_white);
                    }
                }
            }
        }
        txtTotalAbsent.setText(String.valueOf(absentCount));
        txtTotalLeave.setText(String.valueOf(leaveCount));
        txtTotalPresent.setText(String.valueOf(presentCount));
        // Hands both maps to the calendar; refreshView then redraws the grid with them.
        caldroidFragment.setBackgroundDrawableForDates(statusDrawable);
        caldroidFragment.setTextColorForDates(textColor);
        caldroidFragment.refreshView();

    }

    @Override
    void onItemSelected(Profile profile) {
        // Moving to today first makes the response's range the current month for the newly chosen
        // profile.
        caldroidFragment.moveToDate(new Date());
        getAttendance();
    }

    @Override
    int getNavigationMenuItemId() {
        return R.id.menu_attendance;
    }
}
