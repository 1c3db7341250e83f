package ch.blt.mobile.android.pdf;

/**
 * Subclasses the base PdfMapProvider without adding or overriding any members.
 */
public class PdfMapProvider extends com.evvaria.android.pdf.PdfMapProvider {

}
