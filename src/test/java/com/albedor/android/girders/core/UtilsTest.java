/*
 * Robolectric tests that pin down the core helpers for dates, numbers, JSON, streams and images by
 * feeding them small fixed inputs and checking exact outputs. NATIVE graphics mode gives bitmaps
 * real pixels, so image results can be compared pixel by pixel.
 */
package com.albedor.android.girders.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.albedor.android.girders.core.format.DateUtils;
import com.albedor.android.girders.core.format.NumberUtils;
import com.albedor.android.girders.core.io.IOUtils;
import com.albedor.android.girders.core.serialization.json.JsonUtils;
import com.albedor.android.girders.core.ui.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    /**
     * Records close() instead of closing, so a test can see whether a helper closed the stream it
     * was handed.
     */
    static class TrackedStream extends ByteArrayInputStream {
        boolean closed;

        TrackedStream(String content) {
            super(content.getBytes(UTF_8));
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void dateUtilsFormatsAndParsesByIndex() {
        // GregorianCalendar months count from zero, so 2 is March and 1 is February.
        assertEquals("March 23, 2017", DateUtils.formatDate(new GregorianCalendar(2017, 2, 23).getTime(), DateUtils.FORMAT_DATE_MONTHNAME_DAY_YEAR));
        assertEquals("26.02.2013", DateUtils.formatDateString("2013-02-26T09:35:31", DateUtils.FORMAT_ISO_8601, DateUtils.FORMAT_DISPLAY_DATE));
        assertEquals(new GregorianCalendar(2013, 1, 27).getTime(), DateUtils.parseDate("2013-02-27", DateUtils.FORMAT_ISO_8601_DATE));
        // Text that does not match the source format yields an empty string, not an exception.
        assertEquals("", DateUtils.formatDateString("27.02.2013", DateUtils.FORMAT_ISO_8601, DateUtils.FORMAT_DISPLAY_DATE));
        // Format index 99 makes both parsing and formatting return null.
        assertNull(DateUtils.parseDate("2013-02-27", (byte) 99));
        assertNull(DateUtils.formatDate(new GregorianCalendar(2017, 2, 23).getTime(), (byte) 99));
    }

    @Test
    public void numberUtilsRoundsHalfUpWithFixedOrLocaleSeparators() {
        // The one-argument form keeps two decimals, rounding half up on the magnitude, and groups
        // thousands with an apostrophe. For example, 0.4126 gives .41, -0.0083 gives -0.01, and
        // 5.495 gives 5.50.
        assertEquals("4'000'000.41", NumberUtils.formatAmount("4'000'000.4126"));
        assertEquals("-4'000'000.01", NumberUtils.formatAmount("-4'000'000.0083"));
        assertEquals("5.50", NumberUtils.formatAmount("5.495"));
        // A second decimal point is not an error: ".5.7" is expected to give 0.50.
        assertEquals("0.50", NumberUtils.formatAmount(".5.7"));
        assertEquals("", NumberUtils.formatAmount(""));
        // With a locale, that locale's separators are used: a point for thousands and a comma for
        // decimals in Germany.
        assertEquals("1.234,50", NumberUtils.formatAmount("1234.5", Locale.GERMANY));
        assertEquals("1'235.00", NumberUtils.formatNumber("1234.6"));
        // formatNumber hands back non-numeric text unchanged, while formatAmount throws on a comma
        // decimal.
        assertEquals("n/a", NumberUtils.formatNumber("n/a"));
        assertThrows(NumberFormatException.class, () -> NumberUtils.formatAmount("1,5"));
    }

    @Test
    public void jsonUtilsReadOptionalValues() throws Exception {
        // String values are converted: "12" reads as 12, the unparsable "x" falls back to the
        // default 7, and "yes" reads as false even though the default is true.
        JSONObject object = new JSONObject("{\"n\":\"12\",\"bad\":\"x\",\"flag\":\"yes\",\"list\":[\"a\",\"b\"],\"empty\":[]}");
        assertEquals(12, JsonUtils.getOptionalInteger(object, "n", 0));
        assertEquals(7, JsonUtils.getOptionalInteger(object, "bad", 7));
        assertFalse(JsonUtils.getOptionalBoolean(object, "flag", true));
        assertEquals(List.of("a", "b"), JsonUtils.getOptionalStringList(object, "list"));
        // An empty array gives null rather than an empty list, and asking for an array where a
        // string is stored also gives null.
        assertNull(JsonUtils.getOptionalStringList(object, "empty"));
        assertNull(JsonUtils.getOptionalArray(object, "n"));

        JSONArray stations = new JSONArray("[{\"id\":\"a\",\"name\":\"A\"},{\"id\":\"b\",\"name\":\"B\",\"lines\":[1]}]");
        // Finds the element whose "id" equals "b" and returns its "name"; no match gives null.
        // searchArrayInArray returns the matched element's array instead.
        assertEquals("B", JsonUtils.searchStringInArray(stations, "id", "b", "name"));
        assertNull(JsonUtils.searchStringInArray(stations, "id", "c", "name"));
        assertEquals(1, JsonUtils.searchArrayInArray(stations, "id", "b", "lines").length());
    }

    @Test
    public void ioUtilsCopyAndCloseAsDocumented() throws Exception {
        TrackedStream in = new TrackedStream("Zürich");
        // readString closes the stream it read, while readByteArray leaves it open. The umlaut
        // shows that with a null charset the UTF-8 text still comes back intact.
        assertEquals("Zürich", IOUtils.readString(in, null));
        assertTrue(in.closed);
        in = new TrackedStream("Zürich");
        assertArrayEquals("Zürich".getBytes(UTF_8), IOUtils.readByteArray(in));
        assertFalse(in.closed);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 2-byte buffer still copies all three bytes, and writeString appends after them, so the
        // output ends as "abcde".
        IOUtils.copy(new TrackedStream("abc"), out, 2);
        IOUtils.writeString("de", "UTF-8", out);
        assertEquals("abcde", out.toString("UTF-8"));
    }

    @Test
    public void imageUtilsLoadFilterAndBadgeImages() throws Exception {
        // The fixture is a 4x4 opaque red PNG in the app's files directory. Density 160 is the
        // baseline, so the loaded drawable keeps its pixel width of 4.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = new File(GirdersApp.getInstance().getFilesDir(), "red.png");
        try (FileOutputStream os = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        Drawable loaded = ImageUtils.loadImageFromFilesystem("red.png", 160, true);
        assertEquals(4, loaded.getIntrinsicWidth());
        // Both the bare name with true and "files/red.png" with false find the file; a missing
        // file gives null.
        assertNotNull(ImageUtils.loadImageFromFilesystem("files/red.png", 160, false));
        assertNull(ImageUtils.loadImageFromFilesystem("missing.png", 160, true));
        // Uses the first entry of the assets' images folder, so the test needs at least one image
        // there.
        String image = GirdersApp.getInstance().getAssets().list("images")[0];
        assertNotNull(ImageUtils.loadImageFromAssets("images/" + image, 160));
        assertNull(ImageUtils.loadImageFromAssets("images/missing.png", 160));

        // The negative inverts red, green and blue and keeps alpha. Red (255,0,0) becomes cyan
        // (0,255,255), and alpha 128 stays 128.
        assertEquals(Color.CYAN, ImageUtils.getNegativeBitmap(red).getPixel(1, 1));
        Bitmap translucent = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        translucent.eraseColor(Color.argb(128, 255, 0, 0));
        assertEquals(Color.argb(128, 0, 255, 255), ImageUtils.getNegativeBitmap(translucent).getPixel(0, 0));
        LayerDrawable badged = (LayerDrawable) ImageUtils.getDrawableWithBadge((BitmapDrawable) loaded,
                new BitmapDrawable(GirdersApp.getInstance().getResources(), red), true);
        assertEquals(2, badged.getNumberOfLayers());
        assertEquals(7, badged.getLayerInsetLeft(0));
    }
}
