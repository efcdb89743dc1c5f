/*
 * Supplies pager pages that each show one zoomable image loaded through Fresco. The image source
 * gives the item count and each position's URI. Every created holder is remembered, so the viewer
 * can ask whether the page at a position is zoomed or reset its zoom. Binding a holder records its
 * position, applies the optional shared hierarchy builder, then starts an image load whose
 * listener resizes the view once the final image's dimensions are known.
 */
package com.velvelor.breezeptt.frescoimageviewer;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.stfalcon.frescoimageviewer.drawee.ZoomableDraweeView;
import com.velvelor.breezeptt.frescoimageviewer.adapter.BaseViewHolder;
import com.velvelor.breezeptt.frescoimageviewer.adapter.BaseViewerAdapter;

import me.relex.photodraweeview.OnScaleChangeListener;

import java.util.HashSet;

class ImageViewerAdapter extends BaseViewerAdapter<ImageViewerAdapter.ImageViewHolder> {

    private Context context;
    private boolean enabled;
    /**
     * Holders are only ever added, never removed, so lookups scan every holder created so far.
     */
    private HashSet<ImageViewHolder> holders;
    private ImageRequestBuilder requestBuilder;
    private GenericDraweeHierarchyBuilder controllerBuilder;
    private ImageViewer.ImageSource<?> imageSource;

    ImageViewerAdapter(Context context,
                              ImageViewer.ImageSource<?> imageSource,
                              ImageRequestBuilder builder,
                              GenericDraweeHierarchyBuilder controllerBuilder,
                              boolean allowZooming) {
        this.context = context;
        this.imageSource = imageSource;
        this.holders = new HashSet<>();
        this.requestBuilder = builder;
        this.controllerBuilder = controllerBuilder;
        this.enabled = allowZooming;
    }

    /**
     * Returns the zoom flag of the first holder bound to the position, or false if no holder has
     * that position yet.
     */
    boolean isScaled(int position) {
        for (ImageViewHolder holder : holders) {
            if (holder.position == position) return holder.zoomed;
        }
        return false;
    }

    /**
     * Only the first holder matching the position is reset. Later matches are skipped by the
     * break.
     */
    void resetZoom(int position) {
        for (ImageViewHolder holder : holders) {
            if (holder.position == position) {
                holder.resetZoom();
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return imageSource.getItems().size();
    }

    /**
     * Each call creates a fresh view whose touch handling follows the allowZooming flag given at
     * construction. The holder is registered so position lookups can find it.
     */
    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup container, int position) {
        ZoomableDraweeView photoView = new ZoomableDraweeView(context);
        photoView.setEnabled(enabled);
        ImageViewHolder holder = new ImageViewHolder(photoView);
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * When the final image arrives, its pixel width and height are passed to the view's update. A
     * null ImageInfo leaves the view unchanged.
     */
    private BaseControllerListener<ImageInfo> createControllerListener(final ZoomableDraweeView photoView){
        return new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                if(imageInfo == null) {
                    return;
                }
                photoView.update(
                        imageInfo.getWidth(),
                        imageInfo.getHeight()
                );
            }
        };
    }

    class ImageViewHolder extends BaseViewHolder implements OnScaleChangeListener {
        /**
         * -1 means not yet bound, so isScaled and resetZoom never match an unbound holder.
         */
        private int position = -1;
        private boolean zoomed;
        private ZoomableDraweeView photoView;

        ImageViewHolder(View view) {
            super(view);
            this.photoView = (ZoomableDraweeView) view;
        }

        /**
         * The one hierarchy builder is shared by all holders. Each bind sets its scale type to
         * FIT_CENTER and builds a new hierarchy from it.
         */
        private void applyHierarchy() {
            if (controllerBuilder != null) {
                controllerBuilder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                photoView.setHierarchy(controllerBuilder.build());
            }
        }

        /**
         * The position is stored first so lookups see the new page. The hierarchy is applied
         * before the controller is set, so the image loads into it.
         */
        void bind(int position) {
            this.position = position;
            applyHierarchy();
            loadImage(imageSource.getUri(position));
            photoView.setOnScaleChangeListener(this);
        }

        void resetZoom() {
            // The second argument asks for an animated return to scale 1.
            photoView.setScale(1f, true);
        }

        @Override
        public void onScaleChange(float scaleFactor, float focusX, float focusY) {
            // Any scale above 1 counts as zoomed. Returning to exactly 1 clears the flag.
            zoomed= photoView.getScale() > 1f;
        }

        private void loadImage(String path) {
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            builder.setUri(path);
            builder.setAutoPlayAnimations(true);
            // Passing the old controller lets Fresco reuse it instead of allocating a new one for
            // each bind.
            builder.setOldController(photoView.getController());
            builder.setControllerListener(createControllerListener(photoView));
            // The shared request builder, when present, gets its source reset to this path for
            // each load, and the request built from it is attached.
            if (requestBuilder != null) {
                requestBuilder.setSource(Uri.parse(path));
                builder.setImageRequest(requestBuilder.build());
            }

            photoView.setController(builder.build());
        }
    }
}
