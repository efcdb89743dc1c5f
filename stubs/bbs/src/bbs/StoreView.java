// Stand-in BBS for this app's tests (not a real BBS): a read-only look at what the running server
// keeps (articles a user posted or edited, mails a user received), taken through an open session.
package bbs;

import java.util.ArrayList;
import java.util.List;

public final class StoreView {
    private StoreView() {
    }

    private static Store store() {
        for (Session s : BbsServer.sessions) return s.store;
        return null;
    }

    /** "<author>|<title>|<body lines joined by \n>" of each article of the board, oldest first. */
    public static List<String> articles(String board) {
        List<String> l = new ArrayList<>();
        Store st = store();
        if (st == null) return l;
        synchronized (st) {
            Store.Board b = st.board(board);
            if (b != null) for (Store.Article a : b.articles) l.add(a.author + "|" + a.title + "|" + String.join("\n", a.body));
        }
        return l;
    }

    /** "<sender>|<title>|<body lines joined by \n>" of each mail in the user's box, oldest first. */
    public static List<String> mails(String user) {
        List<String> l = new ArrayList<>();
        Store st = store();
        if (st == null) return l;
        synchronized (st) {
            Store.User u = st.user(user);
            if (u != null) for (Store.Article a : u.mail) l.add(a.author + "|" + a.title + "|" + String.join("\n", a.body));
        }
        return l;
    }
}
