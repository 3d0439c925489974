// Stand-in for the app's server, which can't be had: the api/ paths of the local replacement server.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every api/ path the app calls (APIStrings) in the wrapper it parses (APIResponse):
 * {"Success":..,"ResponseMessage":..,"Data":..}, with Data as raw JSON. Logical failures are HTTP 200 with
 * Success false; a missing or expired bearer token is HTTP 401.
 */
class Api {
    /**
     * Allowed methods by path (lower case, after api/).
     */
    private static final Map<String, Set<String>> ROUTES = new LinkedHashMap<>();
    private static final Set<String> ANONYMOUS = Set.of("general/register", "general/acceptinvitation");
    private static final Pattern DATA_LINK = Pattern.compile("<data type=\"[^\"]*\">(.*?)</data>", Pattern.DOTALL);

    static {
        Set<String> get = Set.of("GET");
        Set<String> post = Set.of("POST");
        Set<String> both = Set.of("GET", "POST");
        ROUTES.put("general/getsites", get);
        ROUTES.put("general/getuserinfo", get);
        ROUTES.put("general/getusergroups", get);
        ROUTES.put("general/getusercredentials", get);
        ROUTES.put("sdksystem/getlicensedcomponents", get);
        ROUTES.put("general/register", post);
        ROUTES.put("general/acceptinvitation", both);
        ROUTES.put("general/diduseragreetogdpr", get);
        ROUTES.put("general/updategdpr", post);
        ROUTES.put("deviceupdate/adddevice", post);
        ROUTES.put("deviceupdate/updatedevicestate", post);
        ROUTES.put("deviceupdate/getdevicebyserialnumber", get);
        ROUTES.put("deviceupdate/updatedeviceinformation", post);
        ROUTES.put("deviceupdate/addreading", post);
        ROUTES.put("deviceupdate/getcommsupdates", get);
        ROUTES.put("lw/getconfig", get);
        ROUTES.put("lw/addconfig", post);
        ROUTES.put("lw/deviceresponse", post);
        ROUTES.put("lw/checkloneworkergroup", post);
        ROUTES.put("event/addevent", post);
        ROUTES.put("integration/uploaddatablob", post);
        ROUTES.put("integration/uploadchunkdatablob", post);
        ROUTES.put("integration/getdatablob", both);
    }

    static class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * A request the server refuses, with the reason given back as ResponseMessage.
     */
    private static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    private final State state;

    Api(State state) {
        this.state = state;
    }

    /**
     * @param route path after api/
     * @param email the bearer token's user, or null
     * @param query query parameters (case-insensitive names)
     */
    Reply call(String route, String method, String email, Map<String, String> query, String body) {
        String name = route.toLowerCase(Locale.ROOT);
        Set<String> methods = ROUTES.get(name);
        if (methods == null) {
            return new Reply(404, wrap(false, "No such path: api/" + route, null));
        }
        if (!methods.contains(method)) {
            return new Reply(405, wrap(false, "api/" + route + " does not take " + method, null));
        }
        State.User user = state.user(email);
        if (user == null && !ANONYMOUS.contains(name)) {
            return new Reply(401, wrap(false, "Authorization has been denied for this request.", null));
        }
        try {
            return new Reply(200, wrap(true, null, handle(name, user, query, body)));
        } catch (Refused e) {
            return new Reply(200, wrap(false, e.getMessage(), null));
        }
    }

    private JsonElement handle(String name, State.User user, Map<String, String> query, String body) {
        switch (name) {
            case "general/getsites":
                return getSites(user);
            case "general/getuserinfo":
                return userInfo(user);
            case "general/getusergroups":
                return getUserGroups(user);
            case "general/getusercredentials":
                return getUserCredentials(user);
            case "sdksystem/getlicensedcomponents":
                // No licence is held here, so nothing is licensed for any site.
                throw new Refused("This server holds no licence: licensed components are refused for site "
                        + query.get("siteID") + ".");
            case "general/register":
                return register(json(body));
            case "general/acceptinvitation":
                return acceptInvitation(query.get("uid"));
            case "general/diduseragreetogdpr":
                JsonObject status = new JsonObject();
                status.addProperty("Status", user.GDPR);
                return status;
            case "general/updategdpr":
                user.GDPR = bool(json(body), "Status");
                return null;
            case "deviceupdate/getdevicebyserialnumber":
                return getDevice(query);
            case "deviceupdate/adddevice":
                return addDevice(user, json(body));
            case "deviceupdate/updatedeviceinformation":
                JsonObject information = json(body);
                device(integer(information, "DeviceID")).Information = string(information, "DeviceInformation");
                return null;
            case "deviceupdate/updatedevicestate":
                return updateDeviceState(user, json(body));
            case "deviceupdate/addreading":
                return addReading(user, json(body));
            case "deviceupdate/getcommsupdates":
                return getCommsUpdates(user, query);
            case "event/addevent":
                return addEvent(user, json(body));
            case "integration/uploaddatablob":
                return uploadDataBlob(user, json(body));
            case "integration/uploadchunkdatablob":
                return uploadChunk(user, "true".equalsIgnoreCase(query.get("lastChunk")), json(body));
            case "integration/getdatablob":
                return getDataBlob(query, body);
            case "lw/getconfig":
                return getLoneWorkerConfig(user, query.get("id"));
            case "lw/addconfig":
                return addLoneWorkerConfig(json(body));
            case "lw/deviceresponse":
                return addLoneWorkerResponse(user, json(body));
            case "lw/checkloneworkergroup":
                for (State.Group group : state.Groups) {
                    if (group.LoneWorker && state.isMember(group, user)) {
                        return null;
                    }
                }
                throw new Refused("The user is not a member of any lone-worker group.");
            default:
                throw new IllegalStateException(name);
        }
    }

    // region General

    private JsonElement getSites(State.User user) {
        JsonArray sites = new JsonArray();
        for (int id : user.Sites) {
            State.Site site = state.Sites.get(id);
            if (site != null) {
                JsonObject item = new JsonObject();
                item.addProperty("ID", site.ID);
                item.addProperty("Name", site.Name);
                sites.add(item);
            }
        }
        return sites;
    }

    private static JsonObject userInfo(State.User user) {
        JsonObject info = new JsonObject();
        info.addProperty("Name", user.Name);
        info.addProperty("Username", user.Email);
        info.addProperty("ImageData", user.ImageData);
        info.addProperty("LastKnownLocation", user.LastKnownLocation);
        return info;
    }

    private JsonElement getUserGroups(State.User user) {
        JsonArray groups = new JsonArray();
        for (State.Group group : state.Groups) {
            if (!state.isMember(group, user)) {
                continue;
            }
            JsonArray members = new JsonArray();
            for (String email : group.Members) {
                State.User member = state.user(email);
                if (member != null) {
                    members.add(userInfo(member));
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("Name", group.Name);
            item.add("Members", members);
            groups.add(item);
        }
        return groups;
    }

    private JsonElement getUserCredentials(State.User user) {
        JsonArray credentials = new JsonArray();
        for (State.Credential credential : state.Credentials) {
            if (credential.User.equalsIgnoreCase(user.Email)) {
                JsonObject item = State.GSON.toJsonTree(credential).getAsJsonObject();
                item.remove("User");
                credentials.add(item);
            }
        }
        return credentials;
    }

    private JsonElement register(JsonObject registration) {
        String email = string(registration, "Email");
        String password = string(registration, "Password");
        State.Invitation invitation = invitation(string(registration, "InvitationIdentifier"));
        if (email == null || !email.equalsIgnoreCase(invitation.Email)) {
            throw new Refused("The e-mail address is not the one invited.");
        }
        if (state.user(email) != null) {
            throw new Refused("A user with this e-mail address already exists.");
        }
        if (password == null || password.isEmpty()) {
            throw new Refused("A password is required.");
        }
        State.User user = new State.User();
        user.Email = invitation.Email;
        user.Name = invitation.Name != null ? invitation.Name : invitation.Email;
        user.Sites.add(invitation.SiteID);
        user.setPassword(password);
        state.Users.put(user.Email.toLowerCase(Locale.ROOT), user);
        invitation.Used = true;
        return null;
    }

    private JsonElement acceptInvitation(String uid) {
        JsonObject data = new JsonObject();
        data.addProperty("Email", invitation(uid).Email);
        return data;
    }

    /**
     * An invitation not used yet.
     */
    private State.Invitation invitation(String uid) {
        for (State.Invitation invitation : state.Invitations) {
            if (invitation.Uid.equalsIgnoreCase(uid) && !invitation.Used) {
                return invitation;
            }
        }
        throw new Refused("The invitation is unknown or has already been used.");
    }

    // endregion

    // region Devices

    private JsonElement getDevice(Map<String, String> query) {
        String serial = query.get("serialNumber");
        State.Device device = state.deviceBySerial(serial);
        String site = query.get("siteID");
        if (device == null || (site != null && !site.equals(String.valueOf(device.SiteID)))) {
            throw new Refused("No device with serial number " + serial + " is registered"
                    + (site != null ? " at site " + site : "") + ".");
        }
        return deviceModel(device);
    }

    private JsonElement addDevice(State.User user, JsonObject model) {
        String serial = string(model, "DeviceSerial");
        int siteId = integer(model, "DeviceSiteID");
        if (serial == null || serial.isEmpty()) {
            throw new Refused("A device needs a serial number.");
        }
        requireSite(user, siteId);
        // A device registered again (e.g. at another site) keeps its id.
        State.Device device = state.deviceBySerial(serial);
        if (device == null) {
            device = new State.Device();
            device.ID = state.Devices.size() + 1;
            device.Serial = serial;
            state.Devices.put(device.ID, device);
        }
        device.Name = string(model, "DeviceName");
        device.Type = string(model, "DeviceType");
        device.SiteID = siteId;
        device.Owner = user.Email;
        return deviceModel(device);
    }

    private static JsonObject deviceModel(State.Device device) {
        JsonObject model = new JsonObject();
        model.addProperty("DeviceSerial", device.Serial);
        model.addProperty("DeviceName", device.Name);
        model.addProperty("DeviceID", device.ID);
        model.addProperty("DeviceType", device.Type);
        model.addProperty("DeviceSiteID", device.SiteID);
        return model;
    }

    private JsonElement updateDeviceState(State.User user, JsonObject model) {
        State.Device device = device(integer(model, "deviceID"));
        device.Latitude = number(model, "positionLatitude");
        device.Longitude = number(model, "positionLongitude");
        device.StateFlags = integer(model, "state");
        device.BatteryLevel = integer(model, "batteryLevel");
        device.Interval = integer(model, "interval");
        device.LastSeen = Instant.now();
        device.Owner = user.Email;
        // 0.0, 0.0 means no fix. The state carries no accuracy.
        if (device.Latitude != 0 || device.Longitude != 0) {
            user.LastKnownLocation = device.Latitude + "," + device.Longitude + ",0";
        }
        return null;
    }

    private JsonElement addReading(State.User user, JsonObject model) {
        State.Device device = device(integer(model, "deviceID"));
        State.Reading reading = new State.Reading();
        reading.FeatureName = string(model, "featureName");
        reading.FeatureUnit = string(model, "featureUnit");
        reading.CurrentValue = string(model, "currentValue");
        reading.ReceivedAt = Instant.now();
        device.Readings.add(reading);
        device.LastSeen = reading.ReceivedAt;
        device.Owner = user.Email;
        // The feature is known by its name; the app always sends the id -1.
        if ("GPS Position".equals(reading.FeatureName) && reading.CurrentValue != null
                && reading.CurrentValue.split(",").length == 3) {
            user.LastKnownLocation = reading.CurrentValue;
        }
        return null;
    }

    private State.Device device(int id) {
        State.Device device = state.Devices.get(id);
        if (device == null) {
            throw new Refused("No device with id " + id + ".");
        }
        return device;
    }

    // endregion

    // region Events and comms

    private JsonElement addEvent(State.User user, JsonObject model) {
        int siteId = integer(model, "siteID");
        requireSite(user, siteId);
        State.Device device = device(integer(model, "deviceID"));

        State.Event event = new State.Event();
        event.ID = state.Events.size() + 1;
        event.SiteID = siteId;
        event.DeviceID = device.ID;
        event.User = user.Email;
        event.Name = string(model, "name");
        event.Description = string(model, "description");
        event.EventType = string(model, "EventType");
        event.Severity = string(model, "severity");
        event.GpsLocation = string(model, "gpsLocation");
        event.DataXML = string(model, "dataXML");
        event.ReceivedAt = Instant.now();
        if (event.DataXML != null) {
            Matcher link = DATA_LINK.matcher(event.DataXML);
            while (link.find()) {
                event.Links.add(link.group(1));
                State.Blob blob = state.Blobs.get(link.group(1));
                if (blob != null) {
                    event.Blobs.add(blob);
                }
            }
        }
        state.Events.add(event);

        // The other users of the site get the event forwarded.
        Map<String, String> forwarded = new LinkedHashMap<>();
        forwarded.put("Name", event.Name);
        forwarded.put("Description", event.Description);
        forwarded.put("Device", device.Name);
        forwarded.put("GPSLocation", event.GpsLocation);
        forwarded.put("Timestamp", State.COMM_TIME.format(event.ReceivedAt));
        forwarded.put("EventType", event.EventType);
        forwarded.put("Severity", event.Severity);
        State.Comm comm = new State.Comm();
        comm.ID = state.Comms.size() + 1;
        comm.SiteID = siteId;
        comm.Type = "EventForwarding";
        comm.Data = State.GSON.toJson(forwarded);
        comm.FromUser = user.Name;
        comm.SenderEmail = user.Email;
        comm.SentAt = event.ReceivedAt;
        state.Comms.add(comm);

        JsonObject data = new JsonObject();
        data.addProperty("ID", event.ID);
        return data;
    }

    private JsonElement getCommsUpdates(State.User user, Map<String, String> query) {
        int siteId;
        try {
            siteId = Integer.parseInt(query.get("site"));
        } catch (NumberFormatException e) {
            throw new Refused("site must be a site id.");
        }
        requireSite(user, siteId);
        Instant from = State.parseTime(query.get("fromdatetimeutc"));
        if (from == null) {
            throw new Refused("fromdatetimeutc is not a UTC time: " + query.get("fromdatetimeutc"));
        }
        JsonArray comms = new JsonArray();
        for (State.Comm comm : state.Comms) {
            if (comm.SiteID == siteId && comm.SentAt.isAfter(from) && !user.Email.equalsIgnoreCase(comm.SenderEmail)) {
                JsonObject item = new JsonObject();
                item.addProperty("commsID", comm.ID);
                item.addProperty("siteID", comm.SiteID);
                item.addProperty("data", comm.Data);
                item.addProperty("commsType", State.COMM_TYPES.indexOf(comm.Type));
                item.addProperty("sentAt", State.COMM_TIME.format(comm.SentAt));
                item.addProperty("fromUser", comm.FromUser);
                comms.add(item);
            }
        }
        return comms;
    }

    // endregion

    // region Data blobs

    private JsonElement uploadDataBlob(State.User user, JsonObject model) {
        return store(user, string(model, "Identifier"), string(model, "Name"), decode(model));
    }

    /**
     * Chunks are appended per identifier; the last one stores the whole blob.
     */
    private JsonElement uploadChunk(State.User user, boolean lastChunk, JsonObject model) {
        String identifier = string(model, "Identifier");
        requireIdentifier(identifier);
        ByteArrayOutputStream chunks = state.PendingChunks.computeIfAbsent(identifier, k -> new ByteArrayOutputStream());
        chunks.writeBytes(decode(model));
        if (lastChunk) {
            state.PendingChunks.remove(identifier);
            return store(user, identifier, string(model, "Name"), chunks.toByteArray());
        }
        JsonObject data = new JsonObject();
        data.addProperty("Identifier", identifier);
        data.addProperty("Received", chunks.size());
        return data;
    }

    private JsonElement store(State.User user, String identifier, String name, byte[] bytes) {
        requireIdentifier(identifier);
        State.Blob blob = state.Blobs.get(identifier);
        if (blob == null) {
            blob = new State.Blob();
            blob.ID = state.Blobs.size() + 1;
            blob.Identifier = identifier;
            state.Blobs.put(identifier, blob);
        }
        blob.Name = name;
        blob.Data = bytes;
        blob.UploadedBy = user.Email;
        JsonObject data = new JsonObject();
        data.addProperty("ID", blob.ID);
        data.addProperty("Identifier", blob.Identifier);
        return data;
    }

    /**
     * The blob is named by an identifier query parameter or by the body's Identifier.
     */
    private JsonElement getDataBlob(Map<String, String> query, String body) {
        String identifier = query.get("identifier");
        if (identifier == null && !body.isBlank()) {
            identifier = string(json(body), "Identifier");
        }
        State.Blob blob = identifier == null ? null : state.Blobs.get(identifier);
        if (blob == null) {
            throw new Refused("No data blob with identifier " + identifier + ".");
        }
        JsonObject model = new JsonObject();
        model.addProperty("Name", blob.Name);
        model.addProperty("BlobDataB64", Base64.getEncoder().encodeToString(blob.Data));
        model.addProperty("ID", blob.ID);
        model.addProperty("Identifier", blob.Identifier);
        return model;
    }

    private static byte[] decode(JsonObject model) {
        String data = string(model, "BlobDataB64");
        try {
            return Base64.getDecoder().decode(data == null ? "" : data);
        } catch (IllegalArgumentException e) {
            throw new Refused("BlobDataB64 is not Base64: " + e.getMessage());
        }
    }

    private static void requireIdentifier(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            throw new Refused("A data blob needs an Identifier.");
        }
    }

    // endregion

    // region Lone worker

    /**
     * The device's stored config, with the user's next pending command (handed out once) as LWState:
     * 0 Unchanged, 1 Start, 2 Stop.
     */
    private JsonElement getLoneWorkerConfig(State.User user, String id) {
        State.Device device;
        try {
            device = device(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            throw new Refused("id must be a device id.");
        }
        State.LoneWorkerConfig config = state.LoneWorkerConfigs.get(device.ID);
        if (config == null) {
            config = new State.LoneWorkerConfig();
            config.DeviceID = device.ID;
        }
        int command = 0;
        Deque<String> commands = state.LoneWorkerCommands.getOrDefault(user.Email.toLowerCase(Locale.ROOT), new ArrayDeque<>());
        if (!commands.isEmpty()) {
            command = "Start".equalsIgnoreCase(commands.poll()) ? 1 : 2;
        }
        JsonObject model = new JsonObject();
        model.addProperty("ID", config.ID);
        model.addProperty("DeviceID", config.DeviceID);
        model.addProperty("RuleID", 0);
        model.addProperty("CheckInterval", config.CheckInterval);
        model.addProperty("UserTimeOut", config.UserTimeOut);
        model.addProperty("VitalsEnabled", config.VitalsEnabled);
        model.addProperty("VitalsInterval", config.VitalsInterval);
        model.addProperty("VitalsDuration", config.VitalsDuration);
        model.addProperty("AllowUserDisable", true);
        model.addProperty("LWState", command);
        return model;
    }

    private JsonElement addLoneWorkerConfig(JsonObject model) {
        State.LoneWorkerConfig config = bind(model, State.LoneWorkerConfig.class);
        device(config.DeviceID);
        State.LoneWorkerConfig old = state.LoneWorkerConfigs.get(config.DeviceID);
        config.ID = old != null ? old.ID : state.LoneWorkerConfigs.size() + 1;
        state.LoneWorkerConfigs.put(config.DeviceID, config);
        return null;
    }

    private JsonElement addLoneWorkerResponse(State.User user, JsonObject model) {
        State.LoneWorkerResponse response = bind(model, State.LoneWorkerResponse.class);
        device(response.DeviceID);
        response.User = user.Email;
        response.ReceivedAt = Instant.now();
        state.LoneWorkerResponses.put(response.DeviceID, response);
        return null;
    }

    // endregion

    // region Helpers

    private static void requireSite(State.User user, int siteId) {
        if (!user.Sites.contains(siteId)) {
            throw new Refused("The user is not a member of site " + siteId + ".");
        }
    }

    static JsonObject wrap(boolean success, String message, JsonElement data) {
        JsonObject response = new JsonObject();
        response.addProperty("Success", success);
        response.addProperty("ResponseMessage", message != null ? message : "OK");
        if (data != null) {
            response.add("Data", data);
        }
        return response;
    }

    private static JsonObject json(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused("The request body is not a JSON object.");
        }
    }

    private static <T> T bind(JsonObject model, Class<T> type) {
        try {
            return State.GSON.fromJson(model, type);
        } catch (JsonParseException e) {
            throw new Refused("The request body does not fit: " + e.getMessage());
        }
    }

    private static String string(JsonObject model, String key) {
        JsonElement value = model.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int integer(JsonObject model, String key) {
        try {
            JsonElement value = model.get(key);
            return value == null || value.isJsonNull() ? 0 : value.getAsInt();
        } catch (RuntimeException e) {
            throw new Refused(key + " must be a whole number.");
        }
    }

    private static double number(JsonObject model, String key) {
        try {
            JsonElement value = model.get(key);
            return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
        } catch (RuntimeException e) {
            throw new Refused(key + " must be a number.");
        }
    }

    private static boolean bool(JsonObject model, String key) {
        JsonElement value = model.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    // endregion
}
