package com.obsarex.scan.impl;

import com.obsarex.scan.util.TermVector;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.TermFreqVector;

/**
 * Term vector combining several documents' vectors into one by summing per-term frequencies.
 */
public class GroupTermVector extends DocumentTermVector implements TermVector {

	public GroupTermVector(IndexReader r){
		super(r);
	}

	public GroupTermVector(TermFreqVector[] tfvs, IndexReader r){
		super(r);
		setTermFreqVectors(tfvs,null,null,0);
	}

	// norm is an array of weights for each term vector. For instance a term in tfvs[0] will be multiplied by norm[0]
	public GroupTermVector(TermFreqVector[] tfvs, IndexReader r,float[] norm){
		super(r);
		setTermFreqVectors(tfvs,norm,null,0);
	}

	public GroupTermVector(TermFreqVector[] tfvs, IndexReader r, float[] norm, Set<String> boostedTerms, float boostFactor){
		super(r);
		setTermFreqVectors(tfvs,norm,boostedTerms,boostFactor);
	}

	/**
	 * Null entries in tfvs are skipped; norm, if given, must have one entry per vector.
	 */
	public void setTermFreqVectors(TermFreqVector[] tfvs,float[] norm, Set<String> boostedTerms,float boostFactor){
		super.setTermFreqVector(new GroupTermFreqVector(tfvs,norm,boostedTerms,boostFactor));
	}
	
	// this class is simply meant to store in memory the group vector. Always use GroupTermVector class to access it.
	static class GroupTermFreqVector implements TermFreqVector{
		TreeMap<String,Integer> termsMap=new TreeMap<String,Integer>();
		String[] terms;
		int[] freqs;

		public GroupTermFreqVector(TermFreqVector[] tfvs, float[] norm, Set<String> boostedTerms, float boostFactor){
			for(int i=0;i<tfvs.length;i++){
				if(tfvs[i]!=null){
					int[] freqs=tfvs[i].getTermFrequencies();
					String[] terms=tfvs[i].getTerms();
					for(int j=0;j<tfvs[i].size();j++){
						String term=terms[j];
						int f=freqs[j];
						// Scaled frequencies are rounded, so small norms can round a count to 0,
						// dropping that contribution.
						if(norm!=null)
							f=Math.round(norm[i]*f);
						if(boostedTerms!=null && boostedTerms.contains(term)){
							f=Math.round(f*boostFactor);
						}
						// Zero counts are skipped so no term is stored with a zero frequency.
						if(f!=0){
							Integer n=termsMap.get(term);
							if(n==null){
								termsMap.put(term,f);
							}
							else{
								termsMap.put(term,f+n);
							}
						}
					}
				}
			}
			// terms come out of the TreeMap sorted, as required by the binary search in indexOf
			terms=new String[termsMap.size()];
			freqs=new int[termsMap.size()];
			int n=0;
			for(Map.Entry<String,Integer> me : termsMap.entrySet()){
				terms[n]=me.getKey();
				freqs[n++]=me.getValue();
			}
		}

		/**
		 * The group vector belongs to no single field.
		 */
		public String getField() {
			return null;
		}

		public int size() {
			return terms.length;
		}

		public String[] getTerms() {
			return terms;
		}

		public int[] getTermFrequencies() {
			return freqs;
		}

		public int indexOf(String term) {
			return Arrays.binarySearch(terms, term);
		}

		/**
		 * Not supported; always returns null.
		 */
		public int[] indexesOf(String[] terms, int start, int len) {
			return null;
		}

	}

}
