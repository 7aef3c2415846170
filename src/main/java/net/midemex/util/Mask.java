/*
 * Returns a TextWatcher that keeps only the digits after each edit and lays them into the pattern.
 * It then writes the text back with the cursor at the end.
 */
package net.midemex.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats what is typed into a pattern where '#' stands for a digit, e.g. "#####-###".
 */
public class Mask {

    public static TextWatcher mask(final String pattern, final EditText editText) {
        return new TextWatcher() {
            private boolean updating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The setText call below fires this watcher again, and the flag makes that nested
                // call return at once.
                if (updating) return;
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder out = new StringBuilder();
                int i = 0;
                for (char c : pattern.toCharArray()) {
                    // Output stops when the digits run out, so a literal is added only before a
                    // following digit. With "#####-###", 12345 stays 12345 and 123456 becomes
                    // 12345-6; digits beyond the pattern are dropped.
                    if (i >= digits.length()) break;
                    out.append(c == '#' ? digits.charAt(i++) : c);
                }
                updating = true;
                editText.setText(out.toString());
                editText.setSelection(out.length());
                updating = false;
            }
        };
    }
}
