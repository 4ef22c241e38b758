/*
 * Checks that SoftConcurrentHashMap answers like an ordinary Map for put, putAll, get, its key,
 * entry and value views, remove and clear.
 */
package com.esri.sds.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SoftConcurrentHashMapTest {

  @Test
  void keepsEveryEntryByKey() {
    SoftConcurrentHashMap<String> map = new SoftConcurrentHashMap<>();
    map.put("a", 1);
    map.putAll(Map.of("b", 2, "c", 3));
    assertEquals(3, map.size());
    assertEquals(2, map.get("b"));
    assertEquals(Set.of("a", "b", "c"), map.keySet());
    // Entries compare equal to those of a plain Map, so they match by key and value.
    assertEquals(Map.of("a", 1, "b", 2, "c", 3).entrySet(), map.entrySet());
    assertEquals(Set.of(1, 2, 3), new HashSet<>(map.values()));

    // remove returns the value it took out.
    assertEquals(2, map.remove("b"));
    assertNull(map.get("b"));
    map.clear();
    assertTrue(map.isEmpty());
  }
}
