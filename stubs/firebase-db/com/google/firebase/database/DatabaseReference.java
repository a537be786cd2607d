/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not
 * served by the registry). Only the members UtilsFirebase calls: updateChildren merges the values
 * into an in-memory node of this process and completes at once.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {

    private static final Map<String, Map<String, Object>> NODI = new HashMap<>();

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        synchronized (NODI) {
            Map<String, Object> nodo = NODI.get(path);
            if (nodo == null) {
                nodo = new HashMap<>();
                NODI.put(path, nodo);
            }
            nodo.putAll(update);
        }
        return Tasks.forResult(null);
    }
}
