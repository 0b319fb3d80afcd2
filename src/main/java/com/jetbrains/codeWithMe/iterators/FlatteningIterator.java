/*
 * Walks an iterator of iterators and yields their elements in order, skipping inner iterators that
 * are empty. Both hasNext and next go through nextNonEmpty, which moves to the next group only
 * once the current one is exhausted.
 */
package com.jetbrains.codeWithMe.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

class FlatteningIterator extends AbstractReadOnlyIterator
{
    final Iterator groupsIterator;
    private Iterator currentIterator;

    FlatteningIterator(final @NotNull Iterator iterator)
    {
        this.groupsIterator = iterator;
    }

    @Override
    public boolean hasNext()
    {
        return nextNonEmpty() != null;
    }

    @Override
    public Object next()
    {
        final Iterator iterator = nextNonEmpty();
        if (iterator != null) return iterator.next();
        throw new NoSuchElementException();
    }

    private Iterator nextNonEmpty()
    {
        // find the next non-empty iterator
        if (currentIterator == null || !currentIterator.hasNext())
        {
            // Empty groups are skipped: for groups [], [], [x], the loop leaves currentIterator on
            // the third group. It ends as null once the groups run out.
            do
            {
                currentIterator = groupsIterator.hasNext() ? (Iterator)groupsIterator.next() : null;
            }
            while (currentIterator != null && !currentIterator.hasNext());
        }
        return currentIterator;
    }
}
