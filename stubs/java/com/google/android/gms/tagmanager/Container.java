// Stand-in for Tag Manager's Container: the loaded container (id and bundled default content)
// with the function-call macros and tags the app registers on it.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public final class Container {
    public interface FunctionCallMacroCallback {
        Object getValue(String name, Map<String, Object> parameters);
    }

    public interface FunctionCallTagCallback {
        void execute(String tagName, Map<String, Object> parameters);
    }

    final String containerId;
    final String content;
    final Map<String, FunctionCallMacroCallback> macros = new HashMap<>();
    final Map<String, FunctionCallTagCallback> tags = new HashMap<>();

    Container(String containerId, String content) {
        this.containerId = containerId;
        this.content = content;
    }

    public void registerFunctionCallMacroCallback(String name, FunctionCallMacroCallback callback) {
        macros.put(name, callback);
    }

    public void registerFunctionCallTagCallback(String name, FunctionCallTagCallback callback) {
        tags.put(name, callback);
    }
}
