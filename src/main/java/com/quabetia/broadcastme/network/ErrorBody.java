package com.quabetia.broadcastme.network;

/**
 * Deserialized from an HTTP error body; a JSON key other than "a" leaves the field null.
 */
class ErrorBody {
    // Gson fills this field by its name
    public String a;
}
