package com.obsarex.scan.util;

import java.util.SortedMap;

/**
 * A set of terms with numeric weights, with a sorted map view in either order, a size and a
 * similarity score against another vector.
 */
public interface TermVector {
	abstract public String[] getTerms();
	abstract public double getTermWeight(String term);
	abstract public SortedMap<String, Number> getSortedTermVectorMap(boolean decreasing_order);
	abstract public int getSize();

	abstract public double getSimilarity(TermVector tv);
}
