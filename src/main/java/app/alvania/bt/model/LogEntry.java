/*
 * Holds one log record and turns it into a JSON object; the five-argument constructor gives the
 * record a fresh random local id, while the six-argument one keeps an id supplied by the caller.
 */
package app.alvania.bt.model;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEntry {

        public UUID guidLocal;
        public int type;
        public int category;
        public String message;
        public Date date;
        public String guid;

        public LogEntry(int type, int category, String message, Date date, String guid) {
            // Each new entry gets its own random id, so two entries with identical content still
            // differ.
            this.guidLocal = UUID.randomUUID();
            this.type = type;
            this.category = category;
            this.message = message;
            this.date = date;
            this.guid = guid;
        }

        public LogEntry(UUID guidLocal, int type, int category, String message, Date date, String guid) {
            this.guidLocal = guidLocal;
            this.type = type;
            this.category = category;
            this.message = message;
            this.date = date;
            this.guid = guid;
        }
        public JSONObject toJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("guidLocal", guidLocal.toString());
            jsonObject.put("type",    type);
            jsonObject.put("category",  category);
            jsonObject.put("message",  message);
            // The date goes out as milliseconds since the epoch, so date must not be null here; a
            // null message or guid leaves its key out of the object.
            jsonObject.put("date",  date.getTime());
            jsonObject.put("guid",  guid);

            return jsonObject;
        }
}
