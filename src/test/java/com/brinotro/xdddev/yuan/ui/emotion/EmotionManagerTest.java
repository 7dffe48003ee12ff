/*
 * Checks that bracketed emotion tokens become image spans. EmotionManager.buildExpression spans
 * only the tokens it knows, at the requested height. An EmotionTextWatcher on an EditText adds and
 * drops spans as the text changes, and passes each change on to the watcher it wraps.
 */
package com.brinotro.xdddev.yuan.ui.emotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.TextWatcher;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmotionManagerTest {

    /**
     * Lists each ImageSpan as "start-end", separated by spaces, or gives an empty string when
     * there are none.
     */
    private static String spans(Spanned s) {
        StringBuilder sb = new StringBuilder();
        for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
            sb.append(s.getSpanStart(span)).append('-').append(s.getSpanEnd(span)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void tokensBecomeImageSpansWhileUnknownOnesStayText() {
        Spanned s = EmotionManager.buildExpression("早[微笑]好[不存在][赞]", 30f);
        assertEquals("早[微笑]好[不存在][赞]", s.toString());
        // [微笑] covers indices 1 to 4, hence 1-5. [不存在] at 6 to 10 gets no span. [赞] at 11 to 13
        // gives 11-14.
        assertEquals("1-5 11-14", spans(s));
        // The drawable's height equals the 30f passed in.
        assertEquals(30, s.getSpans(0, 5, ImageSpan.class)[0].getDrawable().getBounds().height());

        EditText editor = new EditText(RuntimeEnvironment.getApplication());
        final StringBuilder seen = new StringBuilder();
        editor.addTextChangedListener(new EmotionTextWatcher(editor, new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                seen.append(s).append('|');
            }

            public void afterTextChanged(Editable s) {
            }
        }));
        // Without the closing bracket no token is complete yet.
        editor.setText("a[哭");
        assertEquals("", spans(editor.getText()));
        editor.append("]");
        assertEquals("1-4", spans(editor.getText()));
        // Removing the "]" at index 3 breaks the token, so its span goes.
        editor.getText().delete(3, 4);
        assertEquals("", spans(editor.getText()));
        // The wrapped watcher saw each text in order.
        assertTrue(seen.toString().startsWith("a[哭|a[哭]|"));
    }
}
