/*
 * Robolectric tests of PasswordTextView's input buffer. init sets the maximum length, and append
 * adds a character only while the buffer is below it. deleteLast drops the last character, and
 * calling it on an empty buffer leaves the buffer empty.
 */
package com.fennodex.fastapplocker.lock;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordTextViewTest {
    private PasswordTextView view;

    @Before
    public void setUp() {
        // A null attribute set builds the view with no XML attributes, so each test must call init
        // before typing.
        view = new PasswordTextView(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void appendStopsAtTheMaxLength() {
        view.init(3, false);
        for (char c : "12345".toCharArray()) {
            view.append(c);
        }
        assertEquals("123", view.getText());
    }

    @Test
    public void deleteLastRemovesOneDigit() {
        view.init(4, false);
        view.append('1');
        view.append('2');
        view.deleteLast();
        assertEquals("1", view.getText());
        view.deleteLast();
        // This third deleteLast runs on an already empty buffer and must neither throw nor change
        // the text.
        view.deleteLast();
        assertEquals("", view.getText());
    }
}
