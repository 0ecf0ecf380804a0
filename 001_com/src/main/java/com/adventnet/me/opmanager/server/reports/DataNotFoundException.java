package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.widgets.WidgetException;

/**
 * Thrown by a report or widget data source when the data it needs cannot be read. A widget that
 * finds no data fails as a widget, so this is a WidgetException.
 */
public class DataNotFoundException extends WidgetException {

    public DataNotFoundException() {
        super();
    }

    public DataNotFoundException(String message) {
        super(message);
    }

    public DataNotFoundException(Throwable cause) {
        super(cause);
    }
}
