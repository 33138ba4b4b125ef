/*
 * Stand-in for the archive core's range iterator: at most limit elements of an array from start
 * on, each transformed when it is reached.
 */
package de.brametor.mailarchive.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayRangeIterator<F, T> implements Iterator<T> {

	public interface Transformer<F, T> {
		public T transform(F from);
	}

	private final F[] array;
	private final int end;
	private final Transformer<F, T> transformer;
	private int next;

	private ArrayRangeIterator(F[] array, int start, int limit, Transformer<F, T> transformer) {
		this.array = array;
		this.next = start;
		this.end = (int) Math.min(array.length, (long) start + limit);
		this.transformer = transformer;
	}

	public static <F, T> Iterator<T> buildIterator(F[] array, int start, int limit, Transformer<F, T> transformer) {
		return new ArrayRangeIterator<F, T>(array, start, limit, transformer);
	}

	@Override
	public boolean hasNext() {
		return next < end;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return transformer.transform(array[next++]);
	}
}
