/*
 * A checked exception that adds no state or constructors to Exception.
 */
package com.prilelia.desktop.foundation;

public final class StorageException extends Exception {
}
