/*
 * Robolectric tests that build one ApptimizeCore over a DataStore and two queues, events and
 * uploads, each backed by its own file in the app's files directory. They check value precedence
 * and type checks, scoped values, code-block test dispatch and its fallbacks, event history order,
 * flushing of both queues, and reading and validating options. wire runs before every test, so
 * each test starts with fresh objects.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * Robolectric supplies the application Context and a working android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeCoreTest {
    private Context context;
    private DataStore store;
    private Settings settings;
    private SessionState sessionState;
    private ApptimizeOptions options;
    private ApptimizeCore core;
    private File eventsFile;
    private File uploadsFile;

    /**
     * The store and the core share the events queue, so events the store tracks are written by the
     * core's flush. Mismatch reports go through the ErrorReporter to the uploads file.
     */
    @Before
    public void wire() {
        this.context = RuntimeEnvironment.getApplication();
        this.eventsFile = new File(this.context.getFilesDir(), "events");
        this.uploadsFile = new File(this.context.getFilesDir(), "uploads");
        EventQueue events = new EventQueue(this.eventsFile);
        EventQueue uploads = new EventQueue(this.uploadsFile);
        this.store = new DataStore(events);
        this.settings = new Settings();
        this.sessionState = new SessionState();
        this.options = new ApptimizeOptions();
        this.core = new ApptimizeCore(this.store, this.settings,
                new SessionHolder(this.sessionState, new ErrorReporter(uploads)),
                this.context, "app-key", events, uploads, this.options);
    }

    /**
     * Each variant method logs its own name, so tests can see which one ran. failing throws an
     * unchecked exception. checked declares a checked one, and the tests expect baseline to run in
     * its place.
     */
    public static class RecordingTest implements ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        public void baseline() {
            this.ran.add("baseline");
        }

        public void variation1() {
            this.ran.add("variation1");
        }

        public void variation2() {
            this.ran.add("variation2");
        }

        public void failing() {
            throw new IllegalStateException("variant failed");
        }

        public void checked() throws Exception {
            this.ran.add("checked");
        }
    }

    /**
     * A queue that was never flushed has no file, so a missing file reads as no lines instead of
     * throwing.
     */
    private List<String> lines(File file) throws Exception {
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }

    /**
     * The core must hand back the very objects it was given.
     */
    @Test
    public void coreLoadsAndHoldsWhatItWasHanded() {
        assertSame(this.store, this.core.getStore());
        assertSame(this.settings, this.core.getSettings());
        assertSame(this.sessionState, this.core.getSessionState());
        assertSame(this.context, this.core.getContext());
        assertEquals("app-key", this.core.getAppKey());
        assertSame(this.options, this.core.getOptions());
        assertNotNull(this.core.getSessionId());
    }

    @Test
    public void valuesOverridesAndClearing() {
        // Trace: 1.0 is the default with nothing stored, and 2.0 once put. After an override of
        // 3.0, a later put of 4.0 stays hidden because overrides win. Clearing drops both layers
        // and gives 1.0 again.
        ApptimizeVar<Double> price = new ApptimizeVar<>("price", Double.class, null, 1.0);
        assertEquals(1.0, this.core.getVariableValue(price), 0);
        this.core.putDouble("price", 2.0);
        assertEquals(2.0, this.core.getVariableValue(price), 0);
        this.core.putDoubleOverride("price", 3.0);
        this.core.putDouble("price", 4.0);
        assertEquals(3.0, this.core.getVariableValue(price), 0);
        this.core.clearValue("price");
        assertEquals(1.0, this.core.getVariableValue(price), 0);
        // The int 7 is boxed to Integer, so its stored class matches the Integer variable.
        this.core.putValue("count", 7);
        assertEquals(Integer.valueOf(7), this.core.getVariableValue(new ApptimizeVar<>("count", Integer.class, null, 0)));
    }

    @Test
    public void mismatchedOrDefaultValuesGiveTheDefault() throws Exception {
        // A String under an Integer variable yields the default 0 and one mismatch report.
        this.core.putValue("count", "seven");
        assertEquals(Integer.valueOf(0), this.core.getVariableValue(new ApptimizeVar<>("count", Integer.class, null, 0)));
        ApptimizeVar<List> names = new ApptimizeVar<>("names", List.class, "String", null);
        List<String> stored = Arrays.asList("a", "b");
        // A plain StoredValue has no nested type, and a StringValue naming Integer has the wrong
        // one. Both give the default null, and each counts as a mismatch.
        this.core.putValue("names", new StoredValue(List.class, stored, false));
        assertNull(this.core.getVariableValue(names));
        this.core.putValue("names", new StringValue(List.class, "Integer", stored, false));
        assertNull(this.core.getVariableValue(names));
        // Class and nested type both match, so the very same stored list comes back.
        this.core.putValue("names", new StringValue(List.class, "String", stored, false));
        assertSame(stored, this.core.getVariableValue(names));
        // usesDefault true gives the default without a report, which leaves three mismatches in
        // all.
        this.core.putValue("names", new StringValue(List.class, "String", stored, true));
        assertNull(this.core.getVariableValue(names));
        this.core.flushQueues();
        assertEquals(Collections.nCopies(3, "VARIABLE_TYPE_MISMATCH"), lines(this.uploadsFile));
    }

    /**
     * USER gets plan, then age. more is then extended into the expected map {age=30, plan=gold}.
     * Clearing USER must leave SESSION untouched.
     */
    @Test
    public void scopedValuesStayInTheirScope() {
        this.core.putScopedValue(Scope.USER, "plan", "gold");
        Map<String, Object> more = new HashMap<>();
        more.put("age", 30);
        this.core.putScopedValues(Scope.USER, more);
        this.core.putScopedValue(Scope.SESSION, "screen", "home");
        more.put("plan", "gold");
        assertEquals(more, this.core.getScopedValues(Scope.USER));
        this.core.clearScope(Scope.USER);
        assertTrue(this.core.getScopedValues(Scope.USER).isEmpty());
        assertEquals(Collections.singletonMap("screen", "home"), this.core.getScopedValues(Scope.SESSION));
    }

    @Test
    public void storedExperimentRunsItsVariantAndIsRecorded() {
        List<String> heard = new ArrayList<>();
        this.core.setExperimentListener((testName, variantName) -> heard.add(testName + "/" + variantName));
        // The key is built with Strings.buildKey, the way the core is expected to look up test t.
        // A successful run returns null, runs variation1, tells the listener once and records the
        // test.
        this.core.putValue(Strings.buildKey("", null, "t"), new ExperimentTest("t", "variation1", false, null));
        RecordingTest test = new RecordingTest();
        assertNull(this.core.runTest("t", test));
        assertEquals(Collections.singletonList("variation1"), test.ran);
        assertEquals(Collections.singletonList("t/variation1"), heard);
        assertEquals("variation1", this.core.getTestInfos().get("t").getVariantName());
    }

    @Test
    public void testsFallBackToBaselineOrReturnTheFailure() {
        // Three fallbacks to baseline: no stored test, a variant with no matching method
        // (variation9), and a variant whose method declares a checked exception. A throwing
        // variant's exception is returned, not thrown.
        RecordingTest test = new RecordingTest();
        this.core.runTest("none", test);
        this.core.putValue(Strings.buildKey("", null, "missing"), new ExperimentTest("missing", "variation9", false, null));
        this.core.runTest("missing", test);
        this.core.putValue(Strings.buildKey("", null, "checked"), new ExperimentTest("checked", "checked", false, null));
        this.core.runTest("checked", test);
        assertEquals(Arrays.asList("baseline", "baseline", "baseline"), test.ran);
        this.core.putValue(Strings.buildKey("", null, "failing"), new ExperimentTest("failing", "failing", false, null));
        assertEquals("variant failed", this.core.runTest("failing", test).getMessage());
        // runNamedTest picks the variant directly, with no stored test. Its entry is fourth
        // because failing added nothing.
        assertNull(this.core.runNamedTest(test, "t", "variation2"));
        assertEquals("variation2", test.ran.get(3));
    }

    /**
     * The two events may land in the same millisecond; the key bump keeps both, in tracking order.
     */
    @Test
    public void trackedEventsStandInHistoryInOrder() {
        this.core.trackEvent("first", EventType.CUSTOM, Collections.singletonMap("n", 1));
        this.core.trackEvent("second", EventType.CUSTOM, Collections.singletonMap("n", 2));
        List<Map<String, Object>> records = new ArrayList<>(this.core.getHistory().values());
        assertEquals(2, records.size());
        assertEquals("first", records.get(0).get("name"));
        assertEquals("CUSTOM", records.get(0).get("type"));
        assertEquals(1, records.get(0).get("n"));
        assertEquals("second", records.get(1).get("name"));
    }

    /**
     * Nothing reaches disk before a flush. The second flush adds nothing because the first cleared
     * both buffers, so each file holds one line: the event as JSON and the mismatch as its code
     * name.
     */
    @Test
    public void flushWritesEachQueueOnce() throws Exception {
        this.core.trackEvent("purchase", EventType.CUSTOM, Collections.singletonMap("amount", 5));
        this.core.putValue("count", "seven");
        this.core.getVariableValue(new ApptimizeVar<>("count", Integer.class, null, 0));
        assertTrue(lines(this.eventsFile).isEmpty());
        this.core.flushQueues();
        this.core.flushQueues();
        List<String> events = lines(this.eventsFile);
        assertEquals(1, events.size());
        JSONObject event = new JSONObject(events.get(0));
        assertEquals("purchase", event.getString("name"));
        assertEquals("CUSTOM", event.getString("type"));
        assertEquals(5, event.getInt("amount"));
        assertEquals(Collections.singletonList("VARIABLE_TYPE_MISMATCH"), lines(this.uploadsFile));
    }

    /**
     * Only the accepted key's value is trimmed, here from "  value " to "value". Once any other
     * key is present, validation throws ConfigException.
     */
    @Test
    public void validationTrimsTheAcceptedKeyOnly() {
        ApptimizeOptions properties = new ApptimizeOptions();
        properties.setProperty("", "  value ");
        ApptimizeCore.validateProperties(properties);
        assertEquals("value", properties.getProperty(""));
        properties.setProperty("other", "x");
        assertThrows(ConfigException.class, () -> ApptimizeCore.validateProperties(properties));
    }

    /**
     * With the property absent, the readers give null, or false for getBoolean. With "42", the
     * long, string and both name readers all read that one property. A value of "true" makes
     * getLongValue throw ConfigException.
     */
    @Test
    public void readersGiveTheValueOrNothing() throws Exception {
        ApptimizeOptions properties = new ApptimizeOptions();
        assertNull(ApptimizeCore.getLongValue(properties));
        assertFalse(ApptimizeCore.getBoolean(properties));
        assertNull(ApptimizeCore.getBooleanOrNull(properties));
        assertNull(ApptimizeCore.getPrimaryName(properties));
        assertNull(ApptimizeCore.getSecondaryName(properties));
        properties.setProperty("", "42");
        assertEquals(Long.valueOf(42), ApptimizeCore.getLongValue(properties));
        assertEquals("42", ApptimizeCore.getStringValue(properties));
        assertEquals("42", ApptimizeCore.getPrimaryName(properties));
        assertEquals("42", ApptimizeCore.getSecondaryName(properties));
        properties.setProperty("", "true");
        assertTrue(ApptimizeCore.getBoolean(properties));
        assertEquals(Boolean.TRUE, ApptimizeCore.getBooleanOrNull(properties));
        assertThrows(ConfigException.class, () -> ApptimizeCore.getLongValue(properties));
    }
}
