/*
 * Checks how AspectRatioImageView sizes itself around a 40 by 30 drawable with padding 5, 10, 15,
 * 20 under exact measure specs. make sets the adjust attribute and, when given, ratios of the
 * nearest ancestor with id content; measure returns the measured size. Each expected value keeps
 * the 4:3 ratio for the content box, then adds back 20 horizontal and 30 vertical padding.
 */
package com.zenvitia.newoff;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView make(String adjust, String widthRatio, String heightRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.ratioParent, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(40);
        drawable.setIntrinsicHeight(30);
        view.setImageDrawable(drawable);
        view.setPadding(5, 10, 15, 20);
        return view;
    }

    private static int[] measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void derivesOneSideFromTheOther() {
        // 221 wide leaves 201 of content; 201 × 3/4 = 150.75, plus 30 padding rounds to 181.
        assertArrayEquals(new int[] {221, 181}, measure(make("width", null, null), 221, 1000));
        // 332 high leaves 302 of content; 302 × 4/3 ≈ 402.67, plus 20 padding rounds to 423.
        assertArrayEquals(new int[] {423, 332}, measure(make("height", null, null), 1000, 332));
    }

    @Test
    public void fitsBothSidesInsideSpecAndAncestorCap() {
        // The content box may be 980 by 300; height limits it to 400 by 300, plus padding 420 by
        // 330.
        assertArrayEquals(new int[] {420, 330}, measure(make("width|height", null, null), 1000, 330));

        AspectRatioImageView view = make("width|height", "0.5", "0.8");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(500, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(view);
        // The cap is 0.5 × 500 = 250 by 0.8 × 400 = 320, leaving 230 by 290 of content; width
        // limits, 230 × 3/4 = 172.5, plus 30 rounds to 203.
        assertArrayEquals(new int[] {250, 203}, measure(view, 1000, 1000));

        view = make("width|height", "0.5", "0.8");
        // Attached straight to a window with no ancestor having id content, the ratios give no cap
        // and the result matches the uncapped case.
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).addView(view, new WindowManager.LayoutParams());
        assertArrayEquals(new int[] {420, 330}, measure(view, 1000, 330));
    }
}
