/*
 * Holds the uid and status of one stored notification, with the status built from its integer
 * code. Equality and hashing use both fields, so two records are equal only when uid and status
 * both match.
 */
package de.garvatia.gtk.notification;

import java.io.Serializable;

/**
 * Representation of a notification record, typically loaded
 * from local storage.
 */
public final class NotificationRecord implements Serializable {

    enum Status {

        /**
         * The codes are what NotificationManager writes as strings: "0" for SHOWED and "1" for
         * LATER.
         */
        SHOWED(0),
        LATER(1);

        /**
         * Searches all constants in turn; an unknown code such as 2 returns null.
         */
        public static Status fromCode(int code) {
            for (final Status status : Status.values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return null;
        }

        final int code;

        Status(int code) {
            this.code = code;
        }
    }

    private Status status;
    private String uid;

    public NotificationRecord(String uid, int status) {
        this.uid = uid;
        // An unknown code leaves status null, and equals and hashCode accept that.
        this.status = Status.fromCode(status);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NotificationRecord other = (NotificationRecord)obj;
        // Enum constants are singletons, so comparing references is enough.
        if (status != other.status) {
            return false;
        }
        if (uid == null) {
            if (other.uid != null) {
                return false;
            }
        } else if (!uid.equals(other.uid)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the usual multiply-by-31 scheme; a null field adds 0, matching the null handling in
        // equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }
}
