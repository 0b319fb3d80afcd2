/*
 * Iterator base for subclasses to implement traversal; remove always throws
 * UnsupportedOperationException.
 */
package com.jetbrains.codeWithMe.iterators;

import java.util.Iterator;

abstract class AbstractReadOnlyIterator<T> implements Iterator<T> {
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
