/*
 * Holds the metadata of an image and its dots, each with an id, a label, a destination and x/y
 * coordinates; no setters or constructors are defined, so the fields are filled only by
 * reflection.
 */
package de.garvatia.gtk.data;

import android.support.annotation.Keep;

@Keep
public class IpicDictionary {
    private String folder;
    private String name;
    private String imageName;
    private String type;
    private long mtime;
    private String author;
    private int version;

    private Dot[] dots;

    public Dot[] getDots() {
        return dots;
    }

    /**
     * An inner class, so each Dot belongs to an enclosing dictionary instance.
     */
    @Keep
    public class Dot {
        private String id;
        private String label;
        private String dest;
        private float x;
        private float y;

        public String getDest() {
            return dest;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
