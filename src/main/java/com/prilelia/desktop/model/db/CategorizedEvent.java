/*
 * Lets code read Exchange categories from events and tasks through one method.
 */
package com.prilelia.desktop.model.db;

/**
 * An event or task that carries Exchange categories (";"-joined, URL-encoded names).
 */
public interface CategorizedEvent {
    String getExchangeCategories();
}
