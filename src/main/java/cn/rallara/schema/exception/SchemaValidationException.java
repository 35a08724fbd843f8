/*
 * Checked exception for failed schema validation, carrying a summary message and, once set through
 * append, the individual validator messages.
 */
package cn.rallara.schema.exception;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * 自定义异常类，用于Schema验证失败
 */
public class SchemaValidationException extends Exception {
    @Getter
    private List<String> messages = new ArrayList<>();
    public SchemaValidationException(String message) {
        super(message);
    }

    /**
     * Replaces the list rather than adding to it, and returns this so it can be chained onto the
     * constructor.
     */
    public SchemaValidationException append(List<String> messages) {
        this.messages = messages;
        return this;
    }

    public SchemaValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
