package streams;

import java.io.Closeable;

/**
 * 流的关闭。
 */
public final class Closeables {

    private Closeables() {}

    /** 读取失败后关闭流：关闭时的异常挂到 cause 上，不抛出。 */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}
