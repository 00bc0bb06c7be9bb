/*
 * Holds one shared, preconfigured Jackson ObjectMapper and static helpers that turn objects into
 * JSON text or bytes and back without throwing on processing errors. The static block sets mapper
 * features, fills a JavaTimeModule with fixed patterns for java.time, Date and Instant values, and
 * registers it. Every helper then uses that one mapper. Failures are logged or swallowed and
 * replaced by fallbacks: "{}" or "[]" for output, and Optional.empty() or an empty HashMap for
 * input.
 */
package io.github.calronex.common.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.github.calronex.common.utils.json.DateJsonDeserializer;
import io.github.calronex.common.utils.json.InstantToStringSerializer;
import io.github.calronex.common.utils.json.StringToInstantDeserializer;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对象与JSON格式化工具
 *
 */
public final class JsonUtils {
    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);
    /**
     * Built once in the static block and used by every method. Because getObjectMapper hands out
     * this same instance, any setting a caller changes on it applies to all helpers here.
     */
    private static final ObjectMapper OBJECT_MAPPER;
    private static final JavaTimeModule JAVA_TIME_MODULE;

    static {
        OBJECT_MAPPER = new ObjectMapper();
        // With timestamps off, Date values are written as text in the date format set below rather
        // than as epoch milliseconds.
        OBJECT_MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        OBJECT_MAPPER.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // JSON fields the target class lacks are ignored, so {"id":1,"extra":2} still binds to a
        // class that has only id.
        OBJECT_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // Null properties are left out of the output: a bean with a=1 and b=null serializes as
        // {"a":1}.
        OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        OBJECT_MAPPER.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        // 此项必须配置，否则如果序列化的对象里边有java8时间类，会报错,@JsonFormat可以格式化返回前端的时间格式。
        JAVA_TIME_MODULE = new JavaTimeModule();
        // Each java.time type gets a serializer and a deserializer built from the same pattern, so
        // a value written by this mapper reads back with the same layout.
        JAVA_TIME_MODULE.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DatePattern.getPattern("yyyy-MM-dd HH:mm:ss")));
        JAVA_TIME_MODULE.addSerializer(LocalDate.class, new LocalDateSerializer(DatePattern.getPattern("yyyy-MM-dd")));
        JAVA_TIME_MODULE.addSerializer(LocalTime.class, new LocalTimeSerializer(DatePattern.getPattern("HH:mm:ss")));
        JAVA_TIME_MODULE.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(DatePattern.getPattern("yyyy-MM-dd HH:mm:ss")));
        JAVA_TIME_MODULE.addDeserializer(LocalDate.class, new LocalDateDeserializer(DatePattern.getPattern("yyyy-MM-dd")));
        JAVA_TIME_MODULE.addDeserializer(LocalTime.class, new LocalTimeDeserializer(DatePattern.getPattern("HH:mm:ss")));
        JAVA_TIME_MODULE.addSerializer(Date.class,
                new DateSerializer(false, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
        JAVA_TIME_MODULE.addDeserializer(Date.class, new DateJsonDeserializer());
        JAVA_TIME_MODULE.addSerializer(Instant.class, new InstantToStringSerializer());
        JAVA_TIME_MODULE.addDeserializer(Instant.class, new StringToInstantDeserializer());
        // Jdk8Module covers Optional and related JDK 8 types, ParameterNamesModule lets
        // constructors bind by parameter name, and the time module supplies the handlers
        // configured above.
        OBJECT_MAPPER.registerModule(new Jdk8Module())
                .registerModule(new ParameterNamesModule())
                .registerModule(JAVA_TIME_MODULE);
    }

    private JsonUtils() {
    }

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    /**
     * Returns the same module instance that is registered on OBJECT_MAPPER, so another
     * ObjectMapper can register it and get identical date and time handling.
     */
    public static JavaTimeModule getJavaTimeModule() {
        return JAVA_TIME_MODULE;
    }

    /**
     * A null input gives "{}" without calling the mapper. On a processing error the fallback
     * follows the input's shape: a failing array or Collection yields "[]" and anything else
     * yields "{}".
     */
    public static String serialize(Object obj) {
        if (Objects.isNull(obj)) {
            return "{}";
        }
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
            Class<?> objClass = obj.getClass();
            if (objClass.isArray() || Collection.class.isAssignableFrom(objClass)) {
                return "[]";
            }
            return "{}";
        }
    }

    /**
     * Byte form of serialize, with the same null and error fallbacks.
     */
    public static byte[] serializeBytes(Object obj) {
        if (Objects.isNull(obj)) {
            return "{}".getBytes();
        }
        try {
            return OBJECT_MAPPER.writeValueAsBytes(obj);
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
            Class<?> objClass = obj.getClass();
            if (objClass.isArray() || Collection.class.isAssignableFrom(objClass)) {
                return "[]".getBytes();
            }
            return "{}".getBytes();
        }
    }

    /**
     * Returns empty when json fails the StringUtils.isBlank check, when canDeserialize rejects
     * tClass, or when parsing fails, which is logged. Optional.ofNullable also maps the literal
     * JSON null to empty.
     */
    public static <T> Optional<T> deserialize(String json, Class<T> tClass) {
        if (StringUtils.isBlank(json) || !canDeserialize(tClass)) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(OBJECT_MAPPER.readValue(json, tClass));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return Optional.empty();
    }

    /**
     * Same checks as the String form, but a parse failure is dropped without logging.
     */
    public static <T> Optional<T> deserialize(byte[] bytes, Class<T> tClass) {
        if (bytes.length == 0 || !canDeserialize(tClass)) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(OBJECT_MAPPER.readValue(bytes, tClass));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * The TypeReference overloads skip canDeserialize, so generic targets such as List<Foo> are
     * accepted even though List is an interface.
     */
    public static <T> Optional<T> deserialize(byte[] bytes, TypeReference<T> typeReference) {
        if (bytes.length < 1) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(OBJECT_MAPPER.readValue(bytes, typeReference));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    public static <T> Optional<T> deserialize(String json, TypeReference<T> typeReference) {
        if (StringUtils.isBlank(json)) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(OBJECT_MAPPER.readValue(json, typeReference));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * 把对象转换成 JSON 字符串
     *
     * @param obj Object 对象
     * @return String 字符串
     */
    public static String toJsonString(Object obj) {
        // Unlike serialize, every failure here returns "{}", even when the input is an array or a
        // collection.
        if (obj == null) {
            return "{}";
        }
        try {
            return getObjectMapper().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
            return "{}";
        }
    }

    /**
     * json 转换成 map
     *
     * @param json String JSON 字符串
     * @return Map 键值
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> json2Map(String json) {
        // Blank input and parse failures both give a fresh empty mutable map, so callers can't
        // tell them apart. A JSON array such as [1,2] does not bind to Map and also gives an empty
        // map.
        if (StringUtils.isBlank(json)) {
            return new HashMap<>(0);
        }

        try {
            return getObjectMapper().readValue(json, Map.class);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return new HashMap<>(0);
    }

    /**
     * Map 转换成 JSON 字符串
     *
     * @param map Object
     * @return String JSON 字符串
     */
    public static String map2Json(Map<String, Object> map) {
        // A null or empty map returns "{}" directly, without calling the mapper.
        if (map == null || map.isEmpty()) {
            return "{}";
        }
        try {
            return getObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
            return "{}";
        }
    }

    /**
     * Only text that binds to a Map, that is a JSON object, counts as JSON, so "[1]" or "42"
     * return false. Any Throwable raised during parsing also yields false.
     */
    public static boolean isJson(String str) {
        if (str == null || "".equals(str)) {
            return false;
        }
        try {
            getObjectMapper().readValue(str, Map.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 校验是否可以被 JSON 反序列化
     *
     * @param clazz 校验类
     * @return boolean
     */
    public static boolean canDeserialize(Class<?> clazz) {
        // Used by the Class-based deserialize overloads to reject targets Jackson can't
        // instantiate directly. For example, List.class is an interface and gives false, while
        // String[].class passes even though its modifiers include abstract.
        if (Objects.isNull(clazz)) {
            return false;
        }
        int mod = clazz.getModifiers();
        // 数组类的修饰符也带 abstract
        if (!clazz.isArray() && (Modifier.isAbstract(mod) || Modifier.isInterface(mod))) {
            return false;
        }
        // 无默认构造器的类（包装类、@JsonCreator 等）交由 ObjectMapper 构造
        return true;
    }
}
