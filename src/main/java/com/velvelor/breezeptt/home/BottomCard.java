/*
 * Provides a fixed card whose two buttons open pick lists for adding a hidden card or removing a
 * shown one. Each list comes from the host fragment (getDisabledCards or getActiveCards). The
 * tapped index picks that entry's cardKey, which goes to fragment.addCard or fragment.dismissCard.
 * An empty list shows a short toast instead of a dialog. refresh and bind do nothing because the
 * card holds no data of its own.
 */
package com.velvelor.breezeptt.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.home.card.HomeCard;

import java.util.List;

public class BottomCard extends HomeCard {

    /**
     * Returned by getKey; CardAdapter.saveCardOrder leaves this card out by its class, not by this
     * key.
     */
    public static String cardKey="bottom";
    HomeFragment fragment;

    public BottomCard(HomeFragment frag) {
        this.fragment = frag;
    }

    @Override
    public String getKey() {
        return cardKey;
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public CardType getType() {
        return CardType.CARD_BOTTOM;
    }

    @Override
    public CardViewHolder createViewHolder(Activity activity, ViewGroup viewGroup) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = activity.getLayoutInflater().inflate(R.layout.card_bottom, viewGroup, false);
        return new BottomCardViewHolder(view);
    }

    @Override
    public void refresh() {
    }

    public class BottomCardViewHolder extends CardViewHolder {
        Button addButton;
        Button removeButton;
        public BottomCardViewHolder(View itemView) {
            super(itemView);

            addButton = itemView.findViewById(R.id.addCardButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddDialog();
                }
            });

            removeButton = itemView.findViewById(R.id.removeCardButton);
            removeButton.setOnClickListener(view -> {
                showRemoveDialog();
            });
        }

        @Override
        public void bind(HomeCard card) {
        }
    }

    private void showAddDialog(){
        // The click handler indexes this same list, so row which of the dialog maps to the entry
        // whose title was shown there.
        List<HomeFragment.CardItem> disableList = fragment.getDisabledCards();
        if(disableList.size() ==0) {
            ToastUtil.show(fragment.getContext(), "沒有資訊卡可以新增", Toast.LENGTH_SHORT);
            return;
        }

        // Example: two disabled cards titled A and B give items [A, B]; tapping B (which = 1)
        // calls addCard with disableList.get(1).cardKey.
        String[] items = new String[disableList.size()];
        for(int i = 0; i < disableList.size(); i++) {
            items[i] = disableList.get(i).cardTitle;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(AnsiTextUtils.fromHtmlCompat("<b>新增資訊卡</b>"));
        builder.setItems(items, (dialog, which) -> fragment.addCard(disableList.get(which).cardKey));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showRemoveDialog(){
        // Same flow as showAddDialog, but over active cards and ending in dismissCard.
        List<HomeFragment.CardItem> cardList = fragment.getActiveCards();
        if(cardList.size() ==0) {
            ToastUtil.show(fragment.getContext(), "沒有資訊卡可以刪除", Toast.LENGTH_SHORT);
            return;
        }
        String[] items = new String[cardList.size()];
        for(int i = 0; i < cardList.size(); i++) {
            items[i] = cardList.get(i).cardTitle;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(AnsiTextUtils.fromHtmlCompat("<b>移除資訊卡</b>"));
        builder.setItems(items, (dialog, which) -> fragment.dismissCard(cardList.get(which).cardKey));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
