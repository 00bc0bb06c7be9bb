/*
 * Turns JSON text in yyyy-MM-dd HH:mm:ss layout into a Date, taking it as local time in the JVM
 * default zone.
 */
package io.github.calronex.common.utils.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串 yyyy-MM-dd HH:mm:ss（JVM 默认时区）转 Date
 *
 */
public class DateJsonDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getText();
        try {
            // A new instance is built per call because SimpleDateFormat is not thread-safe;
            // date-only text fails here.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw ctxt.weirdStringException(text, Date.class, e.getMessage());
        }
    }
}
