package io.github.calronex.common.utils;

import java.time.format.DateTimeFormatter;

/**
 * 日期格式
 *
 */
public final class DatePattern {

    private DatePattern() {
    }

    /**
     * 按格式获取日期格式化器
     *
     * @param pattern String 格式，如 yyyy-MM-dd HH:mm:ss
     * @return DateTimeFormatter 格式化器
     */
    public static DateTimeFormatter getPattern(String pattern) {
        // Each call builds a new formatter, and an invalid pattern throws
        // IllegalArgumentException.
        return DateTimeFormatter.ofPattern(pattern);
    }
}
