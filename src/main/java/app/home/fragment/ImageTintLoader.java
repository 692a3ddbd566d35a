/*
 * Turns #tags in a TextView into coloured, tappable spans. create returns a Linker, which is a
 * TextWatcher. Its into method attaches it and sets the current text again so the tags are marked
 * at once, and every later setText marks the new text. A tap on a span passes the matched tag to
 * the listener.
 */
package app.home.fragment;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks the #tags of a TextView's text, now and whenever it is set again, in one colour; a tap on
 * one hands the tag to the listener.
 */
public final class ImageTintLoader {
    public static final ImageTintLoader INSTANCE = new ImageTintLoader();
    /**
     * A # followed by one or more word characters: in "hi #fun_day!" it matches "#fun_day", and a
     * lone # matches nothing.
     */
    private static final Pattern TAG = Pattern.compile("#\\w+");

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }

    public Linker create(int color, OnTagClickListener listener) {
        return new Linker(color, listener);
    }

    public static final class Linker implements TextWatcher {
        private final int color;
        private final OnTagClickListener listener;

        Linker(int color, OnTagClickListener listener) {
            this.color = color;
            this.listener = listener;
        }

        public void into(TextView textView) {
            // Taps reach ClickableSpans only through LinkMovementMethod.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.addTextChangedListener(this);
            // Setting the text again fires the new watcher, and a TextView that has a watcher
            // keeps an editable buffer that can take spans.
            textView.setText(textView.getText());
        }

        @Override
        public void afterTextChanged(Editable text) {
            // Old spans are removed first, so marking the same text again does not stack duplicate
            // spans.
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                text.removeSpan(span);
            }
            // Only spans change here, never characters, so marking the text does not call the
            // watcher again.
            Matcher matcher = TAG.matcher(text);
            while (matcher.find()) {
                String tag = matcher.group();
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onTagClick(tag);
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        paint.setColor(color);
                        paint.setUnderlineText(false);
                    }
                }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    }
}
