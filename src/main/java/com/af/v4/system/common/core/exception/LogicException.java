/*
 * Exception for a failed Logic run, carrying a message, a code and the underlying exception as its
 * cause; the shortest constructor builds its own message with code 500.
 */
package com.af.v4.system.common.core.exception;

/**
 * Logic执行异常，ex为其原因
 */
public class LogicException extends ServiceException {

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams,
                          String logicPath, LogicException inner) {
        this(message, code, ex, logicName, logicParams, logicPath);
    }

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams,
                          String logicPath) {
        super(message, code);
        // super(message) sets no cause, so initCause can set it here once.
        initCause(ex);
    }

    public LogicException(Exception ex, String logicName, String logicParams, String logicPath) {
        // Example: logic fail with cause message "x" gives "Logic[fail]执行失败: x" and code 500.
        this("Logic[" + logicName + "]执行失败: " + ex.getMessage(), 500, ex, logicName, logicParams, logicPath);
    }
}
