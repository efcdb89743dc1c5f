/*
 * Presents a dialog listing article entries so one can be picked. The caller supplies the entries,
 * a start scroll position and a listener, all before the view is created. onCreateView builds the
 * list and its adapter and scrolls to that position. A tap on a row reports the entry and its
 * index to the listener, then closes the dialog.
 */
package com.velvelor.breezeptt.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.articleView.ThreadFlowActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectArticleFragment extends DialogFragment {
    /**
     * Starts as an empty list so getItemCount returns 0 if setItems is never called. setItems
     * replaces the reference rather than copying the list.
     */
    List<ThreadFlowActivity.ArticleEntry> items = new ArrayList<>();
    RecyclerView recyclerView;
    ArticleAdapter adapter;
    OnArticleSelectedListener listener;
    /**
     * Only read once, in onCreateView, so it must be set before the dialog is shown to take
     * effect.
     */
    int scrollPosition;

    public void setItems(List<ThreadFlowActivity.ArticleEntry> items) {
        this.items = items;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Assumes the fragment is shown as a dialog, since the title is set on getDialog()
        // directly.
        getDialog().setTitle("選取要閱讀的文章");
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = (ViewGroup)layoutInflater.inflate(
                R.layout.fragment_select_article_dialog, container);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ArticleAdapter();
        recyclerView.setAdapter(adapter);

        // Works before layout because LinearLayoutManager stores the pending position and applies
        // it on the first layout pass.
        layoutManager.scrollToPosition(scrollPosition);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setListener(OnArticleSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The position passed is the zero-based adapter index of the tapped row.
     */
    public interface OnArticleSelectedListener {
        void onArticleSelected(ThreadFlowActivity.ArticleEntry entry, int position);
    }

    /**
     * Inner, non-static class so it reads the fragment's current items list and listener directly.
     */
    public class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) SelectArticleFragment.this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.select_article_item, parent, false);

            return new ArticleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, final int position) {
            final ThreadFlowActivity.ArticleEntry item = items.get(position);
            // Display numbers are one-based: the entry at position 0 shows "1".
            holder.idView.setText(String.valueOf(position+1));
            holder.authorView.setText("作者:"+item.author);
            holder.pushCountView.setText(item.pushSummary);
            // The push summary text picks its own colour through ColorUtils.getRateColor.
            holder.pushCountView.setTextColor(ColorUtils.getRateColor(item.pushSummary));

            // Already-read entries are dimmed to gray, and unread ones stay white.
            holder.idView.setTextColor(item.read ? Color.GRAY : Color.WHITE);
            holder.authorView.setTextColor(item.read ? Color.GRAY : Color.WHITE);
            // The click handler captures this bind's item and position. A rebound holder gets a
            // new listener, so a tap reports what the row currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // The listener is optional. The dialog is dismissed whether or not one is
                        // set.
                        if (listener!=null) listener.onArticleSelected(item, position);
                        SelectArticleFragment.this.dismiss();
                }
            });
        }
    }

    /**
     * Caches the three row TextViews so binding does not repeat findViewById.
     */
    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        public TextView idView;
        public TextView authorView;
        public TextView pushCountView;

        public ArticleViewHolder(View view) {
            super(view);
            idView = (TextView)view.findViewById(R.id.articleID);
            authorView = (TextView)view.findViewById(R.id.authorDate);
            pushCountView = (TextView)view.findViewById(R.id.pushCount);
        }
    }
}
