/*
 * Round-trips every setting of SharedPreferencesService by reflection. Each getter's default is
 * recorded and a new value is written through the matching setter. A second instance must read
 * that value back, and clearAllData called through that instance must restore every default as
 * seen by the first.
 */
package com.ixvetia.castleclashevolutioncalculator.service;

import static org.junit.Assert.assertEquals;

import com.ixvetia.castleclashevolutioncalculator.AlarmTestBase;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class SharedPreferencesServiceTest extends AlarmTestBase {

    @Test
    public void everySettingIsKeptUnderItsOwnKeyAndClearAllDataRestoresTheDefaults() throws Exception {
        Map<Method, Object> defaults = new LinkedHashMap<>();
        Map<Method, Object> values = new LinkedHashMap<>();
        for (Method getter : SharedPreferencesService.class.getDeclaredMethods()) {
            if (!getter.getName().startsWith("get")) {
                continue;
            }
            Class<?> type = getter.getReturnType();
            Object initial = getter.invoke(settings);
            // Strings get the getter's own name, unique per key; Boolean getters get the negated
            // default; any other type gets the boxed integer 7. The setter is looked up with
            // exactly the getter's return type.
            Object value = type == String.class ? getter.getName() : type == Boolean.class ? !(Boolean) initial : (Object) 7;
            SharedPreferencesService.class.getMethod("set" + getter.getName().substring(3), type).invoke(settings, value);
            defaults.put(getter, initial);
            values.put(getter, value);
        }
        // Five events with a time, set date, tone name, tone URI and vibrate flag, the first-start
        // flag and the start-up count.
        assertEquals(27, values.size());

        SharedPreferencesService reopened = new SharedPreferencesService(context);
        for (Method getter : values.keySet()) {
            assertEquals(getter.getName(), values.get(getter), getter.invoke(reopened));
        }
        reopened.clearAllData();
        for (Method getter : defaults.keySet()) {
            assertEquals(getter.getName(), defaults.get(getter), getter.invoke(settings));
        }
    }
}
