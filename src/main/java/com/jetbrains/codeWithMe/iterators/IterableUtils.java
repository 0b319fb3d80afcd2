/*
 * Static helpers that build lazy Iterables over this package's read-only iterators: concatenation,
 * flattening, mapping, filtering and single-element sequences. collectInto drains an iterator into
 * a collection. Each returned Iterable is a lambda that creates a fresh iterator on every
 * iterator() call, so it can be traversed again whenever its sources can. Null inputs and empty
 * Collection inputs short-circuit to an empty list or to the other operand instead of building
 * wrappers.
 */
package com.jetbrains.codeWithMe.iterators;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public class IterableUtils
{
    public static <T> boolean isNullOrEmpty(@Nullable final Iterable<T> iterable)
    {
        // Only Collections can be checked without iterating. Any other iterable counts as
        // non-empty even if it yields nothing, so nothing is consumed here.
        return iterable == null || iterable instanceof Collection && ((Collection)iterable).isEmpty();
    }

    public static <T> Iterable<T> concat(final @Nullable Iterable<? extends T> a, final @Nullable Iterable<? extends T> b)
    {
        // When one operand is empty, the other is returned itself, unwrapped; for example,
        // concat(null, list) returns list.
        if (isNullOrEmpty(a)) return isNullOrEmpty(b) ? Collections.emptyList() : (Iterable<T>)b;
        if (isNullOrEmpty(b)) return (Iterable<T>)a;

        return () -> concatIterators(a.iterator(), b.iterator());
    }

    public static <T> Iterator<T> concatIterators(final @NotNull Iterator<? extends T> a, final @NotNull Iterator<? extends T> b)
    {
        return new ConcatIterator(a, b);
    }

    public static <T> Iterable<T> concatAll(final @NotNull Collection<? extends Iterable<T>> iterables)
    {
        if (iterables.isEmpty())
        {
            return Collections.emptyList();
        }
        else if (iterables.size() == 1)
        {
            // A single iterable is returned as is instead of being wrapped.
            return iterables.iterator().next();
        }
        else
        {
            return concatIterables(iterables);
        }
    }

    public static <T> Iterable<T> concatIterables(final @Nullable Iterable<? extends Iterable<? extends T>> iterables)
    {
        // Each inner iterable is turned into an iterator lazily through toIterator, and
        // FlatteningIterator then walks those iterators in order.
        return isNullOrEmpty(iterables) ? Collections.emptyList() : () -> flattenIterators(transformIterator(iterables.iterator(), IterableUtils::toIterator));
    }

    @SuppressWarnings("unchecked")
    public static <T> Iterator<T> flattenIterators(final @NotNull Iterator<? extends Iterator<T>> iterators)
    {
        return new FlatteningIterator(iterators);
    }

    @SuppressWarnings("unchecked")
    public static <I> Iterator<I> toIterator(final @NotNull Iterable<? extends I> iterable)
    {
        return transformIterator(iterable.iterator(), Function.<I>identity());
    }

    public static <T> Iterable<T> singleton(final @NotNull T value)
    {
        return () -> singletonIterator(value);
    }

    public static <T> Iterator<T> singletonIterator(final T value)
    {
        return new SingletonIterator(value);
    }

    public static <I, O> Iterable<O> transform(final @Nullable Iterable<? extends I> iterable, final @NotNull Function<? super I, ? extends O> mapper)
    {
        return isNullOrEmpty(iterable) ? Collections.emptyList() : () -> transformIterator(iterable.iterator(), mapper);
    }

    public static <I, O> Iterator<O> transformIterator(final @NotNull Iterator<? extends I> iterator, final @NotNull Function<? super I, ? extends O> mapper)
    {
        return new MappingIterator(iterator, mapper);
    }

    public static <T> Iterable<T> filter(final @Nullable Iterable<? extends T> iterable, final @NotNull Predicate<? super T> filter)
    {
        return isNullOrEmpty(iterable) ? Collections.emptyList() : () -> filterIterator(iterable.iterator(), filter);
    }

    public static <T> Iterator<T> filterIterator(@NotNull final Iterator<? extends T> iterator, @NotNull final Predicate<? super T> predicate)
    {
        return new FilterIterator(iterator, predicate);
    }

    public static <T, C extends Collection<T>> C collectInto(final @NotNull Iterable<T> iterable, final @NotNull C collection)
    {
        return collectInto(iterable.iterator(), collection);
    }

    /**
     * Drains the iterator fully. Duplicates are kept or dropped according to the target's own add
     * rules; a HashSet, for example, keeps one of each.
     */
    public static <T, C extends Collection<T>> C collectInto(final @NotNull Iterator<T> iterator, final @NotNull C collection)
    {
        while (iterator.hasNext())
        {
            collection.add(iterator.next());
        }
        return collection;
    }
}
