package com.obsarex.scan.util;

import com.obsarex.scan.index.URIFilter;

import java.util.Iterator;

/**
 * Iterator that yields only the source elements the filter accepts, looking one element ahead.
 */
public class FilteredIterator implements Iterator<String> {

	Iterator<String> _src = null;
	URIFilter _flt = null;
	String next = null;
	
	public FilteredIterator(Iterator<String> source, URIFilter flt) {
		_src = source;
		_flt = flt;		
		// Look ahead immediately so hasNext is accurate from the start.
		next = findNext();
	}
	
	String findNext() {
		if (!_src.hasNext()) return null;
		
		String n = _src.next();
		
		// Recursive, so a long run of rejected elements deepens the stack.
		if (_flt.accept(n)) return n;
		else return findNext();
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
