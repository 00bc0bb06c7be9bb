/*
 * Checks JsonUtils end to end with one Bean holding a LocalDateTime, LocalDate, LocalTime, Date,
 * Instant, Optional and a null field. The Bean must serialize to the exact JSON text and read back
 * field for field, from strings, bytes and list TypeReferences. Further tests pin the fallbacks:
 * "{}" for null input, and empty Optionals or maps for blank, truncated, abstract or wrongly
 * formatted input. The isJson and canDeserialize checks are covered as well.
 */
package io.github.calronex.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    private static final LocalDateTime TIME = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
    /**
     * Derived in the JVM default zone, the same zone the Instant serializer and deserializer use,
     * so expectations hold on a machine in any zone.
     */
    private static final Instant INSTANT = TIME.atZone(ZoneId.systemDefault()).toInstant();
    /**
     * Keys follow Bean's field order; missing is absent because it is null, and the Optional name
     * is written as its bare value.
     */
    private static final String JSON = "{\"dateTime\":\"2024-01-02 03:04:05\",\"date\":\"2024-01-02\",\"time\":\"03:04:05\","
            + "\"legacy\":\"2024-01-02 03:04:05\",\"instant\":\"2024-01-02 03:04:05\",\"name\":\"a\"}";

    public static class Bean {
        public LocalDateTime dateTime;
        public LocalDate date;
        public LocalTime time;
        public Date legacy;
        public Instant instant;
        public Optional<String> name;
        public String missing;
    }

    /**
     * Cannot be instantiated, so reading into it gives an empty Optional and canDeserialize
     * reports false.
     */
    public abstract static class Abstract {
    }

    public static class NoDefaultConstructor {
        public final int value;

        @JsonCreator
        public NoDefaultConstructor(@JsonProperty("value") int value) {
            this.value = value;
        }
    }

    private static Bean bean() {
        Bean bean = new Bean();
        bean.dateTime = TIME;
        bean.date = TIME.toLocalDate();
        bean.time = TIME.toLocalTime();
        // Date keeps milliseconds only; TIME has no fractional seconds, so this equals INSTANT
        // exactly.
        bean.legacy = Date.from(INSTANT);
        bean.instant = INSTANT;
        bean.name = Optional.of("a");
        return bean;
    }

    private static void assertBean(Bean bean) {
        assertEquals(TIME, bean.dateTime);
        assertEquals(TIME.toLocalDate(), bean.date);
        assertEquals(TIME.toLocalTime(), bean.time);
        assertEquals(Date.from(INSTANT), bean.legacy);
        assertEquals(INSTANT, bean.instant);
        assertEquals(Optional.of("a"), bean.name);
        assertNull(bean.missing);
    }

    @Test
    void serializeWritesTimeLayoutsAndLeavesOutNulls() {
        assertEquals(JSON, JsonUtils.serialize(bean()));
        assertEquals(JSON, new String(JsonUtils.serializeBytes(bean()), StandardCharsets.UTF_8));
        assertEquals(JSON, JsonUtils.toJsonString(bean()));
        // null serializes to an empty object rather than the JSON literal null.
        assertEquals("{}", JsonUtils.serialize(null));
        assertEquals("{}", new String(JsonUtils.serializeBytes(null), StandardCharsets.UTF_8));
        assertEquals("{}", JsonUtils.toJsonString(null));
    }

    @Test
    void deserializeReadsWhatSerializeWrites() {
        byte[] bytes = JSON.getBytes(StandardCharsets.UTF_8);
        // get() fails with NoSuchElementException if deserialize returned empty, which also fails
        // the test.
        assertBean(JsonUtils.deserialize(JSON, Bean.class).get());
        assertBean(JsonUtils.deserialize(bytes, Bean.class).get());
        TypeReference<List<Bean>> listType = new TypeReference<List<Bean>>() {
        };
        String list = "[" + JSON + "]";
        assertBean(JsonUtils.deserialize(list, listType).get().get(0));
        assertBean(JsonUtils.deserialize(list.getBytes(StandardCharsets.UTF_8), listType).get().get(0));
        // 无默认构造器的类与数组
        assertEquals(Optional.of(42), JsonUtils.deserialize("42", Integer.class));
        assertEquals(7, JsonUtils.deserialize("{\"value\":7}", NoDefaultConstructor.class).get().value);
        assertArrayEquals(new String[]{"a"}, JsonUtils.deserialize("[\"a\"]".getBytes(StandardCharsets.UTF_8), String[].class).get());
    }

    @Test
    void deserializeGivesEmptyForWhatItCannotRead() {
        // Blank input and empty byte arrays yield empty rather than an exception.
        assertFalse(JsonUtils.deserialize(" ", Bean.class).isPresent());
        assertFalse(JsonUtils.deserialize(new byte[0], Bean.class).isPresent());
        assertFalse(JsonUtils.deserialize("", new TypeReference<List<Bean>>() {
        }).isPresent());
        assertFalse(JsonUtils.deserialize(new byte[0], new TypeReference<List<Bean>>() {
        }).isPresent());
        // An abstract class and an interface have no constructor Jackson can call, so both give
        // empty.
        assertFalse(JsonUtils.deserialize("{}", Abstract.class).isPresent());
        assertFalse(JsonUtils.deserialize("{}", Runnable.class).isPresent());
        // Truncated JSON is a parse error, reported as empty.
        assertFalse(JsonUtils.deserialize("{\"dateTime\":", Bean.class).isPresent());
        assertFalse(JsonUtils.deserialize("[{\"dateTime\":", new TypeReference<List<Bean>>() {
        }).isPresent());
        // 时间格式不符
        assertFalse(JsonUtils.deserialize("{\"legacy\":\"2024-01-02\"}", Bean.class).isPresent());
        // The Instant field accepts only the space-separated layout, not ISO-8601 with T and Z.
        assertFalse(JsonUtils.deserialize("{\"instant\":\"2024-01-02T03:04:05Z\"}", Bean.class).isPresent());
        // Top-level Instant values use the same layout, so a date with no time is rejected.
        assertFalse(JsonUtils.deserialize("\"2024-01-02\"", Instant.class).isPresent());
    }

    @Test
    void mapsRoundTrip() {
        Map<String, Object> map = new HashMap<>();
        map.put("a", 1);
        map.put("b", "x");
        // The round trip compares equal because the small number comes back as an Integer,
        // matching the Integer put in.
        assertEquals(map, JsonUtils.json2Map(JsonUtils.map2Json(map)));
        // json2Map yields an empty map, not null, for blank or truncated text.
        assertTrue(JsonUtils.json2Map(" ").isEmpty());
        assertTrue(JsonUtils.json2Map("{\"a\":").isEmpty());
        assertEquals("{}", JsonUtils.map2Json(new HashMap<>()));
        assertEquals("{}", JsonUtils.map2Json(null));
    }

    @Test
    void checks() {
        assertTrue(JsonUtils.isJson("{\"a\":1}"));
        assertFalse(JsonUtils.isJson(null));
        assertFalse(JsonUtils.isJson(""));
        assertFalse(JsonUtils.isJson("a"));
        assertTrue(JsonUtils.canDeserialize(Bean.class));
        // A null class gives false instead of throwing.
        assertFalse(JsonUtils.canDeserialize(null));
        assertFalse(JsonUtils.canDeserialize(Abstract.class));
        assertTrue(JsonUtils.canDeserialize(NoDefaultConstructor.class));
    }
}
