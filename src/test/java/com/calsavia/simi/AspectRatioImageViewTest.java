/*
 * Robolectric tests that build an AspectRatioImageView from an attribute set and give it a 100x200
 * drawable, so its width is half its height. Each test measures the view with exact width and
 * height specs and compares the result as one "WxH" string. The view helper always sets fitSides,
 * and when capped it also names an ancestor by id with a width ratio of 0.5.
 */
package com.calsavia.simi;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** The view's sizing rules, with a 100x200 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String fitSides, boolean capped) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitSides, fitSides);
        if (capped) {
            // The ancestor is named by id, and only the capped test places a view with that id
            // above the image.
            attrs.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void assertMeasures(View view, int width, int height, String expected) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Comparing one string puts both dimensions into any failure message.
        assertEquals(expected, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void bothSidesFitTheDrawableInTheSpace() {
        // With a 300x400 space and a 1:2 drawable, height is the tighter side: 400 tall needs 200
        // wide, which fits inside 300.
        assertMeasures(view("width|height", false), 300, 400, "200x400");
    }

    @Test
    public void oneSideGivesTheOtherByTheDrawableRatio() {
        // Fitting width alone, 300 wide gives 600 tall, more than the 400 offered, so the measured
        // size may exceed the spec. Fitting height alone, 400 tall gives 200 wide, past the 100
        // offered.
        assertMeasures(view("width", false), 300, 400, "300x600");
        assertMeasures(view("height", false), 100, 400, "200x400");
    }

    @Test
    public void ancestorCapsTheSpaceByItsRatio() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured in this test, so its 200x300 size comes only from these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 300));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // A plain parent sits between the image view and the ancestor, so the id lookup has to
        // pass the direct parent.
        ancestor.addView(parent);
        AspectRatioImageView view = view("width|height", true);
        parent.addView(view);
        // Width cap 200 * 0.5 = 100, height cap 300: the drawable fits at 100x200, not 200x400.
        assertMeasures(view, 300, 400, "100x200");
    }
}
