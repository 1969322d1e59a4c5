/*
 * An ImageView that keeps its drawable's aspect ratio while measuring, fitted to its width, its
 * height or both. Before fitting, it can cap the available size at a fraction of a chosen
 * ancestor's size. The constructor reads the flags, ancestor id and ratios from XML attributes
 * once, and onMeasure combines them with the measure specs and the drawable's intrinsic size. When
 * no drawable is set, or no flag applies, it measures like a plain ImageView.
 */
package com.LanraNex.SongOfCardiB;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean constrainWidth;
    private final boolean constrainHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        // The attributes are read once into final fields, and the TypedArray is recycled
        // afterwards.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // arConstraints is a bit mask: 1 constrains the width and 2 the height. For example, 3
        // sets both flags, and 0 leaves normal ImageView sizing.
        int constraints = a.getInt(R.styleable.AspectRatioImageView_arConstraints, 0);
        constrainWidth = (constraints & 1) == 1;
        constrainHeight = (constraints & 2) == 2;
        // No ancestor by default. Both ratios default to 1.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_arParentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arWidthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arHeightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // Constrain to parent width and height (if requested and if parent is available)
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The root's parent is not a View (a window's ViewRootImpl), so the walk ends there.
            View parentView = getParent() instanceof View ? (View) getParent() : null;
            // The walk goes up the ancestors and stops at the first one with a matching id. It
            // only runs when a ratio differs from 1, so with both ratios at 1 the ancestor never
            // limits the size.
            while (parentView != null) {
                if (parentView.getId() == parentId) {
                    // Found parent view; if it has no layout params, no constraint is applied.
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout size wins over the measured size, because MATCH_PARENT
                        // and WRAP_CONTENT are negative constants. For example, a width of 400
                        // with ratio 0.5 and padding 20 gives a limit of 180.
                        double parentWidth = lp.width > 0 ? lp.width * widthRatio - paddingHorizontal :
                                parentView.getMeasuredWidth() * widthRatio - paddingHorizontal;
                        double parentHeight = lp.height > 0 ? lp.height * heightRatio - paddingVertical :
                                parentView.getMeasuredHeight() * heightRatio - paddingVertical;

                        // Only limit if the parent size is positive.
                        targetHeight = parentHeight > 0 && targetHeight > parentHeight ?
                                parentHeight : targetHeight;
                        // The smaller value wins: a target of 300 against a limit of 180 becomes
                        // 180. A limit of zero or less is ignored.
                        targetWidth = parentWidth > 0 && targetWidth > parentWidth ?
                                parentWidth : targetWidth;
                    }
                    break;
                }
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d == null) {
            // Without a drawable there is no aspect ratio to keep, so the target sizes worked out
            // above are not used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The scale is the smaller of the two fit ratios. For example, a 200x100 drawable with a
        // 180x300 target gives min(0.9, 3) = 0.9, so it measures 180x90 plus padding. Adding .5
        // rounds to the nearest pixel, and abs keeps the scale non-negative when padding exceeds
        // the spec.
        if (constrainWidth && constrainHeight) {
            // Similar to ImageView's CENTER_INSIDE scale type
            // Constrain to target height and width, maintaining aspect ratio
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();

            // A drawable without a positive intrinsic size, such as a plain colour, falls through
            // to default measuring at the end.
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                double scale = Math.min(Math.abs(targetWidth / intrinsicWidth),
                        Math.abs(targetHeight / intrinsicHeight));
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + .5) + paddingHorizontal, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + .5) + paddingVertical, MeasureSpec.EXACTLY));
                return;
            }
        } else if (constrainWidth) {
            // Constrain to target width, maintain aspect ratio
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();

            if (intrinsicWidth > 0) {
                // The width spec passes through unchanged and the height is forced exactly. For
                // example, a target width of 180 with a 200x100 drawable gives a height of 90 plus
                // padding.
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                                (int) (targetWidth * intrinsicHeight / intrinsicWidth + .5) + paddingVertical,
                                MeasureSpec.EXACTLY));
                return;
            }
        } else if (constrainHeight) {
            // Constrain to target height, maintain aspect ratio
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();

            if (intrinsicHeight > 0) {
                // This mirrors the width case: the height spec is kept and the width is derived
                // from the target height times the intrinsic width-to-height ratio.
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                        (int) (targetHeight * intrinsicWidth / intrinsicHeight + .5) + paddingHorizontal,
                        MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
        }

        // Reached when no constraint flag is set or the needed intrinsic dimension is not
        // positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
