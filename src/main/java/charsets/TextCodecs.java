package charsets;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 文本编码。
 */
public final class TextCodecs {

    /** 可读 trace 的编码 */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private TextCodecs() {}
}
