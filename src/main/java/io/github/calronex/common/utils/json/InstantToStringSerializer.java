/*
 * Writes an Instant as a JSON string in yyyy-MM-dd HH:mm:ss layout, showing the wall-clock time it
 * has in the JVM default zone and dropping fractions of a second.
 */
package io.github.calronex.common.utils.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import io.github.calronex.common.utils.DatePattern;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Instant 转字符串 yyyy-MM-dd HH:mm:ss（JVM 默认时区）
 *
 */
public class InstantToStringSerializer extends JsonSerializer<Instant> {
    /**
     * The zone is required: an Instant alone has no year or hour fields to format.
     */
    private static final DateTimeFormatter FORMATTER =
            DatePattern.getPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    @Override
    public void serialize(Instant value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(FORMATTER.format(value));
    }
}
