/*
 * Keeps one screen fragment in framMap and swaps in a fresh instance on each bottom-navigation
 * pick, so a screen keeps no state between visits. The hooks it overrides from BaseActivity decide
 * which item is this activity's own, and they turn child choices and navigation picks into
 * fragment changes or refreshes.
 */
package com.veltarel.school.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.veltarel.school.R;
import com.veltarel.school.fragment.DashboardFragment;
import com.veltarel.school.fragment.MessagesFragment;
import com.veltarel.school.fragment.SettingsFragment;
import com.veltarel.school.fragment.TrackingFragment;
import com.veltarel.school.model.Profile;

/**
 * Hosts the fragment screens in framMap and switches them from the bottom navigation. Attendance
 * has no fragment and opens its own screen. The shown fragment registers a refresh listener, which
 * runs when another child is chosen and when the transport chooser (request 2001) returns.
 */
public class MainActivity extends BaseActivity {

    public interface FragmentRefreshListener {
        void onRefresh();
    }

    /**
     * Holds one listener at a time, so a later registration replaces the earlier one. While no
     * fragment has registered it stays null and refreshes are skipped.
     */
    private FragmentRefreshListener fragmentRefreshListener;

    public void setFragmentRefreshListener(FragmentRefreshListener fragmentRefreshListener) {
        this.fragmentRefreshListener = fragmentRefreshListener;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A restored state already brings its fragment back into framMap, so adding a dashboard
        // here would throw that fragment away.
        if (savedInstanceState == null) {
            showFragment(new DashboardFragment());
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home:
                showFragment(new DashboardFragment());
                return true;
            case R.id.menu_tracking:
                showFragment(new TrackingFragment());
                return true;
            case R.id.menu_message:
                showFragment(new MessagesFragment());
                return true;
            case R.id.menu_settings:
                showFragment(new SettingsFragment());
                return true;
            default:
                // Ids with no case here, such as attendance, fall through to BaseActivity's
                // handling.
                return super.onNavigationItemSelected(item);
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment is in framMap, so only one screen fragment lives there
        // at a time. commit only schedules the change, which runs on a later pass of the main
        // loop.
        getSupportFragmentManager().beginTransaction().replace(R.id.framMap, fragment).commit();
    }

    @Override
    int getNavigationMenuItemId() {
        return R.id.menu_home;
    }

    @Override
    void onItemSelected(Profile profile) {
        refreshFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resultCode is not checked, so a chooser that returns cancelled still causes a
        // refresh.
        if (requestCode == 2001) {
            refreshFragment();
        }
    }

    private void refreshFragment() {
        if (fragmentRefreshListener != null) {
            fragmentRefreshListener.onRefresh();
        }
    }
}
