/*
 * Shows one image from an article inside a list row, using a SettingsItem whose text holds the
 * image URL. Depending on the item's flags, bind either loads the image at once or shows a
 * placeholder button that loads it on tap. bind can also show a "show all photos" button.
 * loadImage builds a Fresco request resized to the screen width and makes a tap on the image open
 * the full-screen viewer. It may also fade in a short tip. The holder talks back through a
 * PhotoListener. The item's enabledAtCreate and sticky flags are written back so that later binds
 * of the same item act differently.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.ArcProgressDrawable;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ImageViewerHelper;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.SettingsItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;
import com.velvelor.breezeptt.tips.TipsManager;

import java.util.List;

public class ArticleImageViewHolder extends BaseViewHolder {
    Activity activity;
    SimpleDraweeView photoView;
    LinearLayout showPhotoLayout;
    LinearLayout showAllPhotoLayout;
    TextView actionText;
    View tipsContainer;
    TextView tipsText;

    /**
     * Gets the show-photo and show-all events, and supplies the URL list that the full-screen
     * viewer opens with.
     */
    PhotoListener listener;

    public static ArticleImageViewHolder create(Activity activity, ViewGroup parent){
        View view = activity.getLayoutInflater().inflate(R.layout.article_image_item, parent, false);
        return new ArticleImageViewHolder(activity, view);
    }

    public void setListener(PhotoListener listener){
        this.listener = listener;
    }

    public ArticleImageViewHolder(Activity activity, View view){
        super(view);
        this.activity = activity;

        photoView = (SimpleDraweeView) view.findViewById(R.id.imgView);
        showPhotoLayout = view.findViewById(R.id.btnDisplayPhoto);
        showAllPhotoLayout = view.findViewById(R.id.btnDisplayAllPhoto);
        actionText = view.findViewById(R.id.txtAction);
        tipsContainer = view.findViewById(R.id.txtTipsContainer);
        tipsText = (TextView) view.findViewById(R.id.txtTips);

        // Swaps the default loading indicator for an arc that uses the app background colour and a
        // blue foreground, so a loading image shows its progress as an arc.
        ProgressBarDrawable progressDrawable = new ArcProgressDrawable();
        Resources resources = PTTApplication.getInstance().getResources();
        int bgColor = resources.getColor(R.color.mainBGColor);
        progressDrawable.setBackgroundColor(bgColor);
        int fgColor = Color.parseColor("#2195f2");
        progressDrawable.setColor(fgColor);

        photoView.getHierarchy().setProgressBarImage(progressDrawable);
    }

    @Override
    public void bind(ArticleCounter model, int pos) {
        // Any other item type leaves the views as they were.
        if(!(model instanceof SettingsItem)){
            return;
        }

        SettingsItem item = (SettingsItem) model;
        Logger.logVerbose("IMG" , "binewView URL=" + item.text + " pos=" + pos);
        // The show-all button is shown only for pending disabled items and hidden for all
        // others.
        if(!item.enabled) {
            if (item.pendingUpdate) {
                showAllPhotoLayout.setVisibility(View.VISIBLE);

                // The handler reads the listener at click time and logs an analytics event even
                // when no listener is set.
                showAllPhotoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseEvents.logShowAllPhotoButton();
                        if (listener != null) {
                            listener.onShowAllPhotos();
                        }
                    }
                });
            } else {
                showAllPhotoLayout.setVisibility(View.GONE);
            }
        } else {
            showAllPhotoLayout.setVisibility(View.GONE);
        }

        // Once enabledAtCreate is true, the image is loaded with no placeholder, and the tip row
        // is reset to hidden.
        if(item.enabledAtCreate){
            showPhotoLayout.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            tipsContainer.setVisibility(View.GONE);
            loadImage(item);
        }else{
            showPhotoLayout.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.GONE);
            // Locked items get the longer label, which says that images in pushes are not shown on
            // their own.
            if(item.locked){
                actionText.setText("顯示圖片(推文圖片不主動顯示)");
            }else{
                actionText.setText("顯示圖片");
            }
            showPhotoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting the flag on the item means a later bind, such as after the row is
                    // recycled and rebound, goes straight to the loaded-image branch.
                    item.enabledAtCreate = true;
                    showPhotoLayout.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    loadImage(item);
                    if(listener != null){
                        listener.onShowPhoto();
                    }
                }
            });
        }
    }

    /**
     * Loads the image and sets up tap-to-zoom; it is called from bind and from the placeholder's
     * click handler.
     */
    private void loadImage(SettingsItem item){
        ImageRequestBuilder builderNew = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.text));
        // The resize box is square, screen width by screen width. For example, on a
        // 1080-pixel-wide screen the image is decoded to fit within 1080×1080, which keeps large
        // images from being decoded at full size.
        int width = AnsiTextUtils.screenWidth;
        builderNew.setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(width, width));
        com.facebook.imagepipeline.request.ImageRequest imageRequestNew = builderNew.build();


        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder draweeControllerBuilder = Fresco.newDraweeControllerBuilder();
        // Passing the old controller lets Fresco reuse it when the view is rebound.
        draweeControllerBuilder.setOldController(photoView.getController());
        draweeControllerBuilder.setImageRequest(imageRequestNew);
        draweeControllerBuilder.setAutoPlayAnimations(true);

        com.facebook.drawee.controller.AbstractDraweeController draweeController = draweeControllerBuilder.build();
        photoView.setController(draweeController);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer opens at this image's place in the listener's list. With [a, b, c]
                // and item.text equal to b it opens at index 1. A URL that is not in the list
                // opens at index 0, and an empty list opens nothing.
                List<String> list = listener.getPhotoUrls();
                if(list.size() == 0) return;
                int index = list.indexOf(item.text);

                if (index == -1) index = 0;
                ImageViewerHelper.INSTANCE.createImageViewer(activity, null, list, index, "" , "" , false);
            }
        });

        // Show the zoom tip once per item
        if (!item.sticky && TipsManager.INSTANCE.isWithinTipWindow()) {
            // sticky is set before the delay, so rebinding during the delay does not queue the tip
            // a second time.
            item.sticky = true;
            // Timing: the tip appears 1 s after loading starts and fades in over 1 s. The fade-out
            // is posted from inside the first runnable 4 s later, so it starts about 5 s after
            // loadImage and lasts 0.5 s.
            photoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tipsContainer.setVisibility(View.VISIBLE);
                    tipsText.setText("點擊圖片可以放大顯示");
                    tipsText.setAlpha(0.0f);
                    tipsText.animate().alpha(1.0f).setDuration(1000);

                    photoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tipsText.animate().alpha(0).setDuration(500);
                        }
                    }, 4000);
                }
            }, 1000);
        }
    }

    public interface PhotoListener{
        void onShowPhoto();
        void onShowAllPhotos();

        List<String> getPhotoUrls();
    }
}
