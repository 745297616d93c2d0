package com.ralnevel.android.storage;

/**
 * Thrown when the database cannot be opened.
 */
public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
