/*
 * Collects lines in memory and appends them to one file on demand. add and flush lock the same
 * Buffer, so a line added during a flush waits until the flush ends. A successful flush clears the
 * buffer, so flushing again at once writes nothing.
 */
package com.apptimize;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventQueue {
    private static final String logTag = EventQueue.class.getSimpleName();
    private final File file;
    private final Buffer buffer = new Buffer();

    public EventQueue(File file) {
        this.file = file;
    }

    public Buffer getBuffer() {
        return this.buffer;
    }

    public class Buffer {
        private final List<String> pending = new ArrayList<>();

        public synchronized void add(String line) {
            this.pending.add(line);
        }

        // Appends the pending lines to the file; on failure they stay pending for the next flush.
        public synchronized void flush() {
            // The true flag opens the file in append mode, so lines from earlier flushes are kept.
            try (FileWriter writer = new FileWriter(EventQueue.this.file, true)) {
                for (String line : this.pending) {
                    writer.write(line + "\n");
                }
            } catch (IOException e) {
                Log.error(logTag, "Could not flush " + EventQueue.this.file, e);
                return;
            }
            this.pending.clear();
        }
    }
}
