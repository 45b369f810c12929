/*
 * Holds a fixed id and extra id with a text that can be changed later; toString returns that text,
 * so adapters display it.
 */
package de.dallatix.gps.mde.tools.helper;

/**
 * An id and its text for adapters; extraId is -1 for a generic entry.
 */
public class KeyValueItem {
    private final int id;
    private String text;
    private final int extraId;

    /**
     * Uses -1 as the extra id, which marks the entry as generic.
     */
    public KeyValueItem(int id, String text) {
        this(id, text, -1);
    }

    public KeyValueItem(int id, String text, int extraId) {
        this.id = id;
        this.text = text;
        this.extraId = extraId;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getExtraId() {
        return extraId;
    }

    @Override
    public String toString() {
        return text;
    }
}
