package com.velvelor.breezeptt.frescoimageviewer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;

import java.util.List;

/**
 * Full-screen pager of zoomable images shown in a dialog. Swiping a page up or down past a quarter
 * of the screen dismisses it; a tap fades the overlay view in or out.
 */
public class ImageViewer implements DismissListener {

    /**
     * Told the shown position when the viewer opens and on every page change.
     */
    public interface PageListener {
        void onPageSelected(int position);
    }

    /**
     * The pages: one item per page, shown from the Uri its text gives.
     */
    public static class ImageSource<T> {
        private final List<T> items;

        public ImageSource(List<T> items) {
            this.items = items;
        }

        public List<T> getItems() {
            return items;
        }

        public String getUri(int position) {
            return String.valueOf(items.get(position));
        }
    }

    public static class ImageViewerBuilder {
        private final Activity activity;
        private final ImageSource<String> imageSource;
        private int startPosition;
        private View overlayView;
        private PageListener pageListener;

        public ImageViewerBuilder(Activity activity, List<String> imageUrls) {
            this.activity = activity;
            this.imageSource = new ImageSource<>(imageUrls);
        }

        public ImageViewerBuilder setStartPosition(int startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public ImageViewerBuilder setOverlayView(View overlayView) {
            this.overlayView = overlayView;
            return this;
        }

        public ImageViewerBuilder setPageListener(PageListener pageListener) {
            this.pageListener = pageListener;
            return this;
        }

        /**
         * Builds the viewer and shows it.
         */
        public ImageViewer build() {
            ImageViewer imageViewer = new ImageViewer(this);
            imageViewer.show();
            return imageViewer;
        }
    }

    private final ImageViewerBuilder builder;
    private final Dialog dialog;

    private ImageViewer(ImageViewerBuilder builder) {
        this.builder = builder;
        ImageViewerAdapter adapter = new ImageViewerAdapter(builder.activity, builder.imageSource, null,
                new GenericDraweeHierarchyBuilder(builder.activity.getResources()), true);
        ImageViewerView view = new ImageViewerView(builder.activity, adapter, builder.overlayView, this);
        view.setPageListener(builder.pageListener);
        view.setCurrentItem(builder.startPosition);
        this.dialog = new Dialog(builder.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.dialog.setContentView(view);
    }

    private void show() {
        dialog.show();
        if (builder.pageListener != null) {
            builder.pageListener.onPageSelected(builder.startPosition);
        }
    }

    @Override
    public void onDismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
