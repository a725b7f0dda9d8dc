package com.garvodor.kidungwahyukolosebomp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that is optionally constrained in the available height
 * and/or width by a ratio of the available height or width.
 * <p/>
 * <p>The available width/height may be taken from an ancestor view
 * with a given ID instead of from the measure specs.</p>
 */
public class AspectRatioImageView extends ImageView {

    private final boolean widthBound;
    private final boolean heightBound;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of the bound attribute bounds the width and bit 2 bounds the height, so a value of
        // 3 sets both.
        widthBound = (a.getInt(R.styleable.AspectRatioImageView_bound, 0) & 1) == 1;
        heightBound = (a.getInt(R.styleable.AspectRatioImageView_bound, 0) & 2) == 2;
        // -1 means no ancestor is set, and onMeasure then skips the ancestor lookup.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // Every attribute is read before the array is recycled, because a recycled TypedArray must
        // not be read again.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int hPadding = getPaddingLeft() + getPaddingRight();

        double maxWidth = ((double) MeasureSpec.getSize(widthMeasureSpec)) - hPadding;
        double maxHeight = ((double) MeasureSpec.getSize(heightMeasureSpec)) - vPadding;

        // If we have specified the parent to constrain to, calculate the
        // max height/width using that container.
        if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View v = getParent() instanceof View ? (View) getParent() : null;
            for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getId() == ratioParentId) {

                    double w = 0;
                    double h = 0;
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A positive layout size is used as given. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured size is used instead.
                        // Example: width 400, ratio 0.5, padding 20 gives w = 180.
                        w = params.width > 0 ? params.width : v.getMeasuredWidth();
                        w *= widthRatio;
                        w -= hPadding;
                        h = params.height > 0 ? params.height : v.getMeasuredHeight();
                        h *= heightRatio;
                        h -= vPadding;
                        // The ancestor can only tighten the bound. Results of zero or less are
                        // ignored.
                        if (w > 0 && maxWidth > w) {
                            maxWidth = w;
                        }
                        if (h > 0 && maxHeight > h) {
                            maxHeight = h;
                        }
                    }
                    // Only the nearest ancestor with the id is used.
                    break;
                }
            }
        }

        // Figure out scaling info for the drawable.
        final Drawable d = getDrawable();
        double scale = 1;

        // If d is null, perform the default measuring.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else if (widthBound && heightBound) {
            // Scale width and height to available area
            double dWidth = d.getIntrinsicWidth();
            double dHeight = d.getIntrinsicHeight();

            // Drawables with no intrinsic size report -1, so they fall back to default measuring.
            if (dWidth > 0 && dHeight > 0) {
                // The smaller ratio fits the drawable inside both bounds. Math.abs keeps the scale
                // non-negative when padding exceeds the spec size. Example: a 200x100 drawable in
                // 300x300 gives scale 1.5, so 300x150 plus padding.
                scale = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));

                // Adding .5 before truncating rounds non-negative values to the nearest pixel.
                int width = (int) ((dWidth * scale) + .5);
                width += hPadding;
                int height = (int) ((dHeight * scale) + .5);
                height += vPadding;

                // Call super, forcing it to use the dimensions we want
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else if (widthBound) {
            double dSize = d.getIntrinsicWidth();
            if (dSize > 0) {
                // The height follows the drawable's aspect at maxWidth. This spec is passed as the
                // height, and the width spec goes through unchanged. Example: maxWidth 300 with a
                // 200x100 drawable gives 150 plus vPadding.
                int heightSpec = MeasureSpec.makeMeasureSpec((int) (maxWidth * d.getIntrinsicHeight() / dSize + .5) + vPadding, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else if (heightBound) {
            double dSize = d.getIntrinsicHeight();
            if (dSize > 0) {
                // This mirrors the width-bound case. The width follows the aspect at maxHeight,
                // and this spec is passed as the width.
                int widthSpec = MeasureSpec.makeMeasureSpec((int) (maxHeight * d.getIntrinsicWidth() / dSize + .5) + hPadding, MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
