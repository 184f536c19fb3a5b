package com.zenvitia.newoff;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes one or both sides from the drawable's intrinsic aspect ratio. It can also
 * cap the space it uses to a fraction of a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 enables width adjustment and bit 2 enables height adjustment, so a value of 3
        // enables both.
        int adjustFlags = typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = ((adjustFlags & 1) == 1);
        adjustHeight = ((adjustFlags & 2) == 2);
        // Without a ratio parent the ancestor lookup below is skipped.
        ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int extraWidth = getPaddingLeft() + getPaddingRight();
        int extraHeight = getPaddingTop() + getPaddingBottom();
        
        // variables used in adjusting max constraints based on a required ratio
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
        // Padding is removed so the limits apply to the content area. For example, a 400 px spec
        // with 16 px padding on each side gives 368.
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;
        
        // if required, adjust max constraints based on the ratio required for the image view and
        // the size of a specific parent view
        if (ratioParentId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent vp = this.getParent();
            View parent;
            // Walks up the tree until an ancestor with the matching id is found or the chain
            // leaves the views (null, or the root that is no view).
            while((parent = vp instanceof View ? (View)vp : null) != null) {
                if (parent.getId() != ratioParentId) {
                    vp = parent.getParent();
                } else {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A positive layout width is a fixed size and is used as is. MATCH_PARENT
                        // and WRAP_CONTENT are negative, so the ancestor's last measured width is
                        // used for them instead.
                        double adjustedMaxWidth = (parentLayoutParams.width > 0) ? parentLayoutParams.width : parent.getMeasuredWidth();
                        // For example, a 1000 px ancestor with widthRatio 0.5 and 20 px horizontal
                        // padding gives 480.
                        adjustedMaxWidth = adjustedMaxWidth * widthRatio - extraWidth;
                        
                        double adjustedMaxHeight;
                        if (parentLayoutParams.height > 0) {
                            adjustedMaxHeight = parentLayoutParams.height * heightRatio - extraHeight;
                        } else {
                            adjustedMaxHeight = parent.getMeasuredHeight() * heightRatio - extraHeight;
                        }
                        
                        // replace max constraints only if the new ones are less (ie: a more
                        // constrictive requirement)
                        if (adjustedMaxWidth > 0 && maxWidth > adjustedMaxWidth) {
                            maxWidth = adjustedMaxWidth;
                        }
                        if (adjustedMaxHeight > 0 && maxHeight > adjustedMaxHeight) {
                            maxHeight = adjustedMaxHeight;
                        }
                    }
                    
                    // if we found the parent, there is no need to continue walking up parent tree.
                    break;
                }
            }
        }
        
        // Without a drawable there is no aspect ratio, so default measuring applies.
        Drawable drawable = this.getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (adjustWidth && adjustHeight) {
            double desiredWidth = drawable.getIntrinsicWidth();
            double desiredHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size, such as colors that report -1, fall back to
            // default measuring.
            if (desiredWidth <= 0 || desiredHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // constrain to maximum dimensions, preserving aspect ratio
                
                // get ratio
                double scaleFactor = Math.abs(maxWidth / desiredWidth);
                // Takes the smaller scale so both sides fit. For example, 200x100 into 300x300
                // gives min(1.5, 3.0) = 1.5, so the result is 300x150.
                scaleFactor = Math.min(scaleFactor, Math.abs(maxHeight / desiredHeight));
                
                // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                // back because the spec covers the whole view.
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(((int)((desiredWidth * scaleFactor) + 0.5)) + extraWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(((int)((desiredHeight * scaleFactor) + 0.5)) + extraHeight, MeasureSpec.EXACTLY));
            }
        } else if (adjustWidth) {
            // work out the required height based on the available width
            
            double desiredWidth = drawable.getIntrinsicWidth();
            if (desiredWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double desiredHeight = drawable.getIntrinsicHeight();
                
                // Only the height is forced and the width spec passes through unchanged. For
                // example, a 400x300 drawable with 200 px of width gets 150 px of height.
                super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(((int)(((desiredHeight * maxWidth) / desiredWidth) + 0.5)) + extraHeight, MeasureSpec.EXACTLY));
            }
        } else if (adjustHeight) {
            // work out the required width based on the available height
            
            double desiredHeight = drawable.getIntrinsicHeight();
            if (desiredHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double desiredWidth = drawable.getIntrinsicWidth();
                
                // Only the width is forced. For example, a 400x300 drawable with 150 px of height
                // gets 200 px of width.
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(((int)(((desiredWidth * maxHeight) / desiredHeight) + 0.5)) + extraWidth, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
