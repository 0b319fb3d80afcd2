/*
 * Pins down IterableUtils behaviour that callers depend on: concatenation shortcuts that return an
 * input itself, lazy transform and filter, one-element iterables, collecting into a caller's
 * collection and the emptiness check. The laziness tests count calls made by the mapping lambda
 * through an AtomicInteger, so each count shows how many source elements have been pulled so far.
 */
package com.jetbrains.codeWithMe.iterators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class IterableUtilsTest
{
    /**
     * Copies into a fresh ArrayList so any iterable can be compared with List.of by equals.
     */
    private static <T> List<T> list(final Iterable<T> iterable)
    {
        return IterableUtils.collectInto(iterable, new ArrayList<>());
    }

    @Test
    void chainsIterables()
    {
        final List<Integer> a = List.of(1, 2);
        final List<Integer> b = List.of(3);
        final Iterable<Integer> both = IterableUtils.concat(a, b);
        assertEquals(List.of(1, 2, 3), list(both));
        // A second pass must give the same elements, so concat has to be re-iterable rather than
        // one-shot.
        assertEquals(List.of(1, 2, 3), list(both));
        // With a null first or an empty second argument, concat must return the other argument
        // itself, not a wrapper.
        assertSame(b, IterableUtils.concat(null, b));
        assertSame(a, IterableUtils.concat(a, Collections.emptyList()));

        assertSame(a, IterableUtils.concatAll(List.of(a)));
        assertEquals(List.of(1, 2, 3, 1, 2), list(IterableUtils.concatAll(List.of(a, b, a))));
        // Empty iterables at the start, middle and end are skipped, leaving 3, 1, 2.
        assertEquals(List.of(3, 1, 2), list(IterableUtils.concatIterables(List.of(List.<Integer>of(), b, List.of(), a, List.of()))));
    }

    @Test
    void mapsAndFiltersLazily()
    {
        final AtomicInteger mapped = new AtomicInteger();
        final Iterator<Integer> doubled = IterableUtils.transform(List.of(1, 2, 3), i -> { mapped.incrementAndGet(); return i * 2; }).iterator();
        // Getting the iterator maps nothing; mapping happens only as next is called, once per
        // element.
        assertEquals(0, mapped.get());
        assertEquals(2, doubled.next());
        assertEquals(1, mapped.get());

        final AtomicInteger taken = new AtomicInteger();
        final Iterable<Integer> source = IterableUtils.transform(List.of(1, 2, 3, 4, 5), i -> { taken.incrementAndGet(); return i; });
        final Iterator<Integer> odd = IterableUtils.filter(source, i -> i % 2 == 1).iterator();
        assertTrue(odd.hasNext());
        // Two hasNext calls pull only the first source element (1, which is odd), so hasNext must
        // hold on to the element it found instead of advancing again.
        assertTrue(odd.hasNext());
        assertEquals(1, taken.get());
        // The element found by hasNext is still delivered, so the rest is 1, 3, 5.
        assertEquals(List.of(1, 3, 5), IterableUtils.collectInto(odd, new ArrayList<>()));
        assertFalse(odd.hasNext());
        assertThrows(NoSuchElementException.class, odd::next);
    }

    @Test
    void yieldsOneElement()
    {
        final Iterator<String> one = IterableUtils.singleton("x").iterator();
        assertEquals("x", one.next());
        assertFalse(one.hasNext());
        assertThrows(NoSuchElementException.class, one::next);
        // A null element gives an empty iterator, not one that yields null.
        assertFalse(IterableUtils.singletonIterator(null).hasNext());
    }

    @Test
    void collectsAndChecksEmptiness()
    {
        final Set<String> set = new HashSet<>();
        // collectInto returns the very collection it was given; with a set the repeated "a"
        // collapses.
        assertSame(set, IterableUtils.collectInto(List.of("a", "b", "a"), set));
        assertEquals(Set.of("a", "b"), set);

        assertTrue(IterableUtils.isNullOrEmpty(null));
        assertTrue(IterableUtils.isNullOrEmpty(List.of()));
        assertFalse(IterableUtils.isNullOrEmpty(IterableUtils.filter(List.of(1), i -> false)));

        final Iterator<Integer> iterator = IterableUtils.concat(List.of(1), List.of(2)).iterator();
        iterator.next();
        // The concatenated iterator must refuse remove.
        assertThrows(UnsupportedOperationException.class, iterator::remove);
    }
}
