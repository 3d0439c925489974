/*
 * Turns a JSON reply into the public fields Success, ResponseMessage and Data; a parse failure, or
 * a missing Success member, ends in the catch with Success false and Data left null.
 */
package com.syronor.minder.Utilities.Connection.API;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class APIResponse {

    public boolean Success;
    public String ResponseMessage;
    public String Data;

    /**
     * Construct the {@code APIResponse} from the JSON response string.
     *
     * @param sResponseString JSON response string.
     */
    public APIResponse(String sResponseString) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject element = (JsonObject)parser.parse(sResponseString);

            // Gson's toString keeps JSON form, so true, "true" and "TRUE" all pass the contains
            // check, and string values read below keep their quotes.
            Success = element.get("Success").toString().toLowerCase().contains("true");
            ResponseMessage = element.get("ResponseMessage") == null ? null : element.get("ResponseMessage").toString();
            Data = element.get("Data") == null ? null : element.get("Data").toString();
        } catch (Exception e) {
            Success = false;
            ResponseMessage = "APIResponse JSON Parse error ["+sResponseString+"]: " + e.getMessage();
        }
    }
}
