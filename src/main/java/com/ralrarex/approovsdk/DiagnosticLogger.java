/*
 * Its methods that touch the list are synchronized, and getEntries returns a copy, so later
 * logging never changes a list already handed out.
 */
package com.ralrarex.approovsdk;

import java.util.ArrayList;
import java.util.List;

// keeps a bounded list of the diagnostic codes logged, oldest dropped first
class DiagnosticLogger {
    private static final int MAX_ENTRIES = 200;
    private final List<String> entries = new ArrayList<>();

    void log(ErrorCode code) {
        log(code, null);
    }

    synchronized void log(ErrorCode code, String text) {
        if (entries.size() == MAX_ENTRIES)
            entries.remove(0);
        // Without text the entry is the code alone; with text, the code and the text are joined by
        // a colon.
        entries.add((text == null) ? String.valueOf(code.getCode()) : code.getCode() + ":" + text);
    }

    synchronized List<String> getEntries() {
        return new ArrayList<>(entries);
    }
}
