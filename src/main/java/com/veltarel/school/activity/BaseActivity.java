/*
 * Shared base for the bottom-bar screens. After a subclass's onCreate has set its layout,
 * onPostCreate styles the status bar, loads the stored profiles, wires the bottom bar and fills
 * the profile spinner. Choosing a spinner entry stores that profile's token as the active one,
 * calls Util.updateDeviceInfo, and then calls the subclass's onItemSelected(Profile), where each
 * screen loads its data. Subclasses name their bottom-bar item through getNavigationMenuItemId,
 * and their layouts must contain the navigation and vehicles_listing_spinner views.
 */
package com.veltarel.school.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.veltarel.school.R;
import com.veltarel.school.adapter.StudentListAdapter;
import com.veltarel.school.model.Profile;
import com.veltarel.school.util.BottomNavigationViewHelper;
import com.veltarel.school.util.CustomSpinner;
import com.veltarel.school.util.Util;

import java.util.Arrays;

public abstract class BaseActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener,
        AdapterView.OnItemSelectedListener {
    protected BottomNavigationView navigationView;
    private ProgressDialog dialog;
    CustomSpinner customSpinner;
    StudentListAdapter studentListAdapter;
    /**
     * Read from storage under the key "profiles"; spinner positions index straight into this
     * array.
     */
    Profile[] profiles;

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // Runs here rather than in onCreate so the subclass's layout is already set and
        // findViewById returns its views.
        super.onPostCreate(savedInstanceState);
        Window window = getWindow();
        // A white status bar with the light flag so its icons draw dark and stay visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorWhite));
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        profiles = Util.readObject(Profile[].class, this, "profiles", null);
        navigationView = findViewById(R.id.navigation);
        BottomNavigationViewHelper.disableShiftMode(navigationView);
        navigationView.setOnNavigationItemSelectedListener(this);
        updateNavigationBarState();
        customSpinner = findViewById(R.id.vehicles_listing_spinner);
        customSpinner.setOnItemSelectedListener(this);
        // With no stored profiles, the spinner is left without an adapter.
        if (profiles != null && profiles.length > 0) {
            setAdapter(profiles);
        }
    }

    /**
     * Builds the spinner from the profiles and picks its starting entry. After registration (extra
     * byRegister equal to 1) it picks the last profile; otherwise it uses the stored index for the
     * current token if that index is above 0. Index 0 needs no call because it is the spinner's
     * default. Example: three profiles with byRegister 1 select index 2.
     */
    public void setAdapter(Profile[] profiles) {
        studentListAdapter = new StudentListAdapter(this, Arrays.asList(profiles));
        customSpinner.setAdapter(studentListAdapter);
        int newProfile = getIntent().getIntExtra("byRegister", 0);
        int selectedIndex = Util.getSelectedProfileIndex(this, Util.getApiToken(this));
        if (newProfile == 1) {
            // The new child's token becomes the active one before the screen's first request.
            Util.setApiToken(this, profiles[profiles.length - 1].getApi_token());
            customSpinner.setSelection(profiles.length - 1);
        } else if (selectedIndex > 0) {
            customSpinner.setSelection(selectedIndex);
        }
    }

    /**
     * Hides rather than dismisses, keeping the one dialog for the next showProgress.
     */
    protected void hideProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.hide();
        }
    }

    /**
     * Creates the dialog once with the first context given; later calls only change the message
     * and show it again.
     */
    protected void showProgress(Context context, String msg) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
        }
        dialog.setMessage(msg);
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero animations make switching between bottom-bar screens look instant.
        overridePendingTransition(0, 0);
    }


    abstract int getNavigationMenuItemId();

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Each known item opens its screen and returns true so the bar shows it as selected;
        // unknown ids return false.
        switch (item.getItemId()) {
            case R.id.menu_home: {
                Intent intent = new Intent(this, DashboardActivity.class);
                startActivity(intent);
            }
            return true;
            case R.id.menu_attendance: {
                Intent intent = new Intent(this, AttendanceActivity.class);
                startActivity(intent);
            }
            return true;
            case R.id.menu_tracking: {
                Intent intent = new Intent(this, TrackingActivity.class);
                startActivity(intent);
            }
            return true;
            case R.id.menu_message: {
                Intent intent = new Intent(this, MessageActivity.class);
                startActivity(intent);
            }
            return true;
            case R.id.menu_settings: {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
            }
            return true;
            default:
                return false;
        }
    }

    private void updateNavigationBarState() {
        selectBottomNavigationBarItem(getNavigationMenuItemId());
    }

    @SuppressWarnings("RestrictedApi")
    void selectBottomNavigationBarItem(int itemId) {
        // 0 means no item to mark; a nonzero id must exist in the menu.
        if (itemId != 0) {
            navigationView.getMenu().findItem(itemId).setChecked(true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter is built from the same array in setAdapter, so position i is the chosen
        // profile.
        Profile profile = profiles[i];
        // The token is saved before the subclass callback so the requests it starts use the chosen
        // profile.
        Util.setApiToken(this, profile.getApi_token());
        Util.updateDeviceInfo(this);
        onItemSelected(profile);
    }

    abstract void onItemSelected(Profile profile);

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
