/*
 * Reads JSON text in yyyy-MM-dd HH:mm:ss layout as wall-clock time in the JVM default zone and
 * returns the matching Instant. ISO text with a T or Z, or a date alone, raises a Jackson format
 * error naming Instant.
 */
package io.github.calronex.common.utils.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import io.github.calronex.common.utils.DatePattern;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * 字符串 yyyy-MM-dd HH:mm:ss（JVM 默认时区）转 Instant
 *
 */
public class StringToInstantDeserializer extends JsonDeserializer<Instant> {
    private static final DateTimeFormatter FORMATTER = DatePattern.getPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public Instant deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getText();
        try {
            // For a local time skipped or repeated by a daylight-saving change, atZone shifts it
            // forward or takes the earlier offset.
            return LocalDateTime.parse(text, FORMATTER)
                    .atZone(ZoneId.systemDefault()).toInstant();
        } catch (DateTimeParseException e) {
            throw ctxt.weirdStringException(text, Instant.class, e.getMessage());
        }
    }
}
