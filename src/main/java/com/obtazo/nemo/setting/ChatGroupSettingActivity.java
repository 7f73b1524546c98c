/*
 * Builds the chat group settings screen: the activity hosts a preference fragment that ties each
 * entry from the preference XML to a value held in NemoManagers.pref. Font size is chosen in a
 * dialog whose five rows come from the static fontSizeConfig table, and voice playback is picked
 * from a two-item list. Three checkbox entries also write straight to NemoManagers.pref. Their
 * change listeners return false, so each listener sets the checkbox itself after saving the value.
 */
package com.obtazo.nemo.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

public class ChatGroupSettingActivity extends BaseSettingActivity {

    @Override
    protected void onSettingCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(getString(R.string.chatgroup_setting_title));
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // would stack a second copy over it.
        if (savedInstanceState == null) {
            ChatGroupSettingFragment fragment = new ChatGroupSettingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    public static class ChatGroupSettingFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.activity_chat_group_setting);

            // The key must match the preference XML, otherwise findPreference returns null and the
            // next call throws.
            final Preference fontSizePreference = getPreferenceScreen().findPreference("font_size_preference");
            fontSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Dialog 生成
                    final AlertDialog alertDialog = CustomAlertDialogBuilder.create(getActivity()).setCancelable(true).create();

                    // Dialogのレイアウト設定
                    View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_font_size_setting, null);
                    // Holds the controls in the same index order as fontSizeConfig. Each row's
                    // click listener walks the whole array, which is fully filled by the time the
                    // dialog is shown.
                    final FontSizeControl[] controls = new FontSizeControl[fontSizeConfig.length];
                    for (int i = 0; i < fontSizeConfig.length; i++) {
                        FontSizeControl control;
                        control = new FontSizeControl(dialogLayout.findViewById(fontSizeConfig[i].layoutResId),
                                                      (CheckBox) dialogLayout.findViewById(fontSizeConfig[i].checkBoxId),
                                                      fontSizeConfig[i].fontSize);
                        // Only the row whose size equals the stored font size starts checked. If
                        // the stored value is not one of 14, 16, 18, 20 or 22, no row is checked.
                        control.checkbox.setChecked(control.fontSize == NemoManagers.pref.getFontSize());
                        // The size travels on the row view as its tag, so the listener reads it
                        // from the clicked view rather than from the loop variable.
                        control.layout.setTag(control.fontSize);
                        control.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the third row gives a tag of 18. The loop then checks
                                // controls[2], unchecks the other four, saves 18 and closes the
                                // dialog.
                                int size = (Integer) v.getTag();
                                for (int j = 0; j < fontSizeConfig.length; j++) {
                                    controls[j].checkbox.setChecked(controls[j].fontSize == size);
                                }
                                NemoManagers.pref.setFontSize(size);
                                NemoUIs.showToast(getActivity(), R.string.font_size_setting_complete);
                                alertDialog.dismiss();
                            }
                        });
                        controls[i] = control;
                    }
                    // Zero spacing lets the inflated layout fill the dialog without extra padding.
                    alertDialog.setView(dialogLayout, 0, 0, 0, 0);
                    alertDialog.show();

                    // Returning false leaves the click unconsumed, so default preference handling
                    // still runs.
                    return false;
                }
            });

            final Preference voiceMsgPref = getPreferenceScreen().findPreference("voice_msg_preference");
            // The summary shows the stored playback route when the screen is created.
            if (NemoManagers.pref.isPlayVoiceMessageUsingEarpiece()) {
                voiceMsgPref.setSummary(getActivity().getString(R.string.voice_msg_setting_summary_earpiece));
            } else {
                voiceMsgPref.setSummary(getActivity().getString(R.string.voice_msg_setting_summary_speaker));
            }
            voiceMsgPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Item order decides the meaning of the index: index 0 is speaker and index 1
                    // is earpiece, matching the test in the click handler.
                    final String[] items = new String[] {
                            getActivity().getString(R.string.play_in_speaker),
                            getActivity().getString(R.string.play_in_earpiece)
                    };
                    CustomAlertDialogBuilder.create(getActivity())
                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Any index other than 1 saves speaker mode. The
                                                    // summary is then refreshed by reading the saved
                                                    // value back.
                                                    NemoManagers.pref.setPlayVoiceMessageUsingEarpiece((1 == which) ? true : false);
                                                    if (NemoManagers.pref.isPlayVoiceMessageUsingEarpiece()) {
                                                        voiceMsgPref.setSummary(getActivity().getString(R.string.voice_msg_setting_summary_earpiece));
                                                    } else {
                                                        voiceMsgPref.setSummary(getActivity().getString(R.string.voice_msg_setting_summary_speaker));
                                                    }
                                                }
                                            })
                                            .show();
                    return false;
                }
            });

            final CheckBoxPreference pressEnterToSendPref = (CheckBoxPreference)getPreferenceScreen().findPreference("press_enter_to_send_preference");
            pressEnterToSendPref.setChecked(NemoManagers.pref.isPressEnterToSend());
            pressEnterToSendPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A CheckBoxPreference passes its new state as a Boolean.
                    final boolean state = (Boolean)newValue; 
        
                    NemoManagers.pref.setPressEnterToSend(state);
                    pressEnterToSendPref.setChecked(state);
                    // Returning false stops the framework from applying the change itself, which
                    // is why the line above sets the checked state by hand after saving.
                    return false;
                }
            });
            
            final CheckBoxPreference autoRotateChattingActivityPref = (CheckBoxPreference)getPreferenceScreen().findPreference("auto_rotate_chatting_activity_preference");
            // The checkbox starts from the stored value rather than whatever the preference XML
            // holds.
            autoRotateChattingActivityPref.setChecked(NemoManagers.pref.isAutoRotateInChattingActivity());
            autoRotateChattingActivityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean state = (Boolean)newValue; 
        
                    NemoManagers.pref.setAutoRotateInChattingActivity(state);
                    // Same pattern as the enter-to-send entry: save first, then update the
                    // checkbox because the listener refuses the framework's change.
                    autoRotateChattingActivityPref.setChecked(state);
                    return false;
                }
            });

            final CheckBoxPreference stickerPreviewChattingActivityPref = (CheckBoxPreference)getPreferenceScreen().findPreference("sticker_preview_chatting_activity_preference");
            // The checkbox is synced with the stored sticker preview flag before any listener is
            // attached.
            stickerPreviewChattingActivityPref.setChecked(NemoManagers.pref.isStickerPreviewEnabled());
            stickerPreviewChattingActivityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean state = (Boolean)newValue; 
        
                    NemoManagers.pref.setStickerPreviewEnabled(state);
                    stickerPreviewChattingActivityPref.setChecked(state);
                    return false;
                }
            });
         }
    }

    /**
     * Pairs a row view with its checkbox and the size it stands for, once the dialog layout has
     * been inflated.
     */
    private static class FontSizeControl {

        public FontSizeControl(View layout, CheckBox checkbox, int fontSize) {
            this.layout = layout;
            this.checkbox = checkbox;
            this.fontSize = fontSize;
        }

        public final View layout;
        public final CheckBox checkbox;
        public final int fontSize;
    }

    /**
     * Describes one row of the font size dialog by its layout id, checkbox id and font size,
     * before any view exists.
     */
    private static class FontSizeConfig {

        public FontSizeConfig(int layoutResId, int checkBoxId, int fontSize) {
            this.layoutResId = layoutResId;
            this.checkBoxId = checkBoxId;
            this.fontSize = fontSize;
        }

        public final int layoutResId;
        public final int checkBoxId;
        public final int fontSize;
    }

    /**
     * Five rows with sizes from 14 to 22 in steps of 2. Their order sets the index used in the
     * controls array and the row order the dialog logic walks.
     */
    private static FontSizeConfig[] fontSizeConfig = new FontSizeConfig[] {
        new FontSizeConfig(R.id.fontSize1Layout, R.id.fontSize1CheckBox, 14), new FontSizeConfig(R.id.fontSize2Layout, R.id.fontSize2CheckBox, 16),
        new FontSizeConfig(R.id.fontSize3Layout, R.id.fontSize3CheckBox, 18), new FontSizeConfig(R.id.fontSize4Layout, R.id.fontSize4CheckBox, 20),
        new FontSizeConfig(R.id.fontSize5Layout, R.id.fontSize5CheckBox, 22)
    };

}
