/*
 * Shows the current user's collected articles as a live list read from the Firebase Realtime
 * Database node CollectedArticles/<userId>. A FirebaseUI adapter turns each child into a
 * CollectedArticle and binds its board and title into a row. Tapping a row opens
 * ArticleViewActivity with the board, AID and title. The adapter is built in onCreate and only
 * listens between onStart and onStop.
 */
package com.velvelor.breezeptt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.model.CollectedArticle;
import com.velvelor.breezeptt.serverside.ArticleCollector;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;

public class CollectionActivity extends AppCompatActivity
{

    private RecyclerView recyclerView;
    /**
     * Built once in onCreate. It fills itself from the database query while listening, so the
     * activity holds no list of its own.
     */
    private FirebaseRecyclerAdapter<CollectedArticle, ArticleHolder> adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnsiTextUtils.applyOrientation(this);
        setContentView(R.layout.collection);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        setTitle("收藏夾");
        CatchExceptionLinearLayoutManager layoutManager = new CatchExceptionLinearLayoutManager(this);
        // Fixed size tells the RecyclerView that item changes never change its own dimensions, so
        // it can skip laying itself out again on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // The user id from Terminal picks the child node, so the list holds only the entries
        // stored under that user.
        String userId = Terminal.getInstance().getUserId();

        final DatabaseReference reference = ArticleCollector.getInstance().getDatabase().child("CollectedArticles").child(userId);

        FirebaseRecyclerOptions.Builder builder = new FirebaseRecyclerOptions.Builder<CollectedArticle>();

        // Each child under the reference is deserialized into a CollectedArticle for binding.
        builder.setQuery(reference, CollectedArticle.class);

        FirebaseRecyclerOptions<CollectedArticle> options = builder.build();

        adapter = new FirebaseRecyclerAdapter<CollectedArticle, ArticleHolder>(options) {

            @Override
            protected void onBindViewHolder(ArticleHolder holder, int position,
                                               final CollectedArticle article) {
                holder.boardView.setText(article.board);
                holder.titleView.setText(article.title);
                // The click listener is set again on each bind, so a recycled row opens the
                // article it currently shows, identified by its AID.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CollectionActivity.this, ArticleViewActivity.class);
                        intent.putExtra("board", article.board);
                        intent.putExtra("AID", article.AID);
                        intent.putExtra("title", article.title);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.collection_item, parent, false);

                return new ArticleHolder(view);
            }
        };
        recyclerView.setAdapter(adapter);

    }

    // FirebaseUI adapters only fill while listening, from onStart to onStop.
    @Override
    protected void onStart() {
        super.onStart();
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopListening();
    }

    /**
     * Static holder keeping the board and title text views of a collection_item row.
     */
    public static class ArticleHolder extends RecyclerView.ViewHolder
    {
        TextView boardView;
        TextView titleView;

        public ArticleHolder(View view) {
            super(view);
            boardView = (TextView)view.findViewById(R.id.article_board);
            titleView = (TextView)view.findViewById(R.id.article_title);
        }
    }

}
