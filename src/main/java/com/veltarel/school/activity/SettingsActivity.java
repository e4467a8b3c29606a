/*
 * Settings screen with four actions: a dialog for picking the map style, a link to the profile
 * screen, a switch that stores whether notifications are muted, and logout. The map style and the
 * mute flag are saved through Util and read back to preset their controls. Each control's listener
 * is attached only after the preset, so loading a saved value does not trigger a save.
 */
package com.veltarel.school.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.fonts.TextViewMuliRegular;
import com.veltarel.school.model.Profile;
import com.veltarel.school.util.Util;

public class SettingsActivity extends BaseActivity {
    private TextViewMuliRegular profile;
    private TextViewMuliRegular map;
    private RelativeLayout logout;
    SwitchCompat switch_alert;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        logout=(RelativeLayout)findViewById(R.id.logout);
        profile=(TextViewMuliRegular)findViewById(R.id.profile);
        map=(TextViewMuliRegular)findViewById(R.id.map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(SettingsActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.map_view_selector_dialog);
                RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.map_view_rg);
                // Only "satelite" and "normal" are matched. Any other stored value presets
                // grayscale.
                String preMapType = Util.getMapType(SettingsActivity.this);
                if(preMapType.equals("satelite"))
                    radioGroup.check(R.id.satellite_rb);
                else if(preMapType.equals("normal"))
                    radioGroup.check(R.id.normal_rb);
                else
                    radioGroup.check(R.id.grayscale_rb);
                // This listener is attached after the preset check, so opening the dialog neither
                // saves nor closes it. Any choice saves the type and dismisses the dialog.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        if(checkedId==R.id.satellite_rb){
                            Util.setMapType(SettingsActivity.this,"satelite");
                            dialog.dismiss();
                        }else if(checkedId==R.id.normal_rb){
                            Util.setMapType(SettingsActivity.this,"normal");
                            dialog.dismiss();
                        }else {
                            Util.setMapType(SettingsActivity.this,"grayscale");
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
                Intent intent=new Intent(SettingsActivity.this,ProfileActivity.class);
                startActivity(intent);
            }
        });
        switch_alert=(SwitchCompat)findViewById(R.id.switch_alert);
        // Stored as 1 for muted and 0 otherwise. A missing value defaults to 0, so the switch
        // starts off.
        int isMute=Util.readInteger(this,"mute_notifications",0);
        // setChecked runs before the listener is attached, so showing the saved state does not
        // write the value or show the toast.
        switch_alert.setChecked(isMute==1);
        switch_alert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored before updateDeviceInfo is called, and the toast follows both
                // calls.
                Util.writeInteger(SettingsActivity.this,"mute_notifications", isChecked?1:0);
                Util.updateDeviceInfo(SettingsActivity.this);
                Toast.makeText(SettingsActivity.this,"Successfully Updated",Toast.LENGTH_SHORT).show();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.logout(SettingsActivity.this);
            }
        });

    }

    /**
     * Gives BaseActivity the menu item id of this screen.
     */
    @Override
    int getNavigationMenuItemId() {
        return R.id.menu_settings;
    }

    /**
     * Selecting a profile does nothing on this screen.
     */
    @Override
    void onItemSelected(Profile profile) {
    }
}
