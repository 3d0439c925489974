// Stand-in for the app's server, which can't be had: what the local replacement server holds, in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Everything the server knows. The starting data (sites, users, invitations, groups, credentials, comms,
 * pending lone-worker commands) comes from the data file; the rest is filled by the app's calls. Public
 * fields, so a test can read what the server holds (lock on this object while the server runs).
 */
public class State {
    /**
     * Comm types by their code (the index): CommsModel.CommunicationType.
     */
    public static final List<String> COMM_TYPES = List.of("StringData", "EventForwarding", "POIForward");
    /**
     * How comm times are sent: CommsUI reads them as dd/MM/yyyy HH:mm:ss in UTC.
     */
    public static final DateTimeFormatter COMM_TIME =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneOffset.UTC);

    static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {
                @Override
                public void write(JsonWriter out, Instant value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(value.toString());
                    }
                }

                @Override
                public Instant read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return parseTime(in.nextString());
                }
            })
            .create();

    public static class Site {
        public int ID;
        public String Name;
    }

    public static class User {
        public String Email;
        public String Name;
        public String ImageData = "";
        public String LastKnownLocation = "";
        public List<Integer> Sites = new ArrayList<>();
        /**
         * Whether the user agreed to the GDPR terms.
         */
        public boolean GDPR;
        /**
         * Only read from the data file; replaced by the salted hash when loaded.
         */
        public String Password;
        public String PasswordSalt;
        public String PasswordHash;

        void setPassword(String password) {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            PasswordSalt = Base64.getEncoder().encodeToString(salt);
            PasswordHash = hash(password, salt);
            Password = null;
        }

        public boolean checkPassword(String password) {
            if (password == null || PasswordHash == null) {
                return false;
            }
            String candidate = hash(password, Base64.getDecoder().decode(PasswordSalt));
            return MessageDigest.isEqual(candidate.getBytes(StandardCharsets.UTF_8),
                    PasswordHash.getBytes(StandardCharsets.UTF_8));
        }

        private static String hash(String password, byte[] salt) {
            try {
                PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
                byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
                return Base64.getEncoder().encodeToString(hash);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Invitation {
        public String Uid;
        public String Email;
        /**
         * Name the registered user gets; the e-mail address when missing.
         */
        public String Name;
        public int SiteID;
        public boolean Used;
    }

    public static class Group {
        public String Name;
        /**
         * A lone-worker group: its members pass CheckLoneworkerGroup.
         */
        public boolean LoneWorker;
        /**
         * Members by e-mail address.
         */
        public List<String> Members = new ArrayList<>();
    }

    public static class Credential {
        /**
         * E-mail address of the holder.
         */
        public String User;
        public String ID;
        public int FacilityCode;
        public String CardNumber;
        public String ValidFrom;
        public String ValidTo;
        /**
         * By name: Inactive, Active, Expired, Lost, Stolen, Damaged or Destroyed.
         */
        public String State;
        public String Name;
    }

    public static class Comm {
        public int ID;
        public int SiteID;
        /**
         * One of COMM_TYPES.
         */
        public String Type;
        /**
         * Text: plain text, or the JSON text of a forwarded event or point of interest.
         */
        public String Data;
        public String FromUser;
        /**
         * E-mail address of the user who caused it, who doesn't get it back; null for the data file's.
         */
        public String SenderEmail;
        public Instant SentAt;
    }

    public static class LoneWorkerCommand {
        public String User;
        /**
         * Start or Stop.
         */
        public String Command;
    }

    public static class Device {
        public int ID;
        public String Serial;
        public String Name;
        public String Type;
        public int SiteID;
        /**
         * E-mail address of the user who last registered or reported from it.
         */
        public String Owner;
        /**
         * The last device information snapshot (JSON text as sent).
         */
        public String Information;
        public double Latitude;
        public double Longitude;
        /**
         * Bit mask: comms 1, GPS 2, power 4, shake 8, enhanced 16.
         */
        public int StateFlags;
        public int BatteryLevel;
        public int Interval;
        public Instant LastSeen;
        public final List<Reading> Readings = new ArrayList<>();
    }

    public static class Reading {
        public String FeatureName;
        public String FeatureUnit;
        public String CurrentValue;
        public Instant ReceivedAt;
    }

    public static class Event {
        public int ID;
        public int SiteID;
        public int DeviceID;
        public String User;
        public String Name;
        public String Description;
        public String EventType;
        public String Severity;
        public String GpsLocation;
        public String DataXML;
        public Instant ReceivedAt;
        /**
         * Every link in DataXML, and the stored blobs among them.
         */
        public final List<String> Links = new ArrayList<>();
        public final List<Blob> Blobs = new ArrayList<>();
    }

    public static class Blob {
        public int ID;
        public String Identifier;
        public String Name;
        public byte[] Data;
        public String UploadedBy;
    }

    public static class LoneWorkerConfig {
        public int ID;
        public int DeviceID;
        public int CheckInterval;
        public int UserTimeOut;
        public boolean VitalsEnabled;
        public int VitalsInterval;
        public int VitalsDuration;
    }

    public static class LoneWorkerResponse {
        public int DeviceID;
        public String User;
        public String JobTitle;
        public String JobLocation;
        /**
         * 0 Ok, 1 PossibleManDown, 2 ManDown, 3 Snoozed, 4 NoResponse, 5 Completed.
         */
        public int LastStatus;
        public String LastGPS;
        public String JobStart;
        public String JobEnd;
        public String LastResponseDate;
        public String DueTime;
        public int SiteID;
        public Instant ReceivedAt;
    }

    /**
     * The data file's shape.
     */
    private static class DataFile {
        List<Site> Sites = new ArrayList<>();
        List<User> Users = new ArrayList<>();
        List<Invitation> Invitations = new ArrayList<>();
        List<Group> Groups = new ArrayList<>();
        List<Credential> Credentials = new ArrayList<>();
        List<Comm> Comms = new ArrayList<>();
        List<LoneWorkerCommand> LoneWorkerCommands = new ArrayList<>();
    }

    public final Map<Integer, Site> Sites = new LinkedHashMap<>();
    /**
     * By e-mail address in lower case.
     */
    public final Map<String, User> Users = new LinkedHashMap<>();
    public final List<Invitation> Invitations = new ArrayList<>();
    public final List<Group> Groups = new ArrayList<>();
    public final List<Credential> Credentials = new ArrayList<>();
    public final List<Comm> Comms = new ArrayList<>();
    /**
     * Pending Start/Stop commands by e-mail address in lower case, each handed out once by GetConfig.
     */
    public final Map<String, Deque<String>> LoneWorkerCommands = new HashMap<>();
    public final Map<Integer, Device> Devices = new LinkedHashMap<>();
    public final List<Event> Events = new ArrayList<>();
    /**
     * By identifier.
     */
    public final Map<String, Blob> Blobs = new LinkedHashMap<>();
    /**
     * Chunked uploads not finished yet, by identifier.
     */
    public final Map<String, ByteArrayOutputStream> PendingChunks = new HashMap<>();
    /**
     * By device id.
     */
    public final Map<Integer, LoneWorkerConfig> LoneWorkerConfigs = new LinkedHashMap<>();
    public final Map<Integer, LoneWorkerResponse> LoneWorkerResponses = new LinkedHashMap<>();

    public static State load(Path dataFile) throws IOException {
        JsonObject tree = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        // A comm's data may be written as an object in the file; the app gets it as text.
        if (tree.has("Comms")) {
            for (JsonElement comm : tree.getAsJsonArray("Comms")) {
                JsonElement data = comm.getAsJsonObject().get("Data");
                if (data != null && !data.isJsonPrimitive() && !data.isJsonNull()) {
                    comm.getAsJsonObject().addProperty("Data", data.toString());
                }
            }
        }
        DataFile file = GSON.fromJson(tree, DataFile.class);

        State state = new State();
        for (Site site : file.Sites) {
            state.Sites.put(site.ID, site);
        }
        for (User user : file.Users) {
            user.setPassword(user.Password);
            state.Users.put(user.Email.toLowerCase(Locale.ROOT), user);
        }
        state.Invitations.addAll(file.Invitations);
        state.Groups.addAll(file.Groups);
        state.Credentials.addAll(file.Credentials);
        for (Comm comm : file.Comms) {
            comm.ID = state.Comms.size() + 1;
            state.Comms.add(comm);
        }
        for (LoneWorkerCommand command : file.LoneWorkerCommands) {
            state.LoneWorkerCommands.computeIfAbsent(command.User.toLowerCase(Locale.ROOT), k -> new ArrayDeque<>())
                    .add(command.Command);
        }
        return state;
    }

    public User user(String email) {
        return email == null ? null : Users.get(email.toLowerCase(Locale.ROOT));
    }

    public Device deviceBySerial(String serial) {
        for (Device device : Devices.values()) {
            if (device.Serial.equals(serial)) {
                return device;
            }
        }
        return null;
    }

    public boolean isMember(Group group, User user) {
        for (String member : group.Members) {
            if (member.equalsIgnoreCase(user.Email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a UTC time leniently: ISO-8601 with or without an offset (none means UTC), dd/MM/yyyy HH:mm:ss,
     * or milliseconds since the epoch. Null when it is none of these.
     */
    public static Instant parseTime(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String value = text.trim();
        if (value.chars().allMatch(Character::isDigit)) {
            return Instant.ofEpochMilli(Long.parseLong(value));
        }
        try {
            return OffsetDateTime.parse(value.replace(' ', 'T')).toInstant();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(value.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(value.replace('T', ' '), DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"))
                    .toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        return null;
    }
}
