package com.selsaro.mobile.printer;

/**
 * Exception thrown when data cannot be sent to the printer
 */
public class PrinterException extends Exception {
    /**
     * Used when the failure has only a description and no underlying exception.
     */
    public PrinterException(String message) {
        super(message);
    }
    /**
     * Wraps the underlying cause, such as an IOException raised while sending.
     */
    public PrinterException(Throwable e) {
        super(e);
    }
}
