// Stand-in for the PDF viewer library: where the viewer saves a document
package com.rajat.pdfviewer.util;

public enum saveTo {
    ASK_EVERYTIME
}
