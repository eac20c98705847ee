/*
 * Iterates over only the source strings that the filter accepts, keeping the next accepted element
 * fetched one step ahead; hasNext just checks whether that element exists.
 */
package com.obsarex.scan.util;

import com.obsarex.scan.index.URIFilter;

import java.util.Iterator;

public class FilteredIterator implements Iterator<String> {

	Iterator<String> _src = null;
	URIFilter _flt = null;
	String next = null;
	
	public FilteredIterator(Iterator<String> source, URIFilter flt) {
		_src = source;
		_flt = flt;		
		// Fetching here consumes the source up to the first accepted element as soon as the
		// iterator is built.
		next = findNext();
	}
	
	String findNext() {
		while (_src.hasNext()) {
			String n = _src.next();
			
			// A loop, so a long run of rejected elements does not deepen the stack.
			if (_flt.accept(n)) return n;
		}
		return null;
	}
	
	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public String next() {		
		if (next == null) throw new ArrayIndexOutOfBoundsException();
		
		String oldnext = next;
		next = findNext(); 		
		return oldnext;
	}

	@Override	
	public void remove() {
	}

}
