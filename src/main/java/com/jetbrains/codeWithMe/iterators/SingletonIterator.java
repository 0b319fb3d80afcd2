/*
 * Yields its element once, and next clears remaining so the iterator then reports that it is
 * exhausted. A null element is treated as already consumed, so the iterator is empty from the
 * start.
 */
package com.jetbrains.codeWithMe.iterators;

import java.util.NoSuchElementException;

class SingletonIterator extends AbstractReadOnlyIterator
{
    final Object element;

    Object remaining;

    SingletonIterator(Object element)
    {
        this.element = element;
        this.remaining = element;
    }

    public boolean hasNext()
    {
        return remaining != null;
    }

    public Object next()
    {
        final Object x = remaining;
        if (x != null)
        {
            remaining = null;
            return x;
        }
        else
        {
            throw new NoSuchElementException();
        }
    }
}
