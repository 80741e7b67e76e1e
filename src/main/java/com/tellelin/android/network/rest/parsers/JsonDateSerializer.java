/*
 * Converts dates to and from the web services' string form for Gson: serialize writes through
 * DateHelper, and deserialize reads with the same pattern in UTC.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.tellelin.android.util.DateHelper;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes and reads the dates of the web services' JSON in their format, e.g.
 * "2024-05-01T10:15:30.250Z" (see {@link DateHelper#dateToDateWSString(Date)})
 */
public class JsonDateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(DateHelper.dateToDateWSString(date));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A new format on each call, because SimpleDateFormat is not thread-safe and one Gson may
        // deserialize on several threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateHelper.DATE_WS_FORMAT, Locale.US);
        // Reads in UTC, so the parsed instant does not depend on the device's default time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat.parse(json.getAsString());
        } catch (ParseException | UnsupportedOperationException | IllegalStateException e) {
            // Unreadable text, or a JSON object or array in place of a string, all end as one
            // JsonParseException that keeps the cause.
            throw new JsonParseException("Not a web service date : " + json, e);
        }
    }
}
