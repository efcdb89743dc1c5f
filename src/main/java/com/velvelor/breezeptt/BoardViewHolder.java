/*
 * Binds one row of a board or category list. A RecyclerView holder looks up its child views once,
 * in a constructor, and bind fills them from a PTTBoard each time the row is reused. Rows built
 * with a BoardListType always count as boards (view type 1), while rows built with a numeric view
 * type cover categories and other row kinds. Binding toggles the edit-mode controls, picks a cover
 * image from the cover cache and shows popularity. It also sets up a favorite toggle that reports
 * to the registered FavoriteListener, and a tap that logs usage and opens BoardViewActivity.
 */
package com.velvelor.breezeptt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.model.PTTBoard;

import java.io.File;

public class BoardViewHolder extends RecyclerView.ViewHolder {
    //Global
    public enum BoardListType {
        FAVORITE,
        TOPBOARDS,
        SEARCHRESULT,
        NEWCATEGORY,
        OLDCATEGORY
    }
    /**
     * The row only reports the tap and never changes the board's favorite flag itself, so the icon
     * changes only after the board is bound again.
     */
    public interface FavoriteListener {
        void onAddToFavorites(PTTBoard board);
        void onRemoveFromFavorites(PTTBoard board);
    }


    //Controls
    public ImageView removeImage;
    public ImageView reorderImage;
    public View maskView;

    public TextView nameView;
    public TextView descView;
    public TextView newMarkView;
    public ImageView thumbnailView;
    public TextView popularityView;
    public ImageView favoriteImage;
    public View gradientView;
    /**
     * Kind 1 comes from the BoardListType constructor. The numeric constructor looks up content
     * views only for 2 and 5, bind skips 3 entirely, and only 2 takes the category path.
     */
    public int viewType; //  1: board, 2: category

    FavoriteListener listener;
    /**
     * Null for rows made with the numeric constructor, so for them showFavoriteButton depends only
     * on viewType and a tap logs no usage event.
     */
    private BoardListType boardType;

    /**
     * Looks up the edit-mode views for every row kind, and the content views only for kinds 2 and
     * 5. boardType is still null here, so showFavoriteButton returns false for both kinds; for
     * example, kind 5 fails viewType == 1 and the favorite icon is set GONE.
     */
    public BoardViewHolder(View v, int viewType) {
        super(v);
        this.viewType = viewType;
        removeImage = (ImageView)v.findViewById(R.id.imgRemove);
        reorderImage = (ImageView)v.findViewById(R.id.imgReorder);
        maskView = v.findViewById(R.id.mask);

        if (viewType == 2 || viewType == 5) {
            nameView = (TextView) v.findViewById(R.id.board_name);
            descView = (TextView) v.findViewById(R.id.board_desc);
            newMarkView = (TextView) v.findViewById(R.id.newMark);
            thumbnailView = (ImageView) v.findViewById(R.id.boardThumbnail);
            gradientView = v.findViewById(R.id.gradient);
            popularityView = (TextView) v.findViewById(R.id.popularity);
            favoriteImage = (ImageView) v.findViewById(R.id.imgFavorite);

            if (!showFavoriteButton())
                favoriteImage.setVisibility(View.GONE);
        }

        if (viewType == 4) {
            TextView txtHint = (TextView)v.findViewById(R.id.txtHint);
            Button btnExitEdit = (Button)v.findViewById(R.id.btnExitEdit);
        }
    }

    public void setListener(FavoriteListener listener) {
        this.listener = listener;
    }

    /**
     * True only for board rows (viewType 1) whose list is not FAVORITE; a null boardType counts as
     * not FAVORITE.
     */
    private boolean showFavoriteButton() {
        return (boardType != BoardListType.FAVORITE &&
                viewType == 1);
    }

    /**
     * Binds in normal, non-edit mode.
     */
    public void bind(final Context context, final PTTBoard board) {
        bind(context, board, false);
    }

    /**
     * Each branch sets every view it touches in both states, because holders are recycled. Without
     * that, a row left in edit mode, or showing a new mark, would keep that look for the next
     * board bound to it.
     */
    public void bind(final Context context, final PTTBoard board, boolean editMode) {
        if (viewType == 3)
            return; // do nothing

        if (!editMode) {
            //Hide / Disable Edit Mode
            maskView.setBackground(null);
            removeImage.setVisibility(View.GONE);
            reorderImage.setVisibility(View.GONE);
            if (popularityView != null)
                popularityView.setVisibility(View.VISIBLE);
        } else {
            //Show Edit Mode
            maskView.setBackgroundColor(Color.parseColor("#AA000000"));
            removeImage.setVisibility(View.VISIBLE);
            reorderImage.setVisibility(View.VISIBLE);
            if (popularityView != null)
                popularityView.setVisibility(View.GONE);
        }

        // Category rows return here, before the tap listener is attached, so bind gives them no
        // click action.
        if (viewType == 2) {
            //Category
            nameView.setText(board.getDescription()); //Since category only uses one control, set text to "desc".
            descView.setVisibility(View.GONE);
            return;
        } else {
            //Board
            nameView.setText(BoardCoverCache.getBoardName(board.getName()));
            descView.setText(board.getDescription());

            if (board.isHasNewArticles()) {
                // The marker text is raised as a superscript over its whole length.
                SpannableStringBuilder spannableBuilder = new SpannableStringBuilder("new");
                spannableBuilder.setSpan(new SuperscriptSpan(), 0, spannableBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                newMarkView.setText(spannableBuilder);
                newMarkView.setVisibility(View.VISIBLE);
            } else
                newMarkView.setVisibility(View.GONE);

            // Cover priority is a cached cover file, then a bundled asset cover, then no image
            // with a different gradient. Each path sets both the thumbnail and the gradient, so a
            // recycled row never keeps the previous board's cover.
            File coverFile = BoardCoverCache.getCachedCoverFile(board.getName());
            if (coverFile != null) {

                AppRequestBuilder<Drawable> srb = GlideHelper.getRequests(context).loadFromFile(coverFile);
                // Keys the Glide request on the file's last-modified time, so a cover file
                // rewritten with a new timestamp is loaded again instead of served from the old
                // cache entry.
                srb.applyRequestOptions(new ObjectKey(Long.toString(coverFile.lastModified())));
                srb.into(thumbnailView);

                gradientView.setBackgroundResource(R.drawable.thumbnail_gradient);
            } else {
                Bitmap bm = BoardCoverCache.loadAssetCover(board.getName());
                if (bm != null) {
                    thumbnailView.setImageBitmap(bm);
                    gradientView.setBackgroundResource(R.drawable.thumbnail_gradient);
                } else {
                    thumbnailView.setImageDrawable(null);
                    gradientView.setBackgroundResource(R.drawable.empty_thumbnail_gradient);
                }
            }
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Disabled boards cannot be tapped and are drawn at half opacity.
            itemView.setEnabled(board.isEnabled());
            if (board.isEnabled())
                itemView.setAlpha(1.0f);
            else
                itemView.setAlpha(0.5f);

            // The color span starts at index 3, the length of the fixed three-character prefix, so
            // only the popularity value is colored, using the palette index from
            // getPopularityColor.
            if (!TextUtils.isEmpty(board.getPopularity())) {
                //Color of popularity
                SpannableStringBuilder builder = new SpannableStringBuilder("人氣:" + board.getPopularity());
                builder.setSpan(new ForegroundColorSpan(ColorUtils.getColorByIndex(board.getPopularityColor(), true)), 3, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                popularityView.setText(builder);
            } else {
                popularityView.setText("");
            }

            // The icon shows the flag as it was at bind time, but the click handler reads
            // board.isFavorite() again when tapped and removes or adds by the current flag. With
            // no listener set, the tap does nothing.
            if (showFavoriteButton()) {
                //Favorite
                favoriteImage.setImageResource(board.isFavorite() ? R.drawable.ic_action_favorite : R.drawable.ic_action_unfavorite);

                favoriteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener == null)
                            return;

                        if (board.isFavorite())
                            listener.onRemoveFromFavorites(board);
                        else
                            listener.onAddToFavorites(board);
                    }
                });
            }
        }

        // A tap logs a usage event for the list type, if one is set, then opens the board screen
        // with the board's raw name under the extra key board.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (boardType != null) switch (boardType) {
                    case FAVORITE:
                        FirebaseEvents.logUseFavoritePage();
                        break;
                    case TOPBOARDS:
                        FirebaseEvents.logUseTopBoardsPage();
                        break;
                    case NEWCATEGORY:
                        FirebaseEvents.logUseNewCategoryPage();
                        break;
                    case OLDCATEGORY:
                        FirebaseEvents.logUseCategoryPage();
                        break;
                    default:
                        break;
                }

                Intent i = new Intent(context, BoardViewActivity.class);
                i.putExtra("board", board.getName());
                context.startActivity(i);
            }
        });
    }

    /**
     * Constructor for board lists. It fixes viewType to 1 and records the list type before calling
     * showFavoriteButton, so the favorite icon stays visible on every list except FAVORITE.
     */
    public BoardViewHolder(View v, BoardListType boardType) {
        super(v);
        viewType = 1;
        this.boardType = boardType;
        nameView = (TextView) v.findViewById(R.id.board_name);
        descView = (TextView) v.findViewById(R.id.board_desc);
        newMarkView = (TextView) v.findViewById(R.id.newMark);
        thumbnailView = (ImageView) v.findViewById(R.id.boardThumbnail);
        gradientView = v.findViewById(R.id.gradient);
        popularityView = (TextView) v.findViewById(R.id.popularity);
        favoriteImage = (ImageView) v.findViewById(R.id.imgFavorite);
        removeImage = (ImageView)v.findViewById(R.id.imgRemove);
        reorderImage = (ImageView)v.findViewById(R.id.imgReorder);
        maskView = v.findViewById(R.id.mask);

        if (!showFavoriteButton())
            favoriteImage.setVisibility(View.GONE);

    }
}
