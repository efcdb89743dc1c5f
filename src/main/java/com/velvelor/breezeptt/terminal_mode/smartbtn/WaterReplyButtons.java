package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.velvelor.breezeptt.state.WaterBallState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public class WaterReplyButtons extends ShortcutHandlerBase {

    private final WaterBallState waterReply;

    public WaterReplyButtons(WaterBallState waterReply, TerminalModeController tmodeManager) {
        super(waterReply, tmodeManager);
        this.waterReply = waterReply;
    }

    @Override
    public List<ShortcutButton> getButtons() {
        ArrayList<ShortcutButton> buttons = new ArrayList<>();
        buttons.add(new ShortcutButton("上", "上", "key:" + Terminal.arrowUp));
        buttons.add(new ShortcutButton("下", "下", "key:" + Terminal.arrowDown));

        if (waterReply.isWaterBallActive()) {
            buttons.add(new ShortcutButton("下一則", "下一則", "key:\u0012"));
            buttons.add(new ShortcutButton("上一則", "上一則", "key:\u0014"));
            if (waterReply.isHintShown()) {
                buttons.add(new ShortcutButton("下個ID", "下個ID", "key:\u0006"));
                buttons.add(new ShortcutButton("上個ID", "上個ID", "key:\u0007"));
            }
        } else {
            buttons.add(new ShortcutButton("水球回顧", "回顧", "key:\u0012"));
        }

        return buttons;
    }

    @Override
    public boolean isTmodeSwitchable() {
        return true;
    }

    @Override
    public boolean isReplyMode() {
        return true;
    }
}
