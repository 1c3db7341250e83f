package com.albedor.android.girders.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * I/O utilities on top of apache.commons.io. Though there are functionalities which cannot be found
 * in the apache.commons.io package
 *
 */
public final class IOUtils {

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    private static final Logger logger = LoggerFactory.getLogger(IOUtils.class);

    private IOUtils() {
    }

    /**
     * Reads from the supplied source and returns the data as a string.
     *
     * @param in  the {@code InputStream} to read from
     * @param enc the encoding of the data, UTF-8 if {@code null}
     * @return the string read from the supplied source
     * @throws java.io.IOException
     */
    public static String readString(InputStream in, String enc) throws IOException {
        return readString(in, enc, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Reads from the supplied source and returns the data as a string.
     *
     * @param in         the {@code InputStream} to read from
     * @param enc        the encoding of the data, UTF-8 if {@code null}
     * @param bufferSize the size of the buffer (ignored)
     * @return the string read from the supplied source
     * @throws java.io.IOException
     */
    public static String readString(InputStream in, String enc, int bufferSize) throws IOException {
        StringWriter writer = new StringWriter();
        InputStreamReader reader;
        if (enc == null) {
            // An unsupported encoding name throws UnsupportedEncodingException here, before the
            // copy starts.
            reader = new InputStreamReader(in, "UTF-8");
        } else {
            reader = new InputStreamReader(in, enc);
        }
        try {
            org.apache.commons.io.IOUtils.copy(reader, writer);
        } catch (IOException ioEx) {
            throw ioEx;
        } finally {
            // Closing the reader also closes in, so the caller's stream is closed on return,
            // whether copying succeeds or fails. bufferSize is not used; the library copy picks
            // its own buffer.
            org.apache.commons.io.IOUtils.closeQuietly(reader);
        }
        return writer.toString();
    }

    /**
     * Writes a string into an {@code OutputStream}.
     *
     * @param str    the string to write to the {@code OutputStream}
     * @param enc    the encoding used to get the bytes from the string
     * @param writer the {@code OutputStream} to write the string to
     * @throws java.io.IOException
     */
    public static void writeString(String str, String enc, OutputStream writer) throws IOException {
        if (str != null) {
            // enc has no UTF-8 default here and must name a supported charset. After a successful
            // write, writer is closed, even when str is null, so the caller cannot write to it
            // again.
            writer.write(str.getBytes(enc));
        }
        org.apache.commons.io.IOUtils.closeQuietly(writer);
    }

    /**
     * Reads from the supplied source and returns the data as a byte array.
     *
     * @param in the {@code InputStream} to read from
     * @return the byte array read from the supplied source
     * @throws java.io.IOException
     */
    public static byte[] readByteArray(InputStream in) throws IOException {
        return readByteArray(in, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Reads from the supplied source and returns the data as a byte array.
     *
     * @param in         the {@code InputStream} to read from
     * @param bufferSize the size of the buffer
     * @return the byte array read from the supplied source
     * @throws java.io.IOException
     */
    public static byte[] readByteArray(InputStream in, int bufferSize) throws IOException {
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        copy(in, writer, bufferSize);
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the data. in
        // is left open and stays with the caller.
        org.apache.commons.io.IOUtils.closeQuietly(writer);
        return writer.toByteArray();
    }

    /**
     * Writes a byte array into an OutputStream.
     *
     * @param byteArray the byte array to write
     * @param out       the {@code OutputStream} to write to
     * @throws java.io.IOException
     */
    public static void writeByteArray(byte[] byteArray, OutputStream out) throws IOException {
        writeByteArray(byteArray, out, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Writes a byte array into an OutputStream.
     *
     * @param byteArray  the byte array to write
     * @param out        the {@code OutputStream} to write to
     * @param bufferSize the size of the buffer
     * @throws java.io.IOException
     */
    public static void writeByteArray(byte[] byteArray, OutputStream out, int bufferSize) throws IOException {
        InputStream in = new ByteArrayInputStream(byteArray);
        copy(in, out, bufferSize);
        // out is closed only after a successful copy; if copy throws, it stays open. A null
        // byteArray fails in the ByteArrayInputStream constructor.
        org.apache.commons.io.IOUtils.closeQuietly(out);
    }

    /**
     * Copies the contents of supplied source into destination of {@code OutputStream}.
     *
     * @param source the {@code InputStream} to read data from
     * @param dest   the {@code OutputStream} to write the data to
     * @throws java.io.IOException
     */
    public static void copy(InputStream source, OutputStream dest) throws IOException {
        // copyLarge counts in long, so streams over 2 GB are copied fully. Neither stream is
        // closed.
        org.apache.commons.io.IOUtils.copyLarge(source, dest);
    }

    /**
     * Copies the contents of supplied source into destination of {@code OutputStream}.
     *
     * @param source     the {@code InputStream} to read data from
     * @param dest       the {@code OutputStream} to write the data to
     * @param bufferSize the size of the buffer
     * @throws java.io.IOException
     */
    public static void copy(InputStream source, OutputStream dest, int bufferSize) throws IOException {
        // A negative bufferSize throws NegativeArraySizeException before any data is read.
        org.apache.commons.io.IOUtils.copyLarge(source, dest, new byte[bufferSize]);
    }
}
