/*
 * Adapts a list of HomeCard objects to a RecyclerView and reorders that list in place when a card
 * is dragged; the list is the one passed in, not a copy. View types are CardType ordinals, so
 * onCreateViewHolder asks the first card of that type for a holder. onCardMoved refuses drops on
 * the first and last positions and at or before the first UnfinishedDraftCard. It then shifts the
 * card, saves the order and notifies the view.
 */
package com.velvelor.breezeptt.home;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.storage.AppPreferences;

import java.util.Collections;
import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardViewHolder> implements HomeFragment.CardAdapterListener {

    Fragment fragment;
    List<HomeCard> cards;

    public CardAdapter(Fragment fragment, List<HomeCard> list){
        this.fragment = fragment;
        this.cards = list;
        // Stable ids let RecyclerView track cards across moves; getItemId supplies them from each
        // card's hashCode.
        setHasStableIds(true);
    }

    /**
     * Returns -1 when no draft card exists, which makes the check in onCardMoved reject nothing.
     */
    private int indexOfFirstFixedCard(){
        for(int i = 0 ; i < cards.size() ; i++){
            HomeCard card = cards.get(i);
            if(card instanceof UnfinishedDraftCard) return i;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(CardViewHolder systemCardViewHolder, int position) {
        Logger.logVerbose("HOME", "onBindViewHolder position=" + position);
        // refresh runs before bind so the holder shows the card's current data.
        cards.get(position).refresh();
        systemCardViewHolder.bind(cards.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return cards.get(position).getType().ordinal();
    }

    /**
     * Example: [Banner, favorites card keyed fav, top-boards card keyed top, Bottom] stores
     * fav,top and logs types 3,2 from the enum ordinals.
     */
    public void saveCardOrder(){
        String orderStr = "";
        String typeStr = "";
        boolean first = true;
        for(HomeCard card : cards) {
            if(card instanceof BannerCard || card instanceof BottomCard) continue;
            if(!first) {
                orderStr += ",";
                typeStr += ",";
            }
            first = false;
            orderStr += card.getKey();
            typeStr += Integer.toString(card.getType().ordinal());
        }
        AppPreferences.getInstance().setHomeCardsOrder(orderStr);
        Logger.logVerbose("home", "save card orders str=" + orderStr);
        FirebaseEvents.logReorderCards(typeStr);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public long getItemId(int position) {
        return cards.get(position).hashCode();
    }

    @Override
    public void onCardSwiped(int position) {

    }

    @Override
    public boolean onCardMoved(int fromPosition, int toPosition) {
        //第一張、最後一張及草稿卡以前的位置不可移入
        if(toPosition == 0) return false;
        if(toPosition == getItemCount() - 1) return false;
        if(toPosition <= indexOfFirstFixedCard()) return false;
        // Adjacent swaps slide every card in between by one: moving 2 to 4 swaps (2,3) then (3,4),
        // so the old 3 and 4 end at 2 and 3.
        if(fromPosition < toPosition) {
            for(int i = fromPosition; i < toPosition; i++) {
                Collections.swap(cards, i , i + 1);
            }
        } else {
            for(int i = fromPosition; i > toPosition; i--) {
                Collections.swap(cards, i, i - 1);
            }
        }
        saveCardOrder();
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Logger.logVerbose("HOME", "onCreateViewHolder viewType=" + i);
        for(HomeCard card : cards) {
            if(card.getType().ordinal() == i) {
                return card.createViewHolder(fragment.getActivity(), viewGroup);
            }
        }
        return null;
    }
}
