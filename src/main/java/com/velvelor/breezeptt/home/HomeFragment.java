/*
 * Builds and manages the home screen's cards inside one RecyclerView. onActivityCreated wires the
 * adapter and drag support. After a 300 ms delay it builds the key order with buildCardOrder,
 * creates each card with createCard and fills the cards list that the adapter displays.
 * dismissCard, addCard, updateDayCard and onResume later change that same list and notify the
 * adapter of exact positions, so every list change needs a matching notify call. onPause aborts
 * the HOME and HOME_BEAUTY command groups, and onDestroy calls onHide on each card in the list.
 */
package com.velvelor.breezeptt.home;

import butterknife.ButterKnife;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;


import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.changelog.UpdateHistory;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.storage.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeFragment extends Fragment {
  /**
   * The default order of the user-arrangeable cards. getDisabledCards scans exactly these keys,
   * and buildCardOrder reinserts any of them missing from a saved order. The banner and bottom
   * keys are absent because buildCardOrder pins them itself.
   */
  public static String[] defaultCardKeys = {
      UnfinishedDraftCard.cardName,
      LatestUpdateCard.latestUpdateKey,
      BeautyCard.cardKey,
      TopBoardCard.TOP_BOARD_KEY,
      MonitorArticleCard.cardId,
      FavoritesCard.favoritesKey,
      RecentArticleCard.RECENT_ARTICLE_KEY,
      RecentBoardCard.RECENT_BOARD_KEY};
  RecyclerView cardRecyclerView;
  CardAdapter cardAdapter;
  private ItemTouchHelper itemTouchHelper;
  /**
   * The same list object is passed to CardAdapter, so each add or remove here must be followed by
   * the matching notify call on cardAdapter.
   */
  List<HomeCard> cards = new ArrayList<>();
  /**
   * The position the draft card belongs at. It is -1 until createCard reaches the draft key, and
   * updateDayCard falls back to 1 if it is still -1.
   */
  int dayCardIndex = -1;

  /**
   * Returns true when the latest update card should be shown.
   */
  private boolean toggleTalkMode() {
    // Reads the answer before markCurrentVersionUpdated runs, so the result reflects the state
    // from before this call. The dismissed flag is then set to the opposite of that answer.
    boolean ret = UpdateHistory.getInstance().shouldShowUpdateCard();
    UpdateHistory.getInstance().markCurrentVersionUpdated();

    if (ret) {
      UpdateHistory.getInstance().setUpdateCardDismissed(false);
    }
    else {
      UpdateHistory.getInstance().setUpdateCardDismissed(true);
    }
    return ret;
  }

  private List<String> buildCardOrder() {
    List<String> cardKeys;

    // A saved order is a comma-separated list of keys, and null means no order was saved. Keys in
    // a saved order that createCard does not recognise produce null cards and are skipped.
    String orderString = AppPreferences.getInstance().getHomeCardsOrder();
    Logger.logVerbose("CARD", "orderString=" + orderString);
    if (orderString != null) {
      String[] parsedOrder = orderString.split(",");
      cardKeys = new ArrayList<String>(Arrays.asList(parsedOrder));

      // Each missing default key is inserted at its default index, clamped to the current size.
      // Example: a saved order of two keys, with the key at default index 0 missing, gets that key
      // inserted at 0. A missing key whose default index is 6 while only 4 keys are present is
      // appended at index 4.
      for (int i = 0; i < defaultCardKeys.length; i++) {
        if (cardKeys.indexOf(defaultCardKeys[i]) == -1) {
          int index = (i <= cardKeys.size()) ? i : cardKeys.size();
          cardKeys.add(index, defaultCardKeys[i]);
          Logger.logVerbose("CARD", "card " + defaultCardKeys[i] + " not exit , add in index" + index);
        }
      }

    }
    else {
      Logger.logVerbose("CARD", "use default cards order");
      cardKeys = new ArrayList<String>(Arrays.asList(HomeFragment.defaultCardKeys));
    }

    // pin the banner and draft cards to the top and the bottom card to the end
    cardKeys.remove(UnfinishedDraftCard.cardName);
    // remove(Object) drops only the first occurrence. The re-adds then give the order: banner at
    // 0, draft at 1, the rest, and bottom last.
    cardKeys.remove(BannerCard.cardKey);
    cardKeys.remove(BottomCard.cardKey);

    cardKeys.add(0, BannerCard.cardKey);
    cardKeys.add(1, UnfinishedDraftCard.cardName);
    cardKeys.add(cardKeys.size(), BottomCard.cardKey);
    return cardKeys;
  }

   @Override
   public void onDestroy() {
      super.onDestroy();
     // Every card still in the list gets onHide, including cards added later by addCard or
     // updateDayCard.
     for(HomeCard card : cards) {
       card.onHide();
     }
   }

   @Override
   public void onPause() {
      super.onPause();
     // Aborts queued home work such as FavoritesCard's HOME-group loading whenever the fragment
     // leaves the foreground.
     CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.HOME);
     CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.HOME_BEAUTY);
   }

  /**
   * The visibility preference is written first, so the card stays hidden on the next build even if
   * no matching card is found here.
   */
  public void dismissCard(final String key) {
    AppPreferences.getInstance().setHomeCardVisible(key, false);
    for (int i = 0; i < cards.size(); i++) {
      // This compares references with ==, so only the identical String object the card returns
      // will match. An equal but distinct string changes the preference and removes nothing.
      if (cards.get(i).getKey() == key) {
        final int index = i;
        // Scrolls to the card above (or to the top). The card is removed 150 ms later at the
        // captured index, which assumes the list does not change in between.
        cardRecyclerView.scrollToPosition((index >= 1) ? (index - 1) : 0);
        cardRecyclerView.postDelayed(() -> {
          cards.remove(index);
          cardAdapter.notifyItemRemoved(index);
        }, 150);
        break;
      }
    }
  }

   @Override
   public void onResume() {
      super.onResume();
     // The list is empty until the delayed build in onActivityCreated runs, so the draft card is
     // only reconciled once cards exist.
     if (cards.size() > 0) {
       updateDayCard();
     }
     cardAdapter.notifyDataSetChanged();
   }

  /**
   * Get a list of cards that are hidden in the preferences
   */
  public List<CardItem> getDisabledCards() {
    List<CardItem> result = new ArrayList<>();
    // Only default keys are checked, so the banner and bottom cards never appear here. Each title
    // comes from cardTitle, which builds a throwaway card per key.
    for (String key : defaultCardKeys) {
      if (!AppPreferences.getInstance().isHomeCardVisible(key)) {
        CardItem item = new CardItem();
        item.cardKey = key;
        item.cardTitle = cardTitle(key);
        result.add(item);
      }
    }
    return result;
  }

  public List<CardItem> getActiveCards() {
    List<CardItem> result = new ArrayList<>();
    for (HomeCard card : cards) {
      // A card is listed only if its preference says visible and it is movable. LatestUpdateCard
      // reports not movable, so it is always left out.
      if (AppPreferences.getInstance().isHomeCardVisible(card.getKey()) && card.isMovable()) {
        CardItem item = new CardItem();
        item.cardKey = card.getKey();
        item.cardTitle = card.getTitle();
        result.add(item);
      }
    }
    return result;
  }

  /**
   * Brings the draft card in line with UnfinishedDraftCard.hasDrafts. With no drafts, an existing
   * draft card is removed at the position where it was found. With drafts and no card shown, a new
   * card is inserted at dayCardIndex.
   */
  public void updateDayCard() {
    UnfinishedDraftCard dayCard = null;
    int targetIndex = 0;

    for (int i = 0; i < cards.size(); i++) {
      HomeCard card = cards.get(i);

      if (card instanceof UnfinishedDraftCard) {
        dayCard = (UnfinishedDraftCard) card;
        targetIndex = i;
        break;
      }
    }

    if (!UnfinishedDraftCard.hasDrafts()) {
      if (dayCard != null) {
        cards.remove(dayCard);
        if (cardAdapter != null) {
          cardAdapter.notifyItemRemoved(targetIndex);
        }
      }
    }
    else if (dayCard == null) {
      // Example: during the build, the banner at 0 makes createCard record dayCardIndex as 1, so a
      // new draft card goes back to position 1.
      if (dayCardIndex == -1) {
        dayCardIndex = 1;
      }
      dayCard = new UnfinishedDraftCard(this);
      dayCard.onShow();
      cards.add(dayCardIndex, dayCard);
      cardAdapter.notifyItemInserted(dayCardIndex);
    }
  }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

    // Starts from an empty list before the adapter is created, so cards from an earlier run of
    // this method are dropped.
    cards.clear();

    cardAdapter = new CardAdapter(this, cards);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext(), 1, false);   //create vertical LinearLayoutManager
    cardRecyclerView.setLayoutManager(layoutManager);                         //set LayoutManager to RecyclerView
    cardRecyclerView.setAdapter(cardAdapter);
    cardRecyclerView.setHasFixedSize(true);
    ((SimpleItemAnimator) cardRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

    // add gesture and drag and reorder
    CardTouchCallback cardTouchCallback = new CardTouchCallback(cardAdapter);
    // The callback disables long-press drag, so drags only begin through startDrag, which cards
    // call from their handles.
    itemTouchHelper = new ItemTouchHelper(cardTouchCallback);
    itemTouchHelper.attachToRecyclerView(cardRecyclerView);

    // Runs 300 ms later on a Handler bound to this thread's looper. Until then cards is empty and
    // the adapter shows nothing.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        List<String> cardKeys = buildCardOrder();
        boolean isTalk = toggleTalkMode();
        // isNormal is true when the setting from the settings package's AppPreferences (a
        // different class from the storage one imported above) is anything other than "ptt".
        // createCard then skips every card whose canRemove is false.
        boolean isNormal = !com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType().equals("ptt");

        for (String key : cardKeys) {
          HomeCard card = createCard(isTalk, isNormal, key);
          if (card != null) {
            cards.add(card);
          }
        }

        cardAdapter.notifyDataSetChanged();
      }
    }, 300);
  }

  /**
   * Returns null to skip a key in these cases: the key is unknown; isNormal is set and the card's
   * canRemove is false; an isEnabled check fails (banner and bottom have none); there are no
   * drafts; or for the latest-update key, isTalk is false or there is no changelog. Each card
   * returned has already had onShow called.
   */
  private HomeCard createCard(boolean isTalk, boolean isNormal, String key) {
    HomeCard card = null;

    if (key.equals(BannerCard.cardKey)) {
      card = new BannerCard();
      if (isNormal && !card.canRemove()) {
        return null;
      }
      card.onShow();
    }
    else if (key.equals(RecentBoardCard.RECENT_BOARD_KEY)) {
      card = new RecentBoardCard(this);
      if (isNormal && !card.canRemove()) {
        return null;
      }
      if (!card.isEnabled()) {
        return null;
      }
      card.onShow();
    }
    else if (key.equals(RecentArticleCard.RECENT_ARTICLE_KEY)) {
      card = new RecentArticleCard(this);
      if (isNormal && !card.canRemove()) {
        return null;
      }
      if (!card.isEnabled()) {
        return null;
      }
      card.onShow();
    }
    else if (key.equals(TopBoardCard.TOP_BOARD_KEY)) {
      card = new TopBoardCard(this);
      if (isNormal && !card.canRemove()) {
        return null;
      }
      if (!card.isEnabled()) {
        return null;
      }
      card.onShow();
    }
    else if (key.equals(BeautyCard.cardKey)) {
      card = new BeautyCard(this);
      if (isNormal && !card.canRemove()) {
        return null;
      }
      if (!card.isEnabled()) {
        return null;
      }
      card.onShow();
    }
    else if (key.equals(FavoritesCard.favoritesKey)) {
      card = new FavoritesCard(this);
      if (isNormal && !card.canRemove()) {
        return null;
      }
      if (!card.isEnabled()) {
        return null;
      }
      card.onShow();
    }
    else if (key.equals(BottomCard.cardKey)) {
      card = new BottomCard(this);
      if (isNormal && !card.canRemove()) {
        return null;
      }
      card.onShow();
    }
    else if (key.equals(MonitorArticleCard.cardId)) {
      card = new MonitorArticleCard(this);
      if (isNormal && !card.canRemove()) {
        return null;
      }
      if (!card.isEnabled()) {
        return null;
      }
      card.onShow();
    }
    else if (key.equals(UnfinishedDraftCard.cardName)) {
      // Recorded even when no draft card is made, so updateDayCard can later insert one where it
      // would have been.
      dayCardIndex = cards.size();
      if (!UnfinishedDraftCard.hasDrafts()) {
        return null;
      }
      else {
        card = new UnfinishedDraftCard(this);
        card.onShow();
      }
    }
    else if (key.equals(LatestUpdateCard.latestUpdateKey) && isTalk) {
      String changelog = UpdateHistory.getInstance().getLatestChangelog();
      if (changelog == null) {
        return null;
      }
      final LatestUpdateCard latestCard = new LatestUpdateCard(this, changelog);
      card = latestCard;
      latestCard.setDismissListener(new LatestUpdateCard.DismissListener() {
        @Override
        public void onDismiss() {
          UpdateHistory.getInstance().setUpdateCardDismissed(true);
          // The index is looked up at click time rather than at creation, so removals made earlier
          // do not leave it stale.
          int index = cards.indexOf(latestCard);
          cards.remove(latestCard);
          cardAdapter.notifyItemRemoved(index);
        }
      });
      card.onShow();
    }
    return card;
  }

  /**
   * Builds a new card on every call just to read its title. Keys with no branch, such as the draft
   * and latest-update keys, give "Unknown".
   */
  public String cardTitle(String key) {
    if (key.equals(BannerCard.cardKey)) {
      BannerCard card = new BannerCard();
      return card.getTitle();
    }
    else if (key.equals(RecentBoardCard.RECENT_BOARD_KEY)) {
      RecentBoardCard card = new RecentBoardCard(this);
      return card.getTitle();
    }
    else if (key.equals(RecentArticleCard.RECENT_ARTICLE_KEY)) {
      RecentArticleCard card = new RecentArticleCard(this);
      return card.getTitle();
    }
    else if (key.equals(TopBoardCard.TOP_BOARD_KEY)) {
      TopBoardCard card = new TopBoardCard(this);
      return card.getTitle();
    }
    else if (key.equals(BeautyCard.cardKey)) {
      BeautyCard card = new BeautyCard(this);
      return card.getTitle();
    }
    else if (key.equals(FavoritesCard.favoritesKey)) {
      FavoritesCard card = new FavoritesCard(this);
      return card.getTitle();
    }
    else if (key.equals(BottomCard.cardKey)) {
      BottomCard card = new BottomCard(this);
      return card.getTitle();
    }
    else if (key.equals(MonitorArticleCard.cardId)) {
      MonitorArticleCard card = new MonitorArticleCard(this);
      return card.getTitle();
    }
    else {
      return "Unknown";
    }
  }

  public void addCard(String key) {
    AppPreferences.getInstance().setHomeCardVisible(key, true);
    // Unlike dismissCard, this check uses equals. Re-adding a key that is already shown only sets
    // its preference.
    for (int i = 0; i < cards.size(); i++) {
      if (cards.get(i).getKey().equals(key)) {
        return;
      }
    }
    // toggleTalkMode runs again here, so it marks the current version as updated and rewrites the
    // dismissed flag each time a card is added.
    HomeCard card = createCard(toggleTalkMode(), !com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType().equals("ptt"), key);
    if (card != null) {
      // Inserts just before the last element, which buildCardOrder keeps as the bottom card.
      // Example: with 5 cards, the new card takes index 4 and the bottom card moves to 5.
      cards.add(cards.size() - 1, card);
      cardAdapter.notifyItemInserted(cards.size() - 1);
      cardRecyclerView.scrollToPosition(cardAdapter.getItemCount() - 1);
    }
    cardAdapter.notifyDataSetChanged();
  }

  /**
   * The only way a drag starts, because CardTouchCallback turns off long-press drag.
   */
  public void startDrag(RecyclerView.ViewHolder viewHolder) {
    itemTouchHelper.startDrag(viewHolder);
  }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_home, container, false);
      ButterKnife.bind(this, view);
      return view;
   }

   /**
    * Nothing is removed here: each position that holds this exact card instance is only told to
    * rebind.
    */
   public void removeCardItem(HomeCard card) {
     for (int i = 0; i < cards.size(); i++) {
       // There is no break, so notifyItemChanged is called for every position holding this exact card instance.
       if (cards.get(i) == card) {
         cardAdapter.notifyItemChanged(i);
       }
     }
   }

  /**
   * A key and title pair returned by getDisabledCards and getActiveCards.
   */
  public static class CardItem {
    public String cardKey;
    public String cardTitle;
  }

  /**
   * Passes drag moves on to the adapter. Long-press drag and swipe gestures are both off, so moves
   * start only from startDrag.
   */
  public static class CardTouchCallback extends ItemTouchHelper.Callback {
    private final CardAdapterListener listener;

    public CardTouchCallback(CardAdapterListener iListener) {
      super();
      listener = iListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
      return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
      return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      // 3: up | down, 48: start | end
      return ItemTouchHelper.Callback.makeMovementFlags(3, 48);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
      // Forwards adapter positions, and the listener's return value tells ItemTouchHelper whether
      // the move was accepted.
      return listener.onCardMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      listener.onCardSwiped(viewHolder.getAdapterPosition());
    }
  }

  /**
   * Implemented by CardAdapter, which the fragment passes to CardTouchCallback.
   */
  public interface CardAdapterListener {
    boolean onCardMoved(int from, int to);
    void onCardSwiped(int position);
  }
}
