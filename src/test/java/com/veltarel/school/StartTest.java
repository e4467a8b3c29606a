/*
 * Checks the app's start. Launch opens the login screen, whose country spinner lists six countries
 * in a fixed order, each with a flag. After one login, a second launch goes straight to the
 * dashboard and finishes the login screen. The print helper walks the visible view tree and writes
 * one line for each text, each field and the country spinner.
 */
package com.veltarel.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltarel.school.activity.DashboardActivity;
import com.veltarel.school.activity.LoginActivity;

import org.junit.Test;

/**
 * The app's start. Run alone (see README), it prints what the first screen shows.
 */
public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensTheLoginScreen() {
        LoginActivity login = launch();

        Spinner countries = login.findViewById(R.id.credentailsDeviceSpinner);
        String[] expected = {"India", "Ghana", "Canada", "Philippines", "Zimbabwe", "Kenya"};
        // The count is checked first, so an extra or missing country fails before the row loop.
        assertEquals(expected.length, countries.getCount());
        for (int i = 0; i < expected.length; i++) {
            // getDropDownView builds each row as the open list would, with name and flag. The null
            // convertView makes the adapter inflate a new row.
            View row = countries.getAdapter().getDropDownView(i, null, countries);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.tv_tinted_spinner)).getText().toString());
            assertNotNull(expected[i] + "'s flag", ((ImageView) row.findViewById(R.id.countryFlagImage)).getDrawable());
        }
        assertTrue(login.findViewById(R.id.login_mobile) instanceof EditText);

        System.out.println("== " + login.getClass().getSimpleName() + " ==");
        print(login.getWindow().getDecorView(), countries);
    }

    @Test
    public void loggedInUserGoesStraightToTheDashboard() {
        // The login stays stored after the activity finishes, so the next launch finds a logged-in
        // user.
        login(PARENT).finish();

        LoginActivity again = launch();
        next(again, DashboardActivity.class);
        assertTrue(again.isFinishing());
    }

    private static void print(View view, Spinner countries) {
        // Invisible and gone views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The spinner is matched before the ViewGroup case because a Spinner is a ViewGroup whose
        // children show only the selection.
        if (view == countries) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < countries.getCount(); i++) {
                names.append(i == 0 ? "" : ", ").append(countries.getItemAtPosition(i));
            }
            System.out.println("[country: " + countries.getSelectedItem() + "] (" + names + ")");
        } else if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), countries);
            }
        }
    }
}
