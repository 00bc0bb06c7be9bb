package io.github.calronex.common.utils;

/**
 * 字符串工具
 *
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * 是否为空白：null、空串或只有空白字符
     *
     * @param str String 字符串
     * @return boolean
     */
    public static boolean isBlank(String str) {
        // trim() strips only characters up to U+0020, so other Unicode spaces count as content.
        return str == null || str.trim().isEmpty();
    }
}
