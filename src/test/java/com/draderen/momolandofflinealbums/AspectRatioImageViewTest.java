/*
 * Measures AspectRatioImageView with attribute sets built by Robolectric and checks the measured
 * sizes. The fit flags choose which axes follow the drawable, and parentId with widthRatio name an
 * ancestor whose size, scaled, caps the view. Every case uses a 200 by 100 drawable, so each
 * expected size keeps the width twice the height.
 */
package com.draderen.momolandofflinealbums;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Lays a view with a 200x100 drawable out in a 300x300 frame, itself in a 400x400 frame. */
    private AspectRatioImageView measure(Robolectric.AttributeSetBuilder attrs) {
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(app, set);
        // A 200 by 100 bitmap, so the width is twice the height.
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout outer = new FrameLayout(app);
        // This id lets a parentId of "@android:id/content" find the outer frame.
        outer.setId(android.R.id.content);
        outer.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(app);
        // The view's own box is 300 by 300, inside a frame of the same size.
        inner.addView(view, new FrameLayout.LayoutParams(300, 300));
        outer.addView(inner, new FrameLayout.LayoutParams(300, 300));
        outer.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // A second pass, as the ancestor's own measured size is read from the pass before.
        outer.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void fitsTheDrawableAlongTheFlaggedAxes() {
        // Width fit: the 300 width sets the height to 300 * 100 / 200 = 150. Height fit: the 300
        // height sets the width to 300 * 200 / 100 = 600. Both flags give 300 by 150, the size
        // that stays within the box.
        assertSize(300, 150, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")));
        assertSize(600, 300, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "height")));
        assertSize(300, 150, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height")));
    }

    /**
     * The capped width of 100 keeps the drawable's 2:1 ratio, so the height is 50.
     */
    @Test
    public void theNamedAncestorScaledByTheRatiosCapsTheSize() {
        // The 400x400 ancestor at a quarter of its width caps the 300 wide frame to 100.
        assertSize(100, 50, measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.25")));
    }

    @Test
    public void anIdThatNoAncestorHoldsLeavesTheSizeUncapped() {
        // In a window the walk for the id goes up past the root view, whose parent is no View.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // No view above this one has the id android.R.id.list, so the walk finds nothing.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.parentId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.25").build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(300, 300));
        // The frame goes into the activity's window, so the walk for the id has a real root to
        // climb past.
        activity.setContentView(frame);
        frame.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // With no cap this is the same 300 by 150 as a plain width fit.
        assertSize(300, 150, view);
    }
}
