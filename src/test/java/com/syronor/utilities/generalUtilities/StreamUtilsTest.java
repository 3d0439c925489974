package com.syronor.utilities.generalUtilities;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

public class StreamUtilsTest {

    @Test
    public void copyStreamCopiesAStreamLongerThanItsBufferToTheEnd() throws Exception {
        // Not a multiple of the 1 KB buffer, so the last read is a short one.
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();

        StreamUtils.copyStream(new ByteArrayInputStream(data), copy);

        assertArrayEquals(data, copy.toByteArray());
    }
}
