/*
 * Installs text watchers that constrain what a TextView holds: one keeps the text starting with a
 * required prefix, the other rolls back any edit a filter accepts. Both go through
 * setTextChangedListener, which keeps the watcher in the view's plain tag so a new call replaces
 * the old one. Each watcher rewrites text by removing itself, calling setText and re-adding
 * itself, so its own change does not re-enter onTextChanged.
 */
package com.soltanor.driver.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

import xyz.truenight.utils.Utils;
import xyz.truenight.utils.interfaces.Filter;

public class Util {
    /**
     * The prefix is read from start on every change, so it can be swapped at runtime; with prefix
     * "ab", typing "x" into an empty field gives "abx", deleting back to "ab" clears it, and
     * turning "abxy" into "bxy" reverts to "abxy".
     */
    public static void setFilterTextStartsWith(TextView textView, AtomicReference<String> start) {
        setTextChangedListener(textView, new TextWatcher() {
            private String beforeText = "";
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int st, int count, int after) {
                // Read from the view rather than s; an empty beforeText is how onTextChanged spots
                // the first character typed into a blank field.
                beforeText = textView.getText().toString();
                selectionStart = textView.getSelectionStart();
                selectionEnd = textView.getSelectionEnd();
            }

            @Override
            public void onTextChanged(CharSequence sr, int st, int before, int count) {
                String s = Utils.safe(sr.toString());
                String startString = Utils.safe(start.get());
                // Text that is only the prefix, ignoring surrounding spaces, is cleared so the
                // field is empty rather than holding a bare prefix.
                if (s.trim().equals(startString)) {
                    textView.removeTextChangedListener(this);
                    textView.setText(null);
                    textView.addTextChangedListener(this);
                } else if (beforeText.isEmpty() && !s.trim().isEmpty() && !s.startsWith(startString)) {
                    textView.removeTextChangedListener(this);
                    textView.setText(String.format("%s%s", startString, s));
                    if (textView instanceof EditText) {
                        ((EditText) textView).setSelection(textView.length());
                    }
                    textView.addTextChangedListener(this);
                } else if (!s.startsWith(startString) && !s.trim().isEmpty()) {
                    textView.removeTextChangedListener(this);
                    textView.setText(beforeText);
                    if (textView instanceof EditText) {
                        ((EditText) textView).setSelection(Math.max(0, selectionStart), Math.max(0, selectionEnd));
                    }
                    textView.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Setting the same text again fires the new watcher once, so the current content is
        // checked straight away.
        textView.setText(textView.getText());
    }

    /**
     * Here accept returning true means reject: any edit whose resulting text the filter accepts is
     * reverted to the text before it, with the old selection restored.
     */
    public static void setFilterTextListener(TextView textView, Filter<String> filter) {
        setTextChangedListener(textView, new TextWatcher() {
            private String beforeText;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int st, int count, int after) {
                // Taken from s, which the framework passes before the change, so it holds the text
                // the revert goes back to.
                beforeText = s.toString();
                selectionStart = textView.getSelectionStart();
                selectionEnd = textView.getSelectionEnd();
            }

            @Override
            public void onTextChanged(CharSequence sr, int st, int before, int count) {
                String s = sr != null ? sr.toString() : "";
                if (filter.accept(s)) {
                    textView.removeTextChangedListener(this);
                    textView.setText(beforeText);
                    if (textView instanceof EditText) {
                        ((EditText) textView).setSelection(Math.max(0, selectionStart), Math.max(0, selectionEnd));
                    }
                    textView.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Runs the watcher once on the current text; if the filter accepts it, the revert writes
        // back the same text.
        textView.setText(textView.getText());
    }

    public static void setTextChangedListener(TextView textView, TextWatcher listener) {
        // Precondition: the view's plain tag is either empty or a watcher set by this method, as
        // the cast expects.
        Object tag = textView.getTag();
        if (tag != null) {
            textView.removeTextChangedListener((TextWatcher) tag);
        }
        textView.setTag(listener);
        textView.addTextChangedListener(listener);
    }
}
