/*
 * Checks that CustomTextView and CustomEditText take the typeface CustomTextView.getFont loads for
 * the font_regular string when they are constructed. It also checks that CustomCheckBox takes it
 * when setTypeface is given that string.
 */
package com.ralnevel.android.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class CustomTextViewTest {

    @Test
    public void customTextViewsTakeTheFontTheirStringNames() {
        Context context = RuntimeEnvironment.getApplication();
        android.graphics.Typeface regular = CustomTextView.getFont(context, context.getString(R.string.font_regular));
        assertNotNull("font asset named by font_regular", regular);
        // assertSame, not equals: the views must hold the very instance getFont returned, so
        // getFont has to give the same object for the same name.
        assertSame(regular, new CustomTextView(context).getTypeface());
        assertSame(regular, new CustomEditText(context).getTypeface());

        CustomCheckBox box = new CustomCheckBox(context);
        // The typeface is cleared first, so the string overload is what sets it, not the
        // constructor.
        box.setTypeface((android.graphics.Typeface) null);
        box.setTypeface(context.getString(R.string.font_regular));
        assertSame(regular, box.getTypeface());
    }
}
