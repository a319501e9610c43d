// Stand-in for the PDF viewer library: how the viewer caches rendered pages
package com.rajat.pdfviewer.util;

public enum CacheStrategy {
    MAXIMIZE_PERFORMANCE
}
