/*
 * Base holder that each card's holder extends; bind is empty so subclasses fill their views from
 * the card.
 */
package com.velvelor.breezeptt.home;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.home.card.HomeCard;

public class CardViewHolder extends RecyclerView.ViewHolder {

    public CardViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(HomeCard card) {}
}
