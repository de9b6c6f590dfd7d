/*
 * Concatenates the arguments in order with no separator; no arguments yield an empty string, and a
 * null part adds "null".
 */
package strings;

/**
 * 字符串拼接。
 */
public final class Joiner {

    private Joiner() {}

    /** 按顺序把各段接成一个字符串。 */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
