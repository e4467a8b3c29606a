/*
 * Settings screen with four actions: choosing the map style, opening the profile screen over this
 * one, muting notifications, and logging out. The map style and mute flag are read from and
 * written to Util's stored values. On stop it clears MainActivity's refresh listener.
 */
package com.veltarel.school.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.activity.MainActivity;
import com.veltarel.school.fonts.TextViewMuliRegular;
import com.veltarel.school.util.Util;

public class SettingsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private RelativeLayout logout;
    private String mParam1;
    private String mParam2;
    private TextViewMuliRegular profile,map;
    SwitchCompat switch_alert;


    public SettingsFragment() {
        // Required empty public constructor
    }
    /**
     * Same argument handling as ProfileFragment.newInstance; onCreate reads the two strings back
     * only when arguments exist.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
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
        // Inflate the layout for this fragment

        View v=inflater.inflate(R.layout.fragment_settings, container, false);
        logout = (RelativeLayout) v.findViewById(R.id.logout);
        profile=(TextViewMuliRegular)v.findViewById(R.id.profile);
        map=(TextViewMuliRegular)v.findViewById(R.id.map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.map_view_selector_dialog);
                RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.map_view_rg);

                // The stored value preselects a radio button: "satelite" and "normal" map to their
                // buttons, and any other value shows grayscale. The strings written below must
                // stay identical to these for the dialog to reopen on the right choice.
                String map_type = Util.getMapType(getContext());
                if (map_type.equals("satelite")) {
                    rg.check(R.id.satellite_rb);
                } else if (map_type.equals("normal")) {
                    rg.check(R.id.normal_rb);
                } else {
                    rg.check(R.id.grayscale_rb);
                }

                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Every change saves the style and closes the dialog at once, so one tap
                        // both picks and confirms.
                        if (checkedId == R.id.satellite_rb) {
                            Util.setMapType(getContext(), "satelite");
                            dialog.dismiss();
                        } else if (checkedId == R.id.normal_rb) {
                            Util.setMapType(getContext(), "normal");
                            dialog.dismiss();
                        } else {
                            Util.setMapType(getContext(), "grayscale");
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();

            }
        });
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() != null)
                {
                    // The profile is added on top of this screen in framMap under the tag
                    // "student_profile" and put on the back stack, so Back removes it and shows
                    // settings again.
                    ProfileFragment profileFragment = new ProfileFragment();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.framMap, profileFragment, "student_profile")
                            .addToBackStack(null)
                            .commit();

                }

            }
        });
        switch_alert=(SwitchCompat)v.findViewById(R.id.switch_alert);
        // Mute is stored as 1 or 0, and a missing value reads as 0, so the switch starts off.
        int is_mute = Util.readInteger(getContext(), "mute_notifications", 0);
        // The switch is set before its listener is attached, so showing the stored state neither
        // rewrites it nor shows the toast.
        switch_alert.setChecked(is_mute == 1);
        switch_alert.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // The new flag is written before updateDeviceInfo runs, and the toast
                        // appears after both calls regardless of their outcome.
                        Util.writeInteger(getContext(), "mute_notifications", isChecked ? 1 : 0);
                        Util.updateDeviceInfo(getContext());
                        Toast.makeText(getContext(),"Successfully Updated",Toast.LENGTH_SHORT).show();
                    }
                });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.logout(getContext());
            }
        });

        return v;

    }
    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getActivity()).setFragmentRefreshListener(null);

    }
}
