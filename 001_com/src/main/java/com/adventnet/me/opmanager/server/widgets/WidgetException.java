package com.adventnet.me.opmanager.server.widgets;

/**
 * Thrown by a widget data source when its edit form cannot be shown or saved, or its association
 * cannot be made.
 */
public class WidgetException extends Exception {

    public WidgetException() {
        super();
    }

    public WidgetException(String message) {
        super(message);
    }

    public WidgetException(Throwable cause) {
        super(cause);
    }

    public WidgetException(String message, Throwable cause) {
        super(message, cause);
    }
}
