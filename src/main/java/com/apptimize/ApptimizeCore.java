/*
 * Routes variable reads, value writes, event tracking and test runs to a shared DataStore, and
 * reads configuration Properties through static helpers. Most instance methods hand their call
 * straight to the store. getVariableValue and runTest add type checks, fall back to defaults or
 * the baseline, and record access around the store lookup. Test variants are chosen by name, run
 * by reflection in runTestMethod, and any RuntimeException is returned rather than thrown. Log
 * fragments and property keys come from a static string table decoded by XOR at class load, along
 * with the accepted key set and two alias maps.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Every instance field is final and set only in the constructor; the static tables are filled once
 * during class initialization.
 */
public class ApptimizeCore {
    private static final String logTag = ApptimizeCore.class.getSimpleName();
    private final DataStore store;
    private final Settings settings;
    private final SessionHolder sessionHolder;
    private final Context appContext;
    private final String appKey;
    private final EventQueue eventQueue;
    /**
     * Kept apart from eventQueue; flushQueues flushes both, eventQueue first.
     */
    private final EventQueue uploadQueue;
    private final ApptimizeOptions options;
    /**
     * Property names that validateProperties accepts; any other name makes it throw.
     */
    static final Set<String> validKeys;
    /**
     * Maps the raw value of the primary alias property to the name getPrimaryName returns; a value
     * missing from this map raises ConfigException.
     */
    static final Map<String, String> primaryAliases;
    /**
     * Same role as primaryAliases, but read by getSecondaryName.
     */
    static final Map<String, String> secondaryAliases;
    /**
     * Entries are read by position, so reordering the array changes the text of every log call and
     * property lookup. Field initializers and static blocks run in textual order, so this table is
     * filled before the static block below.
     */
    private static final String[] messages = {
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer(""))};

    static {
        // Each entry goes through toCharBuffer and then decodeString, the same steps used for the
        // messages table.
        Set<String> keys = new HashSet<>();
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        // The unmodifiable view stops other code in the package from adding keys through the
        // static field; only this block fills the backing set.
        validKeys = Collections.unmodifiableSet(keys);
        Map<String, String> primaryKeys = new HashMap<>();
        primaryKeys.put(decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")));
        primaryKeys.put(decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")));
        primaryKeys.put(decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")));
        primaryKeys.put(decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")));
        primaryAliases = Collections.unmodifiableMap(primaryKeys);
        Map<String, String> secondaryKeys = new HashMap<>();
        secondaryKeys.put(decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")));
        secondaryKeys.put(decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")));
        secondaryKeys.put(decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")));
        secondaryKeys.put(decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")));
        secondaryAliases = Collections.unmodifiableMap(secondaryKeys);
    }

    /**
     * Stores the collaborators without checks; a null here only shows up later, in the methods
     * that use it.
     */
    public ApptimizeCore(DataStore store, Settings settings, SessionHolder sessionHolder, Context context, String appKey, EventQueue eventQueue, EventQueue uploadQueue, ApptimizeOptions options) {
        this.store = store;
        this.settings = settings;
        this.sessionHolder = sessionHolder;
        this.appContext = context;
        this.appKey = appKey;
        this.eventQueue = eventQueue;
        this.uploadQueue = uploadQueue;
        this.options = options;
    }

    // Gives the characters of a string; a single character is first XORed with 0x7e.
    private static char[] toCharBuffer(String str) {
        char[] buffer = str.toCharArray();
        int length;
        do {
            length = buffer.length;
            // Any length other than one, including zero, returns the array unchanged. A single
            // character leaves the do-while after one pass, because its condition repeats only on
            // length zero, which has already returned.
            if (length != 1) {
                return buffer;
            }
        } while (length == 0);
        // A lone character gets this XOR before decodeString applies key 45 at index 0, so its net
        // mask is 126 ^ 45 = 83.
        buffer[0] ^= 0x7e;
        return buffer;
    }

    // XORs every character with a key cycling with period five and interns the result.
    private static String decodeString(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key depends only on the position modulo five; e.g. index 7 gives 7 % 5 = 2 and
            // key 31, and index 10 gives 0 and key 45.
            switch (index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 126;
                    break;
            }
            // The array is changed in place, and because XOR undoes itself, applying the same keys
            // twice restores the input.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal decoded texts share one instance.
        return new String(chars).intern();
    }

    public DataStore getStore() {
        return this.store;
    }

    public Settings getSettings() {
        return this.settings;
    }

    public SessionState getSessionState() {
        return this.sessionHolder.getSessionState();
    }

    public void clearValue(String key) {
        this.store.clearValue(key);
    }

    public void putDoubleOverride(String key, double value) {
        this.store.putDoubleOverride(key, value);
    }

    public void putDouble(String key, double value) {
        this.store.putDouble(key, value);
    }

    public void trackEvent(String name, EventType eventType, Map<String, Object> properties) {
        // Copies the map first, so later changes by the caller do not reach the tracked event; a
        // null map throws NullPointerException from the HashMap constructor.
        this.store.trackEvent(name, eventType, new HashMap<>(properties));
    }

    /**
     * Returns null when a variant or the baseline ran, or when a failure was only logged. Returns,
     * rather than throws, a RuntimeException raised by a variant, the baseline or the lookup.
     * runTest and runNamedTest pass this result on unchanged.
     */
    public static RuntimeException runTestMethod(ApptimizeTest test, ExperimentTest experiment, String variableName, DataStore store) {
        // Without an experiment, this default name from the table is the one looked up.
        String variantName = messages[30];
        try {
            if (experiment != null) {
                variantName = experiment.getVariantName();
            }
            Method testMethod;
            try {
                // getMethod finds only public methods with no parameters, inherited ones included,
                // so a variant that takes arguments or is not public is not found.
                testMethod = test.getClass().getMethod(variantName);
            } catch (NoSuchMethodException e) {
                testMethod = null;
                // Fall back to an alternate spelling of the method name
                String alternateMethod = null;
                String reportedName = variantName;
                // Only one rewrite is tried and the first matching pattern wins. The warning shows
                // the original name in the first case and the rewritten name in the second.
                if (variantName.contains(messages[15])) {
                    alternateMethod = variantName.replace(messages[18], messages[1]);
                } else if (variantName.contains(messages[17])) {
                    alternateMethod = variantName.replace(messages[26], messages[29]);
                    reportedName = alternateMethod;
                }
                if (alternateMethod != null) {
                    try {
                        testMethod = test.getClass().getMethod(alternateMethod);
                        variantName = alternateMethod;
                    } catch (NoSuchMethodException e2) {
                        testMethod = null;
                    }
                }
                // If neither name resolves, the baseline runs instead; a RuntimeException from
                // baseline() reaches the outer catch and is returned.
                if (testMethod == null) {
                    Log.warn(logTag, messages[27] + reportedName + messages[2] + variableName + messages[11]);
                    test.baseline();
                    return null;
                }
            }
            if (experiment != null) {
                Log.info(logTag, messages[10] + variableName + messages[19] + variantName + messages[3]);
            }
            // Any declared exception that is not a RuntimeException, whether checked or an Error
            // type, sends the call to the baseline. A method with no throws clause passes this
            // check.
            Class[] exceptions = testMethod.getExceptionTypes();
            int length = exceptions.length;
            int index = 0;
            while (index < length) {
                if (!RuntimeException.class.isAssignableFrom(exceptions[index])) {
                    Log.warn(logTag, messages[6] + variantName + messages[9] + variableName + messages[25]);
                    test.baseline();
                    return null;
                }
                index++;
            }
            // Access is recorded only when an experiment supplied the name and a store was given.
            // It is recorded before the call, so a variant that later fails still counts as
            // accessed.
            if (experiment != null && store != null) {
                store.recordAccess(Strings.buildKey(messages[31], null, variableName));
            }
            try {
                testMethod.invoke(test);
                return null;
            } catch (IllegalAccessException e4) {
                Log.error(logTag, messages[24] + variantName + messages[5] + variableName + messages[23], e4);
                test.baseline();
                return null;
            } catch (InvocationTargetException e5) {
                // Only a RuntimeException thrown by the variant is handed back. An Error or
                // checked cause is logged and swallowed, and the baseline does not run in that
                // case.
                if (e5.getCause() instanceof RuntimeException) {
                    Log.error(logTag, messages[0] + variantName + messages[22] + variableName + messages[20], e5);
                    return (RuntimeException) e5.getCause();
                }
                Log.error(logTag, messages[13] + variantName + messages[21] + variableName + messages[7], e5);
                return null;
            }
        } catch (RuntimeException e3) {
            // Catches unchecked failures raised anywhere above, such as from getVariantName, from
            // baseline() on a fallback path, or from a null test, and returns them.
            Log.error(logTag, messages[12] + variantName + messages[16] + variableName + messages[4], e3);
            return e3;
        }
    }

    /**
     * Only an ExperimentTest stored under the built key selects a variant. A missing value or a
     * value of another type leaves experiment null, so runTestMethod uses its default name.
     */
    public RuntimeException runTest(String variableName, ApptimizeTest test) {
        ExperimentTest experiment = null;
        try {
            String audienceKey = Strings.buildKey(messages[51], null, variableName);
            StoredValue audienceValue = this.store.lookup(audienceKey);
            if (audienceValue == null) {
                Log.debug(logTag, messages[55] + variableName + messages[54]);
            } else if (audienceValue instanceof ExperimentTest) {
                experiment = (ExperimentTest) audienceValue;
            } else {
                Log.info(logTag, messages[53] + variableName + messages[52]);
            }
        } catch (Exception e) {
            // If the lookup itself throws, reflection is skipped and the baseline runs directly; a
            // RuntimeException from it is returned the same way runTestMethod returns one.
            Log.critical(logTag, messages[56], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException e2) {
                return e2;
            }
        }
        return runTestMethod(test, experiment, variableName, this.store);
    }

    /**
     * Falls back to the variable's default when no entry exists or when its type or nested type
     * differs. VARIABLE_TYPE_MISMATCH is reported for mismatches but not for a missing entry.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        Object returnValue = VariableAccessor.getDefaultValue(var);
        String rawName = VariableAccessor.getName(var);
        StoredValue cachedEntry = this.store.lookup(rawName);
        if (cachedEntry == null) {
            Log.debug(logTag, messages[38] + Strings.quote(rawName) + messages[35]);
            return (T) returnValue;
        }
        if (!cachedEntry.getType().equals(VariableAccessor.getType(var))) {
            Log.warn(logTag, messages[34] + Strings.quote(rawName) + messages[36] + cachedEntry.getType() + messages[37]);
            this.sessionHolder.getErrorReporter().report(ErrorCode.VARIABLE_TYPE_MISMATCH);
            return (T) returnValue;
        }
        String expectedNestedType = VariableAccessor.getNestedType(var);
        // Only StringValue entries carry a nested type to compare, so any other stored class
        // counts as a mismatch when a nested type is expected.
        if (expectedNestedType != null) {
            if (!(cachedEntry instanceof StringValue)) {
                Log.warn(logTag, messages[40] + Strings.quote(rawName) + messages[45]);
                this.sessionHolder.getErrorReporter().report(ErrorCode.VARIABLE_TYPE_MISMATCH);
                return (T) returnValue;
            }
            String storedString = ((StringValue) cachedEntry).getNestedType();
            if (!expectedNestedType.equals(storedString)) {
                Log.warn(logTag, messages[42] + Strings.quote(rawName) + messages[41] + storedString + messages[39]);
                this.sessionHolder.getErrorReporter().report(ErrorCode.VARIABLE_TYPE_MISMATCH);
                return (T) returnValue;
            }
        }
        // Access is recorded only after every check passes, including when the entry says to use
        // the default.
        this.store.recordAccess(rawName);
        Object cachedValue;
        // An entry of the right type can still yield the variable's own default, and the info log
        // then shows that default.
        if (cachedEntry.usesDefault()) {
            cachedValue = returnValue;
        } else {
            cachedValue = cachedEntry.getValue();
        }
        Log.info(logTag, messages[43] + Strings.quote(rawName) + messages[44] + cachedValue);
        return (T) cachedValue;
    }

    public void putValue(String key, Object value) {
        this.store.putValue(key, value);
    }

    public void putScopedValue(Scope scope, String key, Object value) {
        this.store.putScopedValue(scope, key, value);
    }

    public void putScopedValues(Scope scope, Map<String, Object> newValues) {
        this.store.putScopedValues(scope, newValues);
    }

    public void clearScope(Scope scope) {
        this.store.clearScope(scope);
    }

    public Map<String, Object> getScopedValues(Scope scope) {
        return this.store.getScopedValues(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return this.store.getHistory();
    }

    public String getSessionId() {
        return this.store.getSessionId();
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        this.store.setExperimentListener(listener);
    }

    /**
     * Stops at the first name that is outside validKeys or has no String value; getProperty gives
     * null for a non-String value. Accepted values are trimmed in place, so later getters see
     * trimmed text.
     */
    public static void validateProperties(Properties properties) {
        try {
            Enumeration propertyNames = properties.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String key = (String) propertyNames.nextElement();
                String value = properties.getProperty(key);
                if (value == null || !validKeys.contains(key)) {
                    throw new ConfigException(messages[50] + key);
                }
                properties.setProperty(key, value.trim());
            }
        } catch (Throwable thrown) {
            // Routes every throwable, including ConfigException and a ClassCastException from a
            // non-String name, through sneakyThrow, so a checked exception can escape without a
            // throws clause.
            throw sneakyThrow(thrown);
        }
    }

    public static String getPrimaryName(Properties options) {
        // If this key is present, the property under a second table key is returned as it is,
        // which is null when that property is absent; otherwise the alias path runs.
        if (options.containsKey(messages[48])) {
            return options.getProperty(messages[47]);
        }
        return resolveAlias(options, messages[46], primaryAliases);
    }

    public static String getSecondaryName(Properties options) {
        // Same shape as getPrimaryName, but with the secondary keys and alias map.
        if (options.containsKey(messages[60])) {
            return options.getProperty(messages[58]);
        }
        return resolveAlias(options, messages[59], secondaryAliases);
    }

    private static String resolveAlias(Properties options, String key, Map<String, String> alias) {
        try {
            // An absent key gives null. A present value must match an alias exactly, with case
            // counted, so "X" and "x" differ.
            if (!options.containsKey(key)) {
                return null;
            }
            String rawName = options.getProperty(key);
            if (alias.containsKey(rawName)) {
                return alias.get(rawName);
            }
            throw new ConfigException(messages[32] + key + messages[33] + rawName);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Long getLongValue(Properties options) throws ConfigException {
        // An absent property gives null, not zero. E.g. "42" gives 42L, while "4.2" throws
        // ConfigException; " 42" also throws unless validateProperties has trimmed it first.
        String value = options.getProperty(messages[61]);
        if (value != null) {
            try {
                return Long.valueOf(value);
            } catch (NumberFormatException ex) {
                throw new ConfigException(messages[62]);
            }
        }
        return null;
    }

    public static Boolean getBooleanOrNull(Properties options) {
        String value = options.getProperty(messages[57]);
        // Boolean.valueOf counts only "true", in any letter case, as true. Any other text present
        // gives false, and only an absent property gives null.
        return value != null ? Boolean.valueOf(value) : null;
    }

    public static String getStringValue(Properties options) {
        return options.getProperty(messages[63]);
    }

    public static boolean getBoolean(Properties options) {
        // Unlike getBooleanOrNull, an absent property yields false, because parseBoolean(null) is
        // false.
        return Boolean.parseBoolean(options.getProperty(messages[49]));
    }

    public void flushQueues() {
        // If the first flush throws, the upload queue is left unflushed.
        this.eventQueue.getBuffer().flush();
        this.uploadQueue.getBuffer().flush();
    }

    public Context getContext() {
        return this.appContext;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    public RuntimeException runNamedTest(ApptimizeTest test, String displayName, String variableName) {
        // displayName goes both into the new ExperimentTest and into runTestMethod as the variable
        // name for logging and access recording; variableName only goes into the ExperimentTest.
        return runTestMethod(test, new ExperimentTest(displayName, variableName, false, null), displayName, this.store);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
