package com.pos.whitelabel.res.db;

/**
 * Exception describing a record in the DB was not found.
 *
 */
public class RecordNotFoundException extends Exception {

    /**
     * Kept at 1; the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    public RecordNotFoundException() {
    }

    public RecordNotFoundException(String st) {
        super(st);
    }
}
