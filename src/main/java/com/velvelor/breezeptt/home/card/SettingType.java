/*
 * Row kinds the settings dialog renders: a toggle or a pick list.
 */
package com.velvelor.breezeptt.home.card;

public enum SettingType {

    SWITCH, OPTION_LIST
}
