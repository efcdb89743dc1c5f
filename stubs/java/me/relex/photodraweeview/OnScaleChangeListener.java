// Stand-in for PhotoDraweeView (me.relex.photodraweeview.OnScaleChangeListener): told when a
// zoomable drawee view's scale changes.
package me.relex.photodraweeview;

public interface OnScaleChangeListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
