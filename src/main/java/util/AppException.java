/*
 * Reports a failed network request, either as a non-200 HTTP status kept only in the message or as
 * an underlying exception kept as the cause.
 */
package util;

/**
 * 网络请求失败：HTTP 状态码不是 200，或网络出错
 */
public class AppException extends Exception {

    private AppException(String message, Exception cause) {
        super(message, cause);
    }

    public static AppException http(int statusCode) {
        return new AppException("HTTP " + statusCode, null);
    }

    public static AppException http(Exception e) {
        return new AppException("HTTP error", e);
    }

    public static AppException network(Exception e) {
        return new AppException("network error", e);
    }
}
