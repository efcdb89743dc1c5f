package com.velvelor.breezeptt.terminal_mode.smartbtn;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public
class ArticleViewButtons extends ShortcutHandlerBase {

    private ArrayList<ShortcutButton> smartButtons;
    private final ArticleViewState articleViewState;

    public ArticleViewButtons(ArticleViewState articleViewState, TerminalModeController tmodeManager) {
        super(articleViewState, tmodeManager);

        this.articleViewState = articleViewState;
        this.smartButtons = Lists.newArrayList();

        setScrollThreshold(AnsiTextUtils.getScreenHeight(PTTApplication.getInstance()) / 24f);

        smartButtons.add(new ShortcutButton("回文", "回文", "key:r"));
        smartButtons.add(new ShortcutButton("推文", "推文", "key:X"));
        smartButtons.add(new ShortcutButton("主題首篇", "=", "key:="));
        smartButtons.add(new ShortcutButton("主題上篇", "[", "key:["));
        smartButtons.add(new ShortcutButton("主題下篇", "]", "key:]"));
        smartButtons.add(new ShortcutButton("上一頁", "上頁", "key:\u0002"));
        smartButtons.add(new ShortcutButton("下一頁", "下頁", "key:\u0006"));
    }

    @Override
    public void onTextChanged(SpannableStringBuilder text) {
    }

    @Override
    public void onTerminalUpdate(Terminal terminal) {
    }

    @Override
    public void onScroll(float delta) {
        setScrollOffset(getScrollOffset() + delta);

        if (getScrollOffset() < -getScrollThreshold()) {
            if (articleViewState.isFirstPage()) {
                return;
            }
            PttActions.sendInput(Terminal.arrowUp);
            setScrollOffset(0);
        } else if (getScrollOffset() > getScrollThreshold()) {
            if (articleViewState.isFullProgress()) {
                return;
            }
            PttActions.sendInput(Terminal.arrowDown);
            setScrollOffset(0);
        }
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public List<ShortcutButton> getButtons() {
        return smartButtons;
    }

    @Override
    public boolean hasTarget() {
        return articleViewState.getArticleNumber() != 0;
    }

    @Override
    public void onActivate(Context context) {
        Intent intent = new Intent(context, ArticleViewActivity.class);
        intent.putExtra("board", articleViewState.getLabel());
        intent.putExtra("searchCriteria", articleViewState.getSearchCriteria());
        intent.putExtra("articleID", articleViewState.getArticleNumber());
        intent.putExtra("fromTerminal", true);
        context.startActivity(intent);
    }
}
