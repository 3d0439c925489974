/*
 * Checks how APIResponse parses a server reply: Success accepted as a JSON boolean or the string
 * "true", Data and ResponseMessage kept as raw JSON text, and replies that are not JSON or lack
 * Success turned into failures rather than exceptions.
 */
package com.syronor.minder.Utilities.Connection.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class APIResponseTest {

    @Test
    public void successIsReadAsBooleanOrStringAndDataStaysRawJson() {
        APIResponse response = new APIResponse("{\"Success\":true,\"ResponseMessage\":\"ok\",\"Data\":[{\"ID\":4}]}");
        assertTrue(response.Success);
        // Data is the array's JSON text, not a parsed object.
        assertEquals("[{\"ID\":4}]", response.Data);
        // The message keeps its JSON quotes.
        assertEquals("\"ok\"", response.ResponseMessage);

        assertTrue(new APIResponse("{\"Success\":\"true\"}").Success);
        assertFalse(new APIResponse("{\"Success\":false,\"Data\":\"x\"}").Success);
    }

    @Test
    public void aReplyWithoutSuccessOrNotJsonIsAFailureAndDoesNotThrow() {
        APIResponse missing = new APIResponse("{\"Data\":1}");
        assertFalse(missing.Success);
        assertTrue(missing.ResponseMessage.startsWith("APIResponse JSON Parse error"));

        // Neither an HTML error page nor an empty reply may throw.
        assertFalse(new APIResponse("<html>502</html>").Success);
        assertFalse(new APIResponse("").Success);
    }
}
