/*
 * Defines what every home card supplies (a key, a type and a refresh), plus optional settings, a
 * view holder and show, hide and dismiss hooks. bindSettingsButton finds the settings button in a
 * card view and hides it when the card has no settings. Otherwise it loads each setting from the
 * home_card_settings preferences and opens a dialog on click. The dialog builds a switch or
 * option-list row per visible setting, each writing changes at once through
 * CardSetting.updateValue under this card's key, and calls onSettingsDismissed when closed. The
 * button is kept in view so setViewVisible can toggle it later.
 */
package com.velvelor.breezeptt.home.card;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.home.CardViewHolder;
import com.velvelor.breezeptt.storage.AppPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HomeCard {
    /**
     * The settings button from bindSettingsButton; null until that runs or when the layout lacks
     * one.
     */
    View view;

    //卡片類型, 與子類別集合
    public static enum CardType {
        /**
         * CardAdapter uses these ordinals as view types and logs them in analytics, so reordering
         * constants changes those numbers.
         */
        CARD_RECENTBOARDS, CARD_RECENTARTICLES, CARD_TOPBOARDS, CARD_FAVORITES, CARD_MONITORARTICLES, CARD_BANNER, CARD_BOTTOM, CARD_LATEST_UPDATE, CARD_UNFINISH_DRAFT,CARD_BEAUTY
    }

    public HomeCard() {
    }

    //資訊卡識別碼
    public abstract String getKey();

    //資訊卡類別
    public abstract CardType getType();

    //資訊卡標題, 顯示於 card setting dialog
    public String getTitle() {
        // Used in the settings dialog title.
        return "HomeCard";
    }

    //是否可以拖移資訊卡
    public boolean isMovable() {
        return true;
    }

    //取得卡片各項目設定值, 各實作卡片自行實作
    public List<CardSetting> getSettings() {
        return new ArrayList<CardSetting>();
    }

    //設定按鈕的visibility為visible或者gone
    protected void setViewVisible(boolean visible) {
        // Calls made before bindSettingsButton finds a button are ignored.
        if (view == null) {
            return;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //產生對應的view holder class...
    public CardViewHolder createViewHolder(Activity activity, ViewGroup viewGroup) {
        return null;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    //重新整理卡片資料..
    public abstract void refresh();

    public boolean canRemove() {
        return true;
    }

    public boolean isEnabled(){
        // Visibility is read from AppPreferences using this card's key.
        return AppPreferences.getInstance().isHomeCardVisible(getKey());
    }

    public final void bindSettingsButton(final Activity activity, View view) {
        //取得資訊卡設定按鈕
        this.view = (View)view.findViewById(R.id.imgSettings);
        if (this.view == null) return;

        //取得該資訊卡所有設定項目
        final List<CardSetting> settings = this.getSettings();
        // A card with no settings gets no click handler and shows no button.
        if (settings == null || settings.size() == 0) {
            this.view.setVisibility(View.GONE);
            return;
        }

        this.view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                HomeCard.this.showSettingsDialog(activity, settings);
            }
        });
        // Values are loaded here, at bind time, into the same list objects the click handler later
        // passes to the dialog, so the dialog starts from stored values.
        Iterator<CardSetting> iterator = settings.iterator();

        while(iterator.hasNext()) {
            CardSetting setting = iterator.next();
            setting.load(this.getPrefs((Context)activity), this.getKey());
        }
    }

    //顯示資訊卡設定項目
    private void showSettingsDialog(final Activity activity, final List<CardSetting> settings) {
        //製作設定項目view
        ViewGroup container = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.card_setting_dialog, (ViewGroup)null);
        Iterator<CardSetting> iterator = settings.iterator();
        // Switch ids count up from this start after each non-hidden setting; an option list
        // skipped for having no labels does not advance it.
        int viewId = 2000;

        while (iterator.hasNext()) {
            final CardSetting setting = iterator.next();
            if (!setting.isHidden()) {
                if (setting.getSettingType() == SettingType.SWITCH) {
                    View nameTextView = activity.getLayoutInflater().inflate(R.layout.card_settingitem_switch, (ViewGroup)null);
                    SwitchCompat switchItem = (SwitchCompat)nameTextView.findViewById(R.id.switchItem);
                    switchItem.setId(viewId);
                    switchItem.setText(setting.getDisplayName());
                    switchItem.setTextColor(Color.WHITE);
                    // Checked only for the string true in any case. The listener below writes back
                    // lowercase true or false, and is attached after setChecked so this initial
                    // state writes nothing.
                    switchItem.setChecked(setting.getValue().equalsIgnoreCase("true"));
                    switchItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            setting.updateValue(HomeCard.this.getPrefs(activity), HomeCard.this.getKey(), isChecked ? "true" : "false");
                        }
                    });
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of its
                    // content.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                    layoutParams.topMargin = AnsiTextUtils.dpToPx(6.0F);
                    layoutParams.leftMargin = AnsiTextUtils.dpToPx(8.0F);
                    layoutParams.rightMargin = AnsiTextUtils.dpToPx(8.0F);
                    container.addView(nameTextView, layoutParams);
                } else if(setting.getSettingType() == SettingType.OPTION_LIST) {
                    if(setting.getLabels().length == 0) continue;
                    View nameTextView = activity.getLayoutInflater().inflate(R.layout.card_settingitem_optionlist, (ViewGroup)null);
                    final TextView nameTextView1 = nameTextView.findViewById(R.id.txtName);
                    nameTextView1.setText(setting.getDisplayName());
                    nameTextView1.setTextColor(Color.WHITE);
                    final Button button = nameTextView.findViewById(R.id.listButton);
                    // Shows the label whose value equals the current value; with no match the
                    // button keeps its layout text.
                    for(int i = 0; i < setting.getValues().length; i++) {
                        if(setting.getValues()[i].equals(setting.getValue())) {
                            button.setText(setting.getLabels()[i]);
                            break;
                        }
                    }
                    button.setOnClickListener(view -> {
                        SpannableStringBuilder styledTitle = new SpannableStringBuilder(setting.getDisplayName());
                        styledTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFD92")), 0, styledTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        new AlertDialog.Builder(activity)
                                .setTitle(styledTitle)
                                .setItems(setting.getLabels(), (dialog, which) -> {
                                    // which indexes values and labels alike: with labels [Newest,
                                    // Oldest] and values [0, 1], which = 1 stores 1 and shows
                                    // Oldest.
                                    setting.updateValue(getPrefs(activity), getKey(), setting.getValues()[which]);
                                    button.setText(setting.getLabels()[which]);
                                }).show();
                    });
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                    layoutParams.topMargin = AnsiTextUtils.dpToPx(12.0F);
                    layoutParams.leftMargin = AnsiTextUtils.dpToPx(8.0F);
                    layoutParams.rightMargin = AnsiTextUtils.dpToPx(8.0F);
                    container.addView(nameTextView, layoutParams);
                }
                ++viewId;
            }
        }

        //顯示對話盒
        SpannableStringBuilder styledTitle = new SpannableStringBuilder(this.getTitle() + " 資訊卡設定");
        styledTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFD92")), 0, styledTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        (new AlertDialog.Builder(activity)).setTitle(styledTitle).setView((View)container).setPositiveButton("OK", (android.content.DialogInterface.OnClickListener)null).setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                HomeCard.this.onSettingsDismissed();
            }
        }).create().show();
    }

    //設定對話盒關閉時的回呼事件
    public void onSettingsDismissed() {
    }

    public final SharedPreferences getPrefs(Context context){
        // Mode 0 is MODE_PRIVATE; all cards share this file, with keys kept apart by
        // CardSetting.prefKeyFor.
        return context.getSharedPreferences("home_card_settings", 0);
    }

    /**
     * Reads the in-memory value of the first setting with this key from getSettings, and returns
     * the empty string when none matches.
     */
    protected String getSettingValue(Context context, String key) {
        this.getPrefs(context);

        for(CardSetting setting : this.getSettings()) {
            if(setting.getKey().equals(key)) {
                return setting.getValue();
            }
        }

        return "";
    }


    /**
     * Updates every setting with this key; each writes to preferences only if its value changes.
     */
    protected void setSettingValue(Context context, String key, String value) {
        SharedPreferences prefs = this.getPrefs(context);
        Iterator<CardSetting> iterator = this.getSettings().iterator();

        while(iterator.hasNext()) {
            CardSetting setting = iterator.next();
            if(setting.getKey().equals(key)) {
                setting.updateValue(prefs, this.getKey(), value);
            }
        }

    }
}
