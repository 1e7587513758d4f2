/*
 * Fixed-size hash table that compares keys by reference, hashes with System.identityHashCode and
 * chains colliding entries in singly linked lists. The bucket array never grows, so chains
 * lengthen as entries are added. Entries cannot be changed, and there is no removal.
 */
package com.zl.bulogame.util;

public class IdentityMap {
  protected final static class Entry {
    public final Object key;
    public final Object value;
    public final Entry next;
    public final int hash;

    public Entry(Object key, Object value, int hash, Entry next) {
      this.key = key;
      this.value = value;
      this.next = next;
      this.hash = hash;
    }
  }

  private final int mask;
  private final Entry[] buckets;

  public IdentityMap() {
    this(1024);
  }

  /**
   * size should be a power of two, because the mask keeps only the low bits of the hash: 1024
   * gives mask 1023 and indexes 0 to 1023.
   */
  public IdentityMap(int size) {
    this.mask = size - 1;
    this.buckets = new Entry[size];
  }

  public final Object get(Object key) {
    int hash = System.identityHashCode(key);

    int index = hash & mask;
    Entry elem = buckets[index];
    while (elem != null) {
      if (key == elem.key) {
        return elem.value;
      }

      elem = elem.next;
    }

    return null;
  }

  /**
   * Returns true and leaves the stored value untouched when the key is already present; otherwise
   * it adds a new entry at the head of the bucket's chain and returns false.
   */
  public boolean put(Object key, Object value) {
    int hash = System.identityHashCode(key);

    int index = hash & mask;
    Entry elem = buckets[index];
    while (elem != null) {
      if (key == elem.key) {
        return true;
      }

      elem = elem.next;
    }

    elem = new Entry(key, value, hash, buckets[index]);
    buckets[index] = elem;

    return false;
  }
}
