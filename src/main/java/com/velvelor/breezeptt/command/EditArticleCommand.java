package com.velvelor.breezeptt.command;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.state.ArticleEditState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.FileSaveState;
import com.velvelor.breezeptt.state.FileSaveState2;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class EditArticleCommand extends PttCommand {
    String title;
    Editable editor;
    ArticleIdentifier articleId;
    boolean contentSent = false;
    EditPhase phase = EditPhase.INIT;
    int lineCount = 0;
    boolean exitSent = false;
    boolean titleChanged = false;
    boolean titleSet = false;

    enum EditPhase{
        INIT,
        SCROLL_TO_BOTTOM,
        CHANGE_TO_ANSI,
        CHANGE_TO_TEXT,
        SCROLL_TO_TOP,
        CHANGING_OUTER_TITLE,
        FINISH_WAIT_SAVING,
    }
    public EditArticleCommand(ArticleIdentifier articleId, String title, Editable editor) {
        this.articleId = articleId;
        this.editor = Editable.Factory.getInstance().newEditable(editor);
        this.title = title;
    }

    private void appendTerminalLines(){
        if(!(Terminal.getInstance().getPttState() instanceof ArticleEditState)) return;

        ArticleEditState currentState = (ArticleEditState)Terminal.getInstance().getPttState();

        // find the last non-empty line of the editor
        String lines[] = editor.toString().split("\r?\n");
        if(lines == null) return;

        String lastLineText = null;
        for(int i=lines.length-1;i>=0;i--){
            if(TextUtils.isEmpty(lines[i].trim())) continue;
            lastLineText = lines[i];
            break;
        }

        if(lastLineText == null) return;

        // collect terminal text and find matching last line
        // as the returned editor is based on ANSI format with split lines
        // we need to use the ANSI line split
        SpannableStringBuilder articleSb = currentState.collectArticle(Terminal.getInstance(), true);
        Matcher matcher = AnsiTextUtils.linePattern.matcher(articleSb);
        List<SpannableStringBuilder> lastScreen = new ArrayList<>();
        while(matcher.find()){
            lastScreen.add((SpannableStringBuilder)articleSb.subSequence(matcher.start(), matcher.end()));
        }

        int lastNonEmptyIndex = lastScreen.size() - 1;
        boolean emptyLineFound = false;
        int lastIndex;
        for(lastIndex=lastScreen.size()-1;lastIndex>=0;lastIndex--){
            if(!emptyLineFound && !TextUtils.isEmpty(lastScreen.get(lastIndex).toString().trim())){
                lastNonEmptyIndex = lastIndex;
                emptyLineFound = true;
            }

            if(lastScreen.get(lastIndex).toString().trim().equals(lastLineText.trim())){
                break;
            }
        }

        if(lastIndex >= 0 && lastNonEmptyIndex >= lastIndex){
            for(int i=(lastIndex+1);i<=lastNonEmptyIndex;i++){
                if(!editor.toString().endsWith("\n"))
                    editor.append("\n");
                editor.append(lastScreen.get(i));
            }
        }
        routine:
        {
            // replace the newline to CR chars
            int len = editor.toString().toCharArray().length;
            char[] c = editor.toString().toCharArray();
            for (int i = 0; i < len; i++) {
                if (c[i] == '\n') editor.replace(i, i + 1, "\r");
            }
        }
    }

    private void sendSaveKey(){
        if(exitSent) return;
        exitSent = true;
        PttActions.sendInput("s\r");
    }

    private void sendEditedContent(){
        if(contentSent) return;
        contentSent = true;
        String cursorDownCMD = "";
        int totalVisibleLines = 0;
        outer:
        {
            for(int i=0;i<4;i++){
                String str = Terminal.getInstance().getLine(i).trim();
                if(str.startsWith("標題:")){
                    totalVisibleLines++;
                    if(!str.equals("標題: "+title)){
                        cursorDownCMD += "\u0005";
                        titleChanged = true;
                        String substring = str.substring(4);
                        for (int j=0;j<substring.length();j++){
                            cursorDownCMD += "\b";
                        }
                        PttActions.sendInput(cursorDownCMD);
                        cursorDownCMD = "";
                        PttActions.sendBytes(com.velvelor.breezeptt.Big5Encoder.encode(title));
                        cursorDownCMD += "\u0001";
                        cursorDownCMD += Terminal.arrowDown;
                        continue;
                    } else {
                        titleChanged = false;
                        cursorDownCMD += Terminal.arrowDown;
                        continue;
                    }
                }
                if(!str.startsWith("作者") && !str.startsWith("時間")){
                    if(TextUtils.isEmpty(str)){
                        totalVisibleLines++;
                        cursorDownCMD += Terminal.arrowDown;
                    }
                    break;
                }
                totalVisibleLines++;
                cursorDownCMD += Terminal.arrowDown;
            }
        }

        int b = lineCount - totalVisibleLines;
        for (int i=0;i<b;i++){
            cursorDownCMD += "\u0019";
        }
        PttActions.sendInput(cursorDownCMD + "\r");
        PttActions.sendBytes(AnsiTextUtils.encodeBig5((Spannable) editor));
        PttActions.sendInput("\u0018");
    }

    @Override
    public void onEvent(EventType type, Object target) {
        if(type == EventType.PTTSTATE_CHANGE){
            if(target instanceof ArticleEditState){
                // entered edit buffer
            } else if(target instanceof BoardArticlesListState){
                if(exitSent){
                    // successful editing
                    complete();
                    return;
                }
            } else if(target instanceof FileSaveState2) {
                if(contentSent && !exitSent) {
                    if(phase == EditPhase.FINISH_WAIT_SAVING){
                        sendSaveKey();
                    } else if(phase == EditPhase.CHANGING_OUTER_TITLE){
                        PttActions.sendInput("t\r");
                    }
                }
            } else if(target instanceof FileSaveState){
                if(phase != EditPhase.CHANGING_OUTER_TITLE){
                    // failed saving the file
                    fail(ErrorCode.OPERATION_FAILED, "");
                    return;
                } else {
                    sendNewTitle(title);
                }
            }
        } else if(type == EventType.EDIT_LINE_CHANGE ){
            if(phase == EditPhase.SCROLL_TO_BOTTOM){
                recordLastActioned();
                lineCount = (Integer)target;
                PttActions.sendCtrlV();
                phase = EditPhase.CHANGE_TO_ANSI;
            } else if(phase == EditPhase.SCROLL_TO_TOP) {
                // scrolling to top done, content sent update title or confirm save
                if(!contentSent) {
                    sendEditedContent();
                    contentSent = true;
                    if(titleChanged){
                        phase = EditPhase.CHANGING_OUTER_TITLE;
                    } else {
                        phase = EditPhase.FINISH_WAIT_SAVING;
                    }
                }
            }

        } else if(type == EventType.TERMINAL_TEXT_CHANGE){
            if(Terminal.getInstance().getPttState() instanceof ArticleEditState){
                ArticleEditState state = (ArticleEditState) Terminal.getInstance().getPttState();
                if(phase == EditPhase.CHANGE_TO_ANSI && state.isEditPrompt()){
                    // mode changed to ANSI
                    appendTerminalLines();

                    PttActions.sendCtrlV();
                    phase = EditPhase.CHANGE_TO_TEXT;
                } else if(phase == EditPhase.CHANGE_TO_TEXT && !state.isEditPrompt()){
                    // mode changed to text mode
                    PttActions.sendEscComma();
                    phase = EditPhase.SCROLL_TO_TOP;
                }
            }
        }
        super.onEvent(type, target);
    }

    @Override
    public void execute(Object target) {
        if(!(Terminal.getInstance().getPttState() instanceof ArticleEditState)
                || !articleId.equals(PttActions.getArticleIdentifier())){
            fail(ErrorCode.WRONG_PTT_STATE, null);
            return;
        }
        recordLastActioned();
        // Set before the key goes out: its EDIT_LINE_CHANGE may reach onEvent (main thread) first.
        phase = EditPhase.SCROLL_TO_BOTTOM;
        PttActions.sendEscPeriod();
    }

    private void sendNewTitle(String title){
        if(titleSet) return;
        titleSet = true;
        if(!(Terminal.getInstance().getPttState() instanceof FileSaveState)) {
            fail(ErrorCode.OPERATION_FAILED, "");
            return;
        }

        FileSaveState state = (FileSaveState) Terminal.getInstance().getPttState();
        String oldTitle = state.getOldTitle();
        String cmd = "";
        for (int j=0;j<oldTitle.length();j++){
            cmd += "\b";
        }
        PttActions.sendInput(cmd);

        PttActions.sendBytes(com.velvelor.breezeptt.Big5Encoder.encode(title));

        phase = EditPhase.FINISH_WAIT_SAVING;
        PttActions.sendInput("\r\u0018");
    }
}
