// Stand-in for the PDF viewer library, whose native renderer cannot load here: shows a PDF
// document as a line of plain text (its size and, where it can be counted, its page count)
// instead of drawing its pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends FrameLayout {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final TextView text;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    /** Starts loading the document held in the bytes; nothing shows until load(). */
    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public class Configurator {
        private final byte[] bytes;

        private Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        /** Shows the document in place of whatever this view showed before. */
        public void load() {
            // ISO-8859-1 maps each byte to one char, so the page objects can be searched as text.
            Matcher pages = PAGE.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            int count = 0;
            while (pages.find()) count++;
            String description = "PDF document, " + bytes.length + " bytes";
            if (count > 0) {
                description += ", " + count + (count == 1 ? " page" : " pages");
            }
            text.setText(description);
        }
    }
}
