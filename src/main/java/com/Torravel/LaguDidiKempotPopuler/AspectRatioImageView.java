package com.Torravel.LaguDidiKempotPopuler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * If true, then the height of the ImageView is computed from its width
     * and the aspect ratio of the image displayed in the ImageView.
     */
    private final boolean adjustHeightToWidth;

    /**
     * If true, then the width of the ImageView is computed from its height
     * and the aspect ratio of the image displayed in the ImageView.
     */
    private final boolean adjustWidthToHeight;

    /**
     * The resource ID of the ancestor View the size of which has to be taken into account
     * for the size of this ImageView, or View.NO_ID if there is none.
     */
    private final int parentId;

    /**
     * Portion of the width of the ancestor View that this ImageView may fill.
     */
    private final double widthRatio;

    /**
     * Portion of the height of the ancestor View that this ImageView may fill.
     */
    private final double heightRatio;

    /**
     * Usual constructor
     *
     * @param context a context
     * @param attrs a list of attributes
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Extended constructor
     *
     * @param context a context
     * @param attrs a list of attributes
     * @param defStyle attributes for styling
     */
    public AspectRatioImageView(
            final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust holds the direction flags: 1 = height to width, 2 = width to height
        adjustHeightToWidth =
                (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidthToHeight =
                (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        if (parentId != View.NO_ID && (widthRatio != 1d || heightRatio != 1d)) {
            View viewParent = (View) getParent();
            while (viewParent != null) {
                // Now view is the parent
                if (viewParent.getId() == parentId) {
                    // Use the size from the layout params, or else the measured size
                    final ViewGroup.LayoutParams viewParentLayoutParams = viewParent.getLayoutParams();
                    if (viewParentLayoutParams != null) {
                        // Look for width
                        final double measuredParentWidth =
                                (viewParentLayoutParams.width > 0)
                                // parent width has been defined in the layout params
                                ? (viewParentLayoutParams.width * widthRatio - paddingH)
                                // only measured width is available
                                : (viewParent.getMeasuredWidth() * widthRatio - paddingH);
                        // Look for height
                        final double measuredParentHeight =
                                (viewParentLayoutParams.height > 0)
                                // parent height has been defined in the layout params
                                ? (viewParentLayoutParams.height * heightRatio - paddingV)
                                // only measured height is available
                                : (viewParent.getMeasuredHeight() * heightRatio - paddingV);
                        if (measuredParentWidth > 0 && maxWidth > measuredParentWidth) {
                            maxWidth = measuredParentWidth;
                        }
                        if (measuredParentHeight > 0 && maxHeight > measuredParentHeight) {
                            maxHeight = measuredParentHeight;
                        }
                    }
                    break;
                } else {
                    viewParent = (View) viewParent.getParent();
                }
            }
        }

        // "water" represents the surface inside the imageView that is used to 
        // render the image itself.
        // Depending on the adjust mode the width *and* / *or* the height of
        // this space is adjusted to the actual anisotropy of the image itself.
        // Otherwise the image is scaled to fill the maximum space.
        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustHeightToWidth && adjustWidthToHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0d && intrinsicHeight > 0d) {
                    final double widthFactor = Math.abs(maxWidth / intrinsicWidth);
                    final double heightFactor = Math.abs(maxHeight / intrinsicHeight);
                    final double scaleFactor = Math.min(widthFactor, heightFactor);
                    final int finalWidth = paddingH + (int) ((intrinsicWidth * scaleFactor) + 0.5);
                    final int finalHeight = paddingV + (int) ((intrinsicHeight * scaleFactor) + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeightToWidth) {
                // adjust the height of 'water' to the aspect ratio of the image
                final double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0d) {
                    // lower or enlarge the height of the 'water' 
                    final double waterHeight = maxWidth * d.getIntrinsicHeight() / intrinsicWidth;
                    final int finalHeight = paddingV + (int) (waterHeight + 0.5);
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidthToHeight) {
                // adjust the width of 'water' to the aspect ratio of the image
                final double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0d) {
                    // lower or enlarge the width of the 'water' 
                    final double waterWidth = maxHeight * d.getIntrinsicWidth() / intrinsicHeight;
                    final int finalWidth = paddingH + (int) (waterWidth + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
