/*
 * Builds a home card showing a horizontal strip of square image tiles, fed by a
 * BeautyListPresenter and gated by a hidden "activated" card setting. createViewHolder creates the
 * card holder, bind builds the adapter over the card's shared items list, and refresh asks the
 * presenter for a list filtered by the pushCount setting. Presenter callbacks append items, retry
 * empty pages a few times, refresh or drop tiles, or switch the card into a maintenance state.
 * Each tile fetches its article lazily, loads its image with Fresco at the size chosen in
 * settings, and can shift the crop focus to a face found on a background pool.
 */
package com.velvelor.breezeptt.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.ArcProgressDrawable;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.BackgroundExecutor;
import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.ansi.ImageViewerHelper;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.beauty.BeautyGalleryActivity;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.home.card.CardSetting;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.home.card.SettingType;
import com.velvelor.breezeptt.model.BeautyItem;
import com.velvelor.breezeptt.model.ImageItem;
import com.velvelor.breezeptt.storage.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class BeautyCard extends HomeCard {

	public static String cardKey = "Beauty";
    /**
     * Passed to the presenter as its tag; it happens to match cardKey.
     */
    public String feedTag = "Beauty";
    /**
     * Outer card view: click handlers are wired once in the constructor, while visibility is
     * decided again on every bind from the stored settings.
     */
    public class BeautyCardViewHolder extends CardViewHolder {
        TextView titleView;
        RecyclerView itemList;
        ImageView dragHandle;
        ImageView refreshButton;
        View introSection;
        TextView beautyText;
        Button activateButton;
        Button deactivateButton;
        ImageView introImage;
        TextView hintView;
        BeautyItemAdapter adapter;

        public BeautyCardViewHolder(View itemView) {
            super(itemView);

            Logger.logVerbose("BC", "ItemViewHolder constructor");

            this.titleView = itemView.findViewById(R.id.txtTitle);
            this.itemList = itemView.findViewById(R.id.itemRecyclerview);
            this.dragHandle = itemView.findViewById(R.id.drag_handler);
            RelativeLayout loadingLayout = itemView.findViewById(R.id.progressLoading);

            introSection = itemView.findViewById(R.id.introSection);
            beautyText = itemView.findViewById(R.id.beautyText);
            activateButton = itemView.findViewById(R.id.btnActivate);
            deactivateButton = itemView.findViewById(R.id.btnDeactivate);
            refreshButton = itemView.findViewById(R.id.imgRefresh);
            // Turns off nested scrolling so this inner horizontal list does not join in the
            // scrolling of the home list that contains it.
            itemList.setNestedScrollingEnabled(false);

            introImage = itemView.findViewById(R.id.imgIntro);
            hintView = itemView.findViewById(R.id.txtHint);

            titleView.setText(getTitle());

            // One listener shared by the title and the gallery icon; it opens the gallery activity
            // from the fragment's activity.
            View.OnClickListener galleryListener = (v -> {
                Intent myIntent = new Intent(fragment.getActivity(), BeautyGalleryActivity.class);
                fragment.getActivity().startActivity(myIntent);
            });

            titleView.setOnClickListener(galleryListener);
            ImageView galleryIcon = itemView.findViewById(R.id.galleryIcon);
            galleryIcon.setOnClickListener(galleryListener);

            // Enabling asks for confirmation first; the negative button has no listener, so it
            // only closes the dialog.
            activateButton.setOnClickListener((v) -> {
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(AnsiTextUtils.fromHtmlCompat("<b>注意</b>"))
                        .setMessage("啟用表特板照片牆會改變文章已讀狀態")
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("啟用", (dialog, which) -> {
                            // The setting must be stored because bind re-reads "activated" from
                            // settings, overwriting the field set on the next line.
                            setSettingValue(fragment.getContext(), "activated", "true");
                            activated = true;
                            fragment.removeCardItem(BeautyCard.this);
                            BeautyCard.this.setViewVisible(true);
                        })
                        .setNegativeButton("不啟用",null)
                        .create()
                        .show();
            });

            // Hides the card persistently through app preferences by key and asks the fragment to
            // dismiss it now.
            deactivateButton.setOnClickListener((v) -> {
                AppPreferences.getInstance().setHomeCardVisible(getKey(), false);
                fragment.dismissCard(getKey());
            });

            refreshButton.setOnClickListener((v) -> {
                // Clearing the adapter first makes the fresh results appended by onItemsLoaded
                // start at position 0.
                adapter.reset();
                feed.refreshList(getSettingValue(fragment.getContext(), "pushCount"));
            });

            itemView.setOnLongClickListener((View v) -> {
                fragment.startDrag(this);
                return true;
            });
        }

        @Override
        public void bind(HomeCard card) {
            super.bind(card);

            Logger.logVerbose("BC", "ItemViewHolder bindView");
            // The stored setting wins over the field on each bind, so the card reflects the
            // persisted activation state.
            activated = getSettingValue(fragment.getContext(), "activated").equals("true");

            // Dragging starts on touch down and the event is consumed; other touch actions fall
            // through to normal handling.
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        fragment.startDrag(BeautyCardViewHolder.this);
                        return true;
                    }
                    return false;
                }
            });

            if (activated) {
                this.itemList.setVisibility(View.VISIBLE);
                introSection.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                setViewVisible(true);
                // showMaintenance runs after the visible state above, because it hides the list
                // again and replaces the intro content.
                if (underMaintenance)
                    showMaintenance();

                // The hint is shown on the first activated bind and the preference is set at once,
                // so later binds hide it.
                if (!AppPreferences.getInstance().isBeautyGalleryHintShown()) {
                    AppPreferences.getInstance().setBeautyGalleryHintShown(true);
                    hintView.setVisibility(View.VISIBLE);
                } else {
                    hintView.setVisibility(View.GONE);
                }

                // Created once per holder over the card's items list itself, so items the
                // presenter adds through the adapter land in the same list the card keeps.
                if (adapter == null) {
                    Logger.logVerbose("BC","create beautyItemAdapter");
                    adapter = new BeautyItemAdapter(items);
                    // Ids come from item hashCode; the animator is removed so rebinding tiles
                    // after fetches does not animate.
                    adapter.setHasStableIds(true);
                    this.itemList.setLayoutManager(new LinearLayoutManager(fragment.getContext(), LinearLayoutManager.HORIZONTAL, false));
                    this.itemList.setItemAnimator(null);
                    this.itemList.setAdapter(adapter);
                }

                Logger.logVerbose("BC","notifyDataSetChanged size=" + adapter.getItemCount());
                adapter.notifyDataSetChanged();
                // The list height matches the tile size set in BeautyItemViewHolder.bind, so the
                // square tiles fit in one row.
                itemList.getLayoutParams().height = (int)getImageSize();
            } else {
                this.itemList.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                introSection.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.GONE);
                setViewVisible(false);
            }
        }
    }

    /**
     * Holds the list passed in rather than a copy; changes go through these methods so each change
     * is followed by the matching notify call.
     */
    public class BeautyItemAdapter extends RecyclerView.Adapter<BeautyItemViewHolder> {
        ArrayList<BeautyItem> items;

        public BeautyItemAdapter(ArrayList<BeautyItem> items) {
            this.items = items;
        }

        /**
         * Appends and notifies only the new range; with 5 items and 3 added, positions 5 to 7 are
         * reported as inserted.
         */
        public void addItems(List<BeautyItem> itemList) {
            int originalSize = items.size();
            items.addAll(itemList);
            notifyItemRangeInserted(originalSize, itemList.size());
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public void reset() {
            Logger.logVerbose("BC", "BeautyItemAdapter.resetItems");
            items.clear();
            Logger.logVerbose("BC","notifyDataSetChanged size=" + getItemCount());
            notifyDataSetChanged();
        }

        /**
         * The index is taken before removal so the notify call gets the tile's old position; an
         * item not in the list is ignored.
         */
        public void removeItem(BeautyItem item) {
            int index = items.indexOf(item);
            if (index != -1) {
                items.remove(item);
                notifyItemRemoved(index);
            }
        }

        public void refreshItem(BeautyItem item) {
            int index = items.indexOf(item);
            if (index != -1)
                notifyItemChanged(index);
        }

        @Override
        public void onBindViewHolder(BeautyItemViewHolder vh, final int position) {
            Logger.logVerbose("HOME", "board onBindViewHolder");
            BeautyItem item = items.get(position);
            vh.bind(item);

            // Prefetches near the end: with 20 items, binding any of positions 14 to 19 calls
            // downloadMore, and each such bind calls it again.
            if (position >= getItemCount() - 6) {
                feed.downloadMore();
            }
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).hashCode();
        }

        @Override
        public BeautyItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Logger.logVerbose("BC","board onCreateViewHolder");
            View itemView = fragment.getActivity().getLayoutInflater()
                    .inflate(R.layout.beauty_item, parent, false);
            return new BeautyItemViewHolder(itemView);
        }
    }

    /**
     * One square tile; its progress indicator is set up once in the constructor and reused across
     * binds.
     */
    class BeautyItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        SimpleDraweeView imageView;
        TextView pushCountView;
        TextView articleIdView;
        private View root;

        public BeautyItemViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.titleView = itemView.findViewById(R.id.txtTitle);
            this.imageView = itemView.findViewById(R.id.imgView);
            this.pushCountView = itemView.findViewById(R.id.txtPushCount);
            this.articleIdView = itemView.findViewById(R.id.txtArticleID);
            itemView.setOnLongClickListener((View v) -> {
                // A long press on any tile drags the whole card, using the card's holder rather
                // than this tile.
                fragment.startDrag(BeautyCard.this.holder);
                return true;
            });

            // Arc Drawable
            ProgressBarDrawable pgDrawable = new ArcProgressDrawable();
            pgDrawable.setBackgroundColor(PTTApplication.getInstance().getResources().getColor(R.color.mainBGColor));
            pgDrawable.setColor(Color.parseColor("#ff9e22"));
            imageView.getHierarchy().setProgressBarImage(pgDrawable);
        }

        public void bind(final BeautyItem item) {
            Logger.logVerbose("BC","bindView " + item.getTitle());

            // The tile is square, sized from the "size" setting, matching the list height set in
            // the card's bind.
            root.getLayoutParams().width = (int)getImageSize();
            root.getLayoutParams().height = (int)getImageSize();

            // Title and push count appear only when the showTitle setting is "true"; their text
            // size follows the size setting.
            if (isTitleShown()) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSize());
                titleView.setText(item.getTitle());
                titleView.setVisibility(View.VISIBLE);

                pushCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSize());
                pushCountView.setText(item.getPushCount());
                pushCountView.setVisibility(View.VISIBLE);
                ColorUtils.setRateColor(pushCountView, item.getPushCount(), Color.parseColor("#DDDDDD"));
            } else {
                titleView.setVisibility(View.GONE);
                pushCountView.setVisibility(View.GONE);
            }

            // Items not yet fetched and not being fetched start a fetch and bind no click or
            // image; onItemSelected later calls refreshItem, which rebinds the tile.
            if (!item.getFetched() && !item.getFetching()) {
                // reset imageview during binding to prevent remain stale picture
                imageView.setImageURI((Uri) null);
                root.setOnClickListener(null);
                feed.fetchBeautyArticle(item);
                return;
            }

            articleIdView.setVisibility(View.GONE);

            // The viewer receives the images rotated so the current photo comes first: with 4
            // images and current index 2, the order is 2, 3, 0, 1, opened at position 0.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.getImageItems().size() == 0)
                        return;
                    List<ImageItem> orderedList = new ArrayList<>(item.getImageItems().size());
                    int cindex = item.getCurrentPhotoIndex();
                    for (int i = 0 ; i < item.getImageItems().size() ; i ++) {
                        orderedList.add(item.getImageItems().get(cindex));
                        cindex ++;
                        cindex = cindex % item.getImageItems().size();
                    }

                    ArrayList<String> urls = new ArrayList<>();
                    for (ImageItem image : orderedList) {
                        urls.add(image.getURL());
                    }

                    ImageViewerHelper.INSTANCE.createImageViewer(BeautyCard.this.fragment.getActivity(), item.getArticleIdentifier(), urls, 0, item.getTitle(), item.getPushCount(), true);
                }
            });

            // Items with no images keep the click handler but load no picture.
            if (item.getImageItems() == null || item.getImageItems().size() == 0)
                return;

            int imageSize = (int)getImageSize();
            // The request auto-rotates and resizes to the tile size, so the bitmap is decoded
            // close to display size.
            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getCurrentPhotoUrl()));
            requestBuilder.setRotationOptions(RotationOptions.autoRotate());
            requestBuilder.setResizeOptions(new ResizeOptions(imageSize, imageSize));
            ImageRequest imageRequest = requestBuilder.build();

            AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();

            // Passing the old controller lets Fresco reuse it when a recycled view is bound to
            // another item.
            controllerBuilder.setOldController(imageView.getController());
            ((PipelineDraweeControllerBuilder) controllerBuilder).setImageRequest(imageRequest);
            ((PipelineDraweeControllerBuilder) controllerBuilder).setAutoPlayAnimations(true);
            ((PipelineDraweeControllerBuilder) controllerBuilder).setControllerListener(new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    // Detection is skipped when the faceDetection setting is "none"; a focus point
                    // already stored on the item is reused, so detection runs only until it has
                    // succeeded once.
                    if (!isFaceDetectionEnabled())
                        return;

                    if (item.getFaceCenterPT() != null) {
                        imageView.getHierarchy().setActualImageFocusPoint(item.getFaceCenterPT());
                        return;
                    }

                    // The same request is fetched again as a decoded image so the bitmap can be
                    // handed to the face detector.
                    DataSource<CloseableReference<CloseableImage>> dataSource =
                            Fresco.getImagePipeline().fetchDecodedImage(imageRequest, fragment.getContext());
                    try {

                        dataSource.subscribe(new BaseBitmapDataSubscriber() {

                            @Override
                            public void onNewResultImpl(final Bitmap bitmap) {
                                if (bitmap == null) {
                                    Logger.logDebug("BC","Bitmap data source returned success, but bitmap null.");
                                    return;
                                }
                                Logger.logDebug("BC","set imageView alpha 0.");
                                // The tile is hidden while detection runs; every path after this
                                // posts the alpha back to 1, whether the bitmap is recycled,
                                // detection succeeds or it throws.
                                imageView.setAlpha(0);
                                BackgroundExecutor.instance.getPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Detection runs on the shared background pool; a bitmap
                                        // already recycled by then cannot be read, so the tile is
                                        // simply shown again.
                                        if (bitmap.isRecycled()) {
                                            Logger.logDebug("BC","Bitmap data is recycled");
                                            imageView.post(() -> imageView.setAlpha(1f));
                                            return;
                                        }

                                        try {
                                            long time = SystemClock.elapsedRealtime();
                                            PointF p2 = detectFace(bitmap);
                                            long diff = SystemClock.elapsedRealtime() - time;
                                            // The focus point is stored as fractions of the bitmap
                                            // size. A midpoint of (150, 100) in a 300x400 bitmap
                                            // gives (0.5, 0.25).
                                            // When no face is found, the centre is used.
                                            PointF p3 = (p2.x == 0 && p2.y == 0) ? new PointF(0.5f, 0.5f) : new PointF(p2.x/bitmap.getWidth(), p2.y/bitmap.getHeight());
                                            // Stored on the item so later binds of the same item
                                            // skip detection.
                                            item.setFaceCenterPT(p3);
                                            Logger.logDebug("BC","set imageView alpha 1.");

                                            // View changes are posted because this code runs on a
                                            // pool thread; the focus point is applied before the
                                            // tile fades in over 500 ms.
                                            imageView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    imageView.getHierarchy().setActualImageFocusPoint(p3);
                                                    imageView.animate().alpha(1f).setDuration(500);
                                                }
                                            });
                                            Logger.logVerbose("BC", "url=" + imageRequest.getSourceUri() + " face detction p.x=" + p3.x + " p.y=" + p3.y + " time= " + diff);
                                        } catch (Exception e) {
                                            Logger.logDebug("BC","face detection exception , e=" + e);
                                            imageView.post(() -> imageView.setAlpha(1f));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> failedSource) {

                            }
                        }, CallerThreadExecutor.getInstance());

                    } catch (Exception e) {
                        Logger.logVerbose("BC", "execpgtion e" + e);
                    } finally {
                        // The data source is closed whatever the subscribe call did.
                        if (dataSource != null)
                        {
                            dataSource.close();
                        }
                    }
                }
                @Override
                public void onRelease(String id)  {
                }
                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                }
                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {
                }
                @Override
                public void onSubmit(String id, Object o)  {
                }
                @Override
                public void onFailure(String id, Throwable throwable) {
                }
            });
            AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) controllerBuilder).build();
            imageView.setController(controller);

            if (fragment.getActivity() == null)
                return;
        }
    }
    /**
     * Holder from the latest createViewHolder; the presenter callbacks and showMaintenance use it
     * directly.
     */
    BeautyCardViewHolder holder;
    /**
     * Set only by showMaintenance and never cleared in this class; while set, refresh does nothing
     * and binds and settings dismissal re-apply the maintenance view.
     */
    boolean underMaintenance = false;

    HomeFragment fragment;
    BeautyListPresenter feed;


    /**
     * Shared with the adapter, which holds this same list.
     */
    ArrayList<BeautyItem> items = new ArrayList<>();

    boolean activated;
    /**
     * Set when a changed setting reports isEnabled, and cleared by the next refresh that queries.
     */
    boolean forceReload;
    /**
     * Built on first call to getSettings and then reused, so changed flags persist on these
     * objects.
     */
    ArrayList<CardSetting> options = null;

    /**
     * Counts empty pages since the last refresh() query, which resets it to 0.
     */
    int emptyResultCount;

    BeautyListView listener = new BeautyListView() {
        @Override
        public void onItemsLoaded(List<BeautyItem> itemList, boolean hasReachEnd) {
            // Non-empty pages are appended to the adapter, which also grows items.
            if (itemList.size() != 0) {
                holder.adapter.addItems(itemList);
            } else {
                Logger.logVerbose("BC", "onItemListAdded size=0, empty result,  hasReachEnd=" + hasReachEnd);
                if (hasReachEnd) {
                    return;
                }

                // Empty pages that are not the end trigger another download while the count is 0,
                // 1 or 2, so each refresh retries at most three times.
                if (emptyResultCount >= 3) {
                    Logger.logVerbose("BC", "getMoreDueToEmptyResultCount >=3 not download more");
                    return;
                }
                emptyResultCount ++;
                feed.downloadMore();
            }
        }

        // Called when an item's article has been handled: items with no images are removed from
        // the strip, others are rebound so their tile loads.
        @Override
        public void onItemSelected(BeautyItem item) {
            if (item.getImageItems().size() == 0)
                holder.adapter.removeItem(item);
            else
                holder.adapter.refreshItem(item);
        }

        @Override
        public void onRefresh() {
            showMaintenance();
        }
    };

    public BeautyCard(HomeFragment hf) {
        fragment = hf;
        // The presenter uses its own command group and reports back through listener.
        feed = new BeautyListPresenter(feedTag, 5, PttCommand.CommandGroup.HOME_BEAUTY);
        feed.setListener(listener);
        activated = false;
        forceReload = false;
        emptyResultCount = 0;
        Logger.logVerbose("BC","BeautyCard new ");
    }

    /**
     * Maps the size setting to a text size in dp: large 16, medium 14, small 12, anything else 14.
     */
    private float getTextSize() {
        String s = getSettingValue(fragment.getContext(), "size");
        if (s.equals("large")) {
            return 16;
        } else if (s.equals("medium")) {
            return 14;
        } else if (s.equals("small")) {
            return 12;
        }
        return 14;
    }

    /**
     * Maps the size setting to a tile edge in pixels: large 300 dp, medium 200 dp, small 130 dp.
     */
    private float getImageSize() {
        String s = getSettingValue(fragment.getContext(), "size");
        if (s.equals("large")) {
            return AnsiTextUtils.dpToPx(300);
        } else if (s.equals("medium")) {
            return AnsiTextUtils.dpToPx(200);
        } else if (s.equals("small")) {
            return AnsiTextUtils.dpToPx(130);
        }
        // 200 by default
        return AnsiTextUtils.dpToPx(200);
    }

    /**
     * Face detection is on for any value other than "none".
     */
    private boolean isFaceDetectionEnabled() {
        String s = getSettingValue(fragment.getContext(), "faceDetection");
        return !s.equals("none");
    }
    private boolean isTitleShown() {
        String s = getSettingValue(fragment.getContext(), "showTitle");
        return s.equals("true");
    }


    /**
     * Replaces the strip with a 100 dp intro section holding only a text notice, hides the buttons
     * and image, and records the state so later binds and refreshes keep it.
     */
    private void showMaintenance() {

        holder.itemList.setVisibility(View.GONE);
        holder.introSection.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams p=holder.introSection.getLayoutParams();
        p.height = AnsiTextUtils.dpToPx(100);
        holder.introSection.setLayoutParams(p);

        holder.beautyText.setVisibility(View.VISIBLE);
        holder.beautyText.setText("表特版隱板中");

        holder.activateButton.setVisibility(View.GONE);
        holder.deactivateButton.setVisibility(View.GONE);

        holder.introImage.setVisibility(View.GONE);

        underMaintenance = true;
    }
    /**
     * Each option's changed flag is cleared after reading, so the same change counts once; any
     * change removes the card item from the fragment.
     */
    @Override
    public void onSettingsDismissed() {
        if (underMaintenance)
            showMaintenance();
        else {
            List<CardSetting> options = getSettings();
            boolean isDirty = false;
            for(CardSetting option : options) {
                if (option.isChanged()) {
                    isDirty = true;
                    if (option.isEnabled()) {
                        forceReload = true;
                    }
                }
                option.setChanged(false);
            }
            Logger.logVerbose("BC", "onUpdateCard isDirty= " + isDirty);
            if (isDirty) {
                fragment.removeCardItem(BeautyCard.this);
            }
        }
    }

    @Override
    public void refresh() {
        if (underMaintenance)
            return;
        // Queries when the presenter is neither fetching nor has loaded a list, or when a reload
        // was forced; after the first load only forceReload triggers another query.
        boolean needQuery =  (!feed.getFetching() && !feed.getListLoaded() ) || forceReload;
        Logger.logVerbose("BC", "BeautyCard runQuery shouldDownloadList= " + needQuery + " isActivated=" + activated);
        // Nothing is queried while the card is not activated, even if a reload is pending.
        if (needQuery && activated) {
            forceReload = false;
            emptyResultCount = 0;
            // The holder or adapter may not exist yet if refresh runs before the card has been
            // created and bound.
            if (holder != null && holder.adapter != null) {
                holder.adapter.reset();
            }
            feed.refreshList(getSettingValue(fragment.getContext(), "pushCount"));
        }
    }

	@Override
	public String getKey(){
		return cardKey;
	}

  @Override
  public CardType getType() {
    return CardType.CARD_BEAUTY;
  }

	/**
	 * Each call replaces holder, so callbacks and showMaintenance act on the newest view;
	 * activated is read from the stored setting here too.
	 */
	@Override
    public BeautyCardViewHolder createViewHolder(Activity act, ViewGroup parent) {
        Logger.logVerbose("BC","createViewHolder");
        View itemView = act.getLayoutInflater().inflate(R.layout.card_beauty, parent, false);
        bindSettingsButton(act, itemView);
        holder = new BeautyCardViewHolder(itemView);
        activated = getSettingValue(fragment.getContext(), "activated").equals("true");
        return holder;
    }

    /**
     * Returns the face midpoint in bitmap pixels, or (0, 0) when no face is found or detection
     * throws, which the caller treats as no face and centres instead.
     */
    public PointF detectFace(Bitmap bitmap) {
        FaceDetector.Face[] faces = new FaceDetector.Face[1];;
        PointF p = new PointF();
        int counter = 0;
        try {
            // The detector works on an RGB_565 copy, which is recycled once detection ends; the
            // source bitmap is left untouched.
            Bitmap bitmap2 = bitmap.copy(Bitmap.Config.RGB_565, true);
            // The detector is set to look for at most one face, matching the one-element array.
            FaceDetector fd = new FaceDetector(bitmap2.getWidth(), bitmap2.getHeight(), 1);
            counter = fd.findFaces(bitmap2, faces);
            bitmap2.recycle();
        } catch (Exception e) {
            Log.d("aaa", "getFaceAndroidAPI exception", e);
            return p;
        }

        // Each found face writes its midpoint into p, so the result is the midpoint of the last
        // face reported.
        if (counter > 0) {
            for (int i = 0; i < counter; i++) {
                try{
                    faces[i].getMidPoint(p);
                }catch(Exception e){
                }
            }
        }
        return p;
    }

    /**
     * Built once: size defaults to "medium", showTitle to "true", pushCount to "0", and activated
     * to "false".
     */
    @Override
    public List<CardSetting> getSettings() {
        if (options == null) {
            options = new ArrayList<>();
            options.add(new CardSetting("資訊卡大小", "size", SettingType.OPTION_LIST, "medium",
                    new String[]{"大", "中", "小"},
                    new String[]{"large", "medium", "small"},
                    false));
            options.add(new CardSetting("顯示文章標題", "showTitle", SettingType.SWITCH, "true", null, null, false));
            options.add(new CardSetting("推文數門檻", "pushCount", SettingType.OPTION_LIST, "0",
                    new String[]{"無", "10", "20", "30", "50", "75", "100"},
                    new String[]{"0", "10", "20", "30", "50", "75", "100"},
                    true));
            CardSetting activatedOpt = new CardSetting("啟用", "activated", SettingType.SWITCH, "false", null, null, true);
            // The activated option is hidden from the settings list, so it changes only through
            // the card's activate button.
            activatedOpt.setHidden(true);
            options.add(activatedOpt);
        }
        return options;
    }


	@Override
	public String getTitle(){
		return "表特板照片牆";
	}

    /**
     * The card cannot be removed; it can only be hidden through its deactivate button.
     */
    @Override
    public boolean canRemove() {
        return false;
    }
}
