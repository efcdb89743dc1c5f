/*
 * Recognizes the signature choice prompt on row 0 and collects the signatures listed below it,
 * paging with n until the first page comes round again. It then reports the list as
 * LIST_FETCHED_COMPLETED. startFetch reads the first page, and each later onTerminalChange merges
 * the next page. The fields fetching, firstSigNumber and signatures carry that progress between
 * calls. On leaving, it sends zero and enter.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.Edit.SignatureItem;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignatureSelectState extends State {
    /**
     * True from startFetch until the pages wrap back to the first signature. onTerminalChange
     * ignores screens while it is false.
     */
    boolean fetching = false;
    /**
     * Set by parseSignatures when row 0 offers the n paging key.
     */
    boolean paginated = false;
    /**
     * Id of the first signature on the first page. Seeing it again on a later page means the pages
     * have wrapped.
     */
    int firstSigNumber = -1;
    ArrayList<SignatureItem> signatures = new ArrayList<>();
    /**
     * Captures the single digit of a header; a header number with more digits does not match.
     */
    Pattern signaturePattern = Pattern.compile("【 簽名檔\\.(\\d) 】");

    public SignatureSelectState() {
        pushable = false;
    }

    public static State recognize(Terminal terminal) {
        if (isSignaturePrompt()) {
            return new SignatureSelectState();
        } else {
            return null;
        }
    }

    /**
     * Scans rows 1 to the last row. Each header opens a new item and closes the previous one,
     * whose preview is rendered from the rows between the two headers. Example: on a 24-row
     * screen, headers on rows 2 and 8 give previews of rows 3–7 and 9–23. No header gives an empty
     * list.
     */
    private ArrayList<SignatureItem> parseSignatures() {
        ArrayList<SignatureItem> list = new ArrayList<>();

        paginated = Terminal.getInstance().getLine(0).contains("n=翻頁");

        SignatureItem signature = null;

        int startLine = -1;
        for (int y = 1; y < Terminal.getInstance().getRows(); ++y) {
            String line = Terminal.getInstance().getLine(y);

            Matcher matcher = signaturePattern.matcher(line);
            if (matcher.find()) {
                if (signature != null) {
                    signature.preview = AnsiTextUtils.renderGridBitmap(Terminal.getInstance(), startLine + 1, y - 1);
                    list.add(signature);
                }

                int number = Integer.parseInt(matcher.group(1));
                signature = new SignatureItem();
                signature.signatureId = number;
                startLine = y;
            }
        }
        if (signature != null) {
            signature.preview = AnsiTextUtils.renderGridBitmap(Terminal.getInstance(), startLine + 1, Terminal.getInstance().getRows() - 1);
            list.add(signature);
        }

        return list;
    }

    private static boolean isSignaturePrompt() {
        String firstline = Terminal.getInstance().getLine(0);
        // The cursor must sit just after "]: " on row 0. If that text is absent, indexOf gives -1
        // and the expected column becomes 2.
        int leftbracket = Terminal.getInstance().getLineString(0).indexOf("]: ");
        boolean atPostion = (Terminal.getInstance().getCursorRow() == 0 && Terminal.getInstance().getCursorCol() == leftbracket + 3 );
        if (firstline.startsWith("請選擇簽名檔 (1-9") && atPostion) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignatureSelectState;
    }

    @Override
    public void onTerminalChange() {
        // Each page adds unseen ids and refreshes previews of ids already held. Hitting
        // firstSigNumber stops the loop, and the whole list is then reported.
        if (isSignaturePrompt() && fetching) {
            boolean done = false;
            ArrayList<SignatureItem> parsedSignatures = parseSignatures();
            for (SignatureItem signature : parsedSignatures) {
                if (signature.signatureId == firstSigNumber) {
                    done = true;
                    break;
                }

                boolean foundMatch = false;
                for (SignatureItem anotherSignature : signatures) {
                    if (signature.signatureId == anotherSignature.signatureId) {
                        anotherSignature.preview = signature.preview;
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    signatures.add(signature);
                }
            }

            if (done) {
                fetching = false;
                Terminal.getInstance().notifyPttEvent(EventType.LIST_FETCHED_COMPLETED, signatures);
                return;
            }

            // The pages have not wrapped yet, so the next page is requested; the check repeats on
            // the next screen change.
            PttActions.sendInput("n\r");
        }
    }

    public void startFetch() {
        fetching = true;
        signatures = parseSignatures();
        // At least one signature must be on screen, or get(0) throws.
        firstSigNumber = signatures.get(0).signatureId;
        // A single page needs no paging, so the list is reported at once and fetching ends.
        if (!paginated) {
            fetching = false;
            Terminal.getInstance().notifyPttEvent(EventType.LIST_FETCHED_COMPLETED, signatures);
            return;
        }

        PttActions.sendInput("n\r");
    }

    @Override
    public void onNextState(State nextState) {
        PttActions.sendZeroEnter();
    }
}
