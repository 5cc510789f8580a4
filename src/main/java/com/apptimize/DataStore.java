/*
 * Holds client state in plain maps: values under an override layer that wins on lookup, one
 * key/value map per scope, the tests the user reached, and a time-keyed event history. trackEvent
 * records each event here and also queues it as a JSON line on the shared EventQueue. That line
 * reaches disk only when the queue's buffer is flushed.
 */
package com.apptimize;

import org.json.JSONObject;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// The values, overrides, scoped values, tests taken part in and event history, held in memory.
public class DataStore {
    private final EventQueue eventQueue;
    private final Map<String, StoredValue> values = new HashMap<>();
    /**
     * Overrides win in lookup and survive later putValue or putDouble calls on the same key.
     */
    private final Map<String, StoredValue> overrides = new HashMap<>();
    private final Map<Scope, Map<String, Object>> scopedValues = new EnumMap<>(Scope.class);
    private final Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so iterating follows tracking order.
     */
    private final Map<Long, Map<String, Object>> history = new LinkedHashMap<>();
    /**
     * A new random UUID for each DataStore instance.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private Apptimize.OnExperimentRunListener listener;

    public DataStore(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public StoredValue lookup(String key) {
        StoredValue override = this.overrides.get(key);
        return override != null ? override : this.values.get(key);
    }

    public void putValue(String key, Object value) {
        // A StoredValue is kept as is. Anything else is wrapped with its runtime class and
        // usesDefault false, so a null value makes getClass throw NullPointerException.
        this.values.put(key, value instanceof StoredValue ? (StoredValue) value : new StoredValue(value.getClass(), value, false));
    }

    public void putDouble(String key, double value) {
        this.putValue(key, value);
    }

    public void putDoubleOverride(String key, double value) {
        this.overrides.put(key, new StoredValue(Double.class, value, false));
    }

    /**
     * Clears both layers, so lookup returns null until a value is put again.
     */
    public void clearValue(String key) {
        this.values.remove(key);
        this.overrides.remove(key);
    }

    public void putScopedValue(Scope scope, String key, Object value) {
        this.putScopedValues(scope, Collections.singletonMap(key, value));
    }

    public void putScopedValues(Scope scope, Map<String, Object> newValues) {
        // Merges into the scope's map and creates it on first use; keys already present are
        // replaced.
        this.scopedValues.computeIfAbsent(scope, s -> new HashMap<>()).putAll(newValues);
    }

    public void clearScope(Scope scope) {
        this.scopedValues.remove(scope);
    }

    /**
     * Returns a copy, so changing the result never touches the stored scope.
     */
    public Map<String, Object> getScopedValues(Scope scope) {
        return new HashMap<>(this.scopedValues.getOrDefault(scope, Collections.emptyMap()));
    }

    public void trackEvent(String name, EventType type, Map<String, Object> properties) {
        Map<String, Object> record = new HashMap<>(properties);
        // name and type go in after the properties, so they replace any properties with those
        // names.
        record.put("name", name);
        record.put("type", type.name());
        long time = System.currentTimeMillis();
        // Steps past any taken millisecond so no event is overwritten: two events at 1000 get keys
        // 1000 and 1001.
        while (this.history.containsKey(time)) {
            time++;
        }
        this.history.put(time, record);
        this.eventQueue.getBuffer().add(new JSONObject(record).toString());
    }

    // Where the value under the key is an experiment, the user takes part in it.
    public void recordAccess(String key) {
        StoredValue value = this.lookup(key);
        // Only experiment values are recorded. A repeat access replaces the test's entry and calls
        // the listener again.
        if (value instanceof ExperimentTest) {
            ExperimentTest test = (ExperimentTest) value;
            this.testInfos.put(test.getTestName(), test);
            if (this.listener != null) {
                this.listener.onExperimentRun(test.getTestName(), test.getVariantName());
            }
        }
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.testInfos;
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return this.history;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        this.listener = listener;
    }
}
