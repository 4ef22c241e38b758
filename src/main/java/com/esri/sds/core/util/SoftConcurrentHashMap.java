/*
 * Maps keys to values while holding each key only through a soft reference, so the garbage
 * collector may clear keys under memory pressure. Stored keys are wrapped in queued SoftKeys, and
 * put, remove and clear first drain that queue to drop entries whose keys were cleared. Lookups
 * wrap the probe key in an unqueued SoftKey that matches by referent.
 */
package com.esri.sds.core.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SoftConcurrentHashMap<K> implements Map<K, Object>
{
  /**
   * Soft wrapper whose equality follows the referents, so a fresh probe wrapper finds a stored
   * wrapper holding an equal key.
   */
  private static class SoftKey<K> extends SoftReference<K>
  {
    /**
     * Cached at construction so the entry stays in its bucket after the referent is cleared, which
     * lets purging still locate it.
     */
    private int hash;

    private SoftKey(K k)
    {
      super(k);
      this.hash = k.hashCode();
    }

    /**
     * Used for stored keys, so clearing enqueues the very wrapper object that sits in the map.
     */
    private SoftKey(K k, ReferenceQueue<K> q)
    {
      super(k, q);
      this.hash = k.hashCode();
    }

    private static SoftKey wrap(Object k)
    {
      if (k == null) return null;
      return new SoftKey(k);
    }

    private static SoftKey wrapQueued(Object k, ReferenceQueue q)
    {
      if (k == null) return null;
      return new SoftKey(k, q);
    }

    /**
     * A cleared wrapper equals only itself: the identity test lets purging remove it, while a
     * probe never matches it.
     */
    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (!(o instanceof SoftKey)) return false;
      Object t = super.get();
      Object u = ((SoftKey)o).get();
      if (t == null || u == null) return false;
      if (t == u) return true;
      return t.equals(u);
    }

    public int hashCode()
    {
      return this.hash;
    }
  }

  private Map<SoftKey<K>, Object> map = null;

  private ReferenceQueue<SoftKey<K>> referenceQueue = new ReferenceQueue();

  // Removes entries whose keys have been cleared by the garbage collector.
  private void purgeStaleEntries()
  {
    SoftKey stale;
    // Each polled wrapper is the map's own key object, found through its cached hash and the
    // identity check in equals.
    while ((stale = (SoftKey)this.referenceQueue.poll()) != null)
    {
      this.map.remove(stale);
    }
  }

  public SoftConcurrentHashMap()
  {
    this.map = new ConcurrentHashMap();
  }

  public SoftConcurrentHashMap(int initialCapacity)
  {
    this.map = new ConcurrentHashMap(initialCapacity);
  }

  public SoftConcurrentHashMap(int initialCapacity, float loadFactor)
  {
    this.map = new ConcurrentHashMap(initialCapacity, loadFactor);
  }

  public int size()
  {
    return this.map.entrySet().size();
  }

  public boolean isEmpty()
  {
    return this.map.entrySet().isEmpty();
  }

  public boolean containsKey(Object key)
  {
    return this.map.containsKey(SoftKey.wrap(key));
  }

  /**
   * Does not purge; entries with cleared keys stay unreachable because a live probe never equals a
   * cleared wrapper.
   */
  public Object get(Object key)
  {
    return this.map.get(SoftKey.wrap(key));
  }

  public synchronized Object put(K key, Object value)
  {
    purgeStaleEntries();
    return this.map.put(SoftKey.wrapQueued(key, this.referenceQueue), value);
  }

  public synchronized Object remove(Object key)
  {
    purgeStaleEntries();
    return this.map.remove(SoftKey.wrap(key));
  }

  public synchronized void clear()
  {
    purgeStaleEntries();
    this.map.clear();
  }

  public boolean containsValue(Object value)
  {
    return this.map.containsValue(value);
  }

  public Set<Map.Entry<K, Object>> entrySet()
  {
    Set set = new HashSet();
    for (Map.Entry entry : this.map.entrySet())
    {
      // A key cleared since the last purge shows up as a null key in this copied entry.
      set.add(new AbstractMap.SimpleEntry(((SoftKey)entry.getKey()).get(), entry.getValue()));
    }

    return set;
  }

  public Set<K> keySet()
  {
    Set set = new HashSet();

    for (SoftKey sk : this.map.keySet())
    {
      set.add(sk.get());
    }

    return set;
  }

  public synchronized void putAll(Map<? extends K, ? extends Object> source)
  {
    for (Map.Entry entry : source.entrySet())
    {
      this.map.put(SoftKey.wrapQueued(entry.getKey(), this.referenceQueue), entry.getValue());
    }
  }

  public Collection<Object> values()
  {
    // Unlike keySet and entrySet, this returns the backing map's own view rather than a copy.
    return this.map.values();
  }
}
