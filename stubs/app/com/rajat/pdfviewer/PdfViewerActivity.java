// Stand-in for the PDF viewer library (a renderer; the served version lacks the API the Portal calls):
// a plain screen that shows the document's title and the file's name.
package com.rajat.pdfviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.rajat.pdfviewer.util.CacheStrategy;
import com.rajat.pdfviewer.util.saveTo;

import java.io.File;

public class PdfViewerActivity extends Activity {
    public static final String EXTRA_PATH = "pdf_path", EXTRA_TITLE = "pdf_title";
    public static final Companion Companion = new Companion();

    public static class Companion {
        /**
         * Only path and title reach the intent; the other arguments, which the library's viewer
         * uses for zoom, saving and caching, are ignored.
         */
        public Intent launchPdfFromPath(Context context, String path, String title, saveTo saveTo,
                                        boolean enableZoom, boolean fromAssets, Object options, CacheStrategy cacheStrategy) {
            return new Intent(context, PdfViewerActivity.class)
                    .putExtra(EXTRA_PATH, path)
                    .putExtra(EXTRA_TITLE, title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra(EXTRA_TITLE) + "\n" + new File(getIntent().getStringExtra(EXTRA_PATH)).getName());
        setContentView(text);
    }
}
