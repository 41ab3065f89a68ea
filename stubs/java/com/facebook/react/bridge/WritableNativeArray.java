// Stand-in for React Native (its JS engine and native bridge can't run on the JVM): a list that prints
// as the JSON array JS gets.
package com.facebook.react.bridge;

import org.json.JSONArray;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushString(String value) {
        add(value);
    }

    @Override
    public String toString() {
        return new JSONArray(this).toString();
    }
}
