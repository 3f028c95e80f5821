/*
 * Provides a static list of sample strings plus helpers that build sample items and detail text.
 * The static block's loop adds nothing, so ITEMS starts empty.
 */
package com.lorrotro.lorrotro.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for providing sample content for user interfaces.
 */
public class DummyContent {

    /**
     * A list of sample (dummy) items.
     */
    public static final List<String> ITEMS = new ArrayList<String>();

    private static final int COUNT = 25;


    static {
        for (int i = 1; i <= COUNT; i++) {
        }
    }

    private static void addItem(String item) {
        ITEMS.add(item);
    }

    private static DummyItem createDummyItem(int position) {
        // Wraps the position as text; for example, 3 gives an item whose content and toString are
        // "3".
        return new DummyItem(String.valueOf(position));
    }

    private static String makeDetails(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append("Details about Item: ").append(position);
        // Appends one extra line per position, so position 2 yields the header plus two detail
        // lines.
        for (int i = 0; i < position; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }

    /**
     * A dummy item representing a piece of content.
     */
    public static class DummyItem {
        public final String content;

        public DummyItem(String content) {
            this.content = content;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
