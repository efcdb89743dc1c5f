/*
 * A home card that shows the latest changelog, rendered as HTML, with a dismiss button and a drag
 * handle. HomeFragment.createCard builds it with the changelog text and sets a DismissListener
 * that removes the card from the list. The view holder calls back into the fragment to start
 * drags. refresh is empty because the content is fixed at construction.
 */
package com.velvelor.breezeptt.home;

import android.app.Activity;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.home.card.HomeCard;

import java.util.HashMap;

public class LatestUpdateCard extends HomeCard {
  public static String latestUpdateKey = "latestUpdate";

  public interface DismissListener {
    void onDismiss();
  }

  HomeFragment fragment;
  LatestUpdateViewHolder viewHolder;
  String title;
  DismissListener dismissListener;

  public LatestUpdateCard(HomeFragment fragment, String remoteTitle) {
    new HashMap<>();
    this.fragment = fragment;
    this.title = remoteTitle;
  }

  @Override
  public CardViewHolder createViewHolder(Activity activity, ViewGroup parent) {
    View itemView = activity.getLayoutInflater().inflate(R.layout.card_latestupdate, parent, false);
    // The field keeps only the newest holder. The long-click listener drags that holder, while the
    // drag handle drags the holder it was bound with.
    viewHolder = new LatestUpdateViewHolder(itemView);
    return viewHolder;
  }

  @Override
  public CardType getType() {
    return CardType.CARD_LATEST_UPDATE;
  }

  @Override
  public String getKey() {
    return latestUpdateKey;
  }

  public void setDismissListener(DismissListener dismissListener) {
    this.dismissListener = dismissListener;
  }

  /**
   * Reporting false keeps this card out of HomeFragment.getActiveCards.
   */
  @Override
  public boolean isMovable() {
    return false;
  }

  @Override
  public void refresh() {
  }

  public class LatestUpdateViewHolder extends CardViewHolder {
    TextView contentText;
    ImageView dragHandle;
    Button dismissButton;

    public LatestUpdateViewHolder(View itemView) {
      super(itemView);
      contentText = itemView.findViewById(R.id.content);
      dragHandle = itemView.findViewById(R.id.drag_handler);
      dismissButton = itemView.findViewById(R.id.dismiss);
      itemView.setOnLongClickListener(v -> {
        fragment.startDrag(LatestUpdateCard.this.viewHolder);
        return true;
      });
    }

    @Override
    public void bind(HomeCard card) {
      super.bind(card);
      // The changelog string is parsed as HTML, so its tags shape the displayed text.
      contentText.setText(Html.fromHtml(title));
      dragHandle.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Only ACTION_DOWN starts a drag, and it consumes that event. Other actions return false
          // and reach other handlers.
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getCard().fragment.startDrag(LatestUpdateViewHolder.this);
            return true;
          }
          return false;
        }
      });

      dismissButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Without a listener the button does nothing. HomeFragment.createCard sets one that
          // persists the dismissal and removes the card.
          if (dismissListener != null) {
            dismissListener.onDismiss();
          }
        }
      });
    }

    final LatestUpdateCard getCard() {
      return LatestUpdateCard.this;
    }
  }

  @Override
  public String getTitle() {
    return "最近更新";
  }

}
