/*
 * Pairs a ConnectionState with a display string. getStatusText indexes statusMessages by the
 * state's ordinal, so the array must list exactly one message per enum constant, in declaration
 * order.
 */
package com.velvelor.breezeptt.event;

public class StatusHolder {
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        LOGINING,
        LOGIN_SUCCESS,
        LOGIN_FAIL,
        DELETING_EXISTING_LOGIN,
        PTT_READY,
        STUCK_AT_UNKNOWNSTATE
    }

    String[] statusMessages = new String[]{
            "已斷線",
            "連線中",
            "登入PTT中",
            "登入成功",
            "登入失敗",
            "刪除重複連線中",
            "回復完成",
            "啊..卡住了"
    };

    ConnectionState state;
    public StatusHolder(ConnectionState state) {
        this.state = state;
    }

    public ConnectionState getState() {
        return state;
    }

    public String getStatusText() {
        // A null state throws here, and an enum constant without a matching array entry throws
        // ArrayIndexOutOfBoundsException.
        return statusMessages[state.ordinal()];
    }
}
