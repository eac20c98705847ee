/*
 * Weights a document's terms by TF-IDF against an open index and compares documents by cosine
 * similarity. It holds a Lucene term frequency vector with its terms and counts, and reads the
 * document count once at construction. Each computed term weight is cached until a new vector is
 * set. The weights feed both the sorted map of positive-weight terms and getSimilarity, which
 * accepts any TermVector.
 */
package com.obsarex.scan.impl;

import com.obsarex.scan.Property;
import com.obsarex.scan.util.TermVector;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.TermFreqVector;

public class DocumentTermVector implements TermVector {
  IndexReader _r=null;
  
  TermFreqVector _tfv;
  String[] terms = new String[0];
  int[] freqs = new int[0];
  int numDocs;
  int numTerms = 0;

  public DocumentTermVector(TermFreqVector tfv, IndexReader r){
    this(r);
    setTermFreqVector(tfv);
  }

  /**
   * numDocs is read only here, so every weight uses the index size at construction.
   */
  protected DocumentTermVector(IndexReader r){
    _r=r;
    numDocs=_r.numDocs();
  }
  
  /**
   * A null vector leaves the previous terms in place (empty at construction), all weighing 0.
   */
  public void setTermFreqVector(TermFreqVector tfv){
    _tfv=tfv;
    // The cache must be cleared because cached weights came from the previous vector's
    // frequencies.
    weightsCache.clear();
    if(tfv!=null){
      terms = _tfv.getTerms();
      freqs = _tfv.getTermFrequencies();
      numTerms = terms.length;
    }
  }
  
  /**
   * The result is sqrt(freq) × (ln(numDocs/(docFreq+1)) + 1). For example, freq 4, docFreq 9 and
   * numDocs 100 give 2 × (ln 10 + 1) ≈ 6.61.
   */
  public double calcTFIDF(int freq, int docFreq){
    double tf = Math.sqrt(freq);
    double idf = Math.log(((double) numDocs) / (docFreq + 1)) + 1.0;
    return tf * idf;
  }

  public String[] getTerms() {
    return terms;
  }
  
  HashMap<String,Double> weightsCache=new HashMap<String,Double>();

  public double getTermWeight(String term){
    Double o=weightsCache.get(term);
    if(o!=null)
      return o;
    else{
      double w = 0;
      // Terms not in this vector weigh 0. Document frequency is counted in the TEXT field, and a
      // term found in only one document keeps weight 0.
      int i = _tfv != null ? _tfv.indexOf(term) : -1;
      if (i >= 0) {
        int tf=freqs[i];
        // An IOException is printed and returns 0 without caching, so the lookup is tried again
        // next time.
        try {
          int df = _r.docFreq(Property.TEXT.getLuceneTerm(term));
          w = 0;
          if(df > 1)
            w = calcTFIDF(tf, df);
          weightsCache.put(term,new Double(w));
          return w;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return 0;
    }
  }
  
  public int getSize() {
    return numTerms;
  }

  TreeMap<String, Number> _sorted=null;
  boolean _asc=false;
  
  public SortedMap<String, Number> getSortedTermVectorMap(boolean asc) {
    _asc=asc;
    // Weights are compared descending unless _asc is set, and each comparison reads the weight
    // through the cache.
    _sorted=new TreeMap<String, Number>(new Comparator<Object>(){
      public int compare(Object o1, Object o2) {
        int c=(_asc?1:-1)*Double.compare(getTermWeight((String)o1), getTermWeight((String)o2));
        // terms with equal weight are ordered by name so that none of them is dropped
        return c!=0 ? c : ((String)o1).compareTo((String)o2);
      }
    });
    try {
      for(int i=0;i<terms.length;i++){
        double w=getTermWeight(terms[i]);
        // Zero-weight terms are left out, so the map can hold fewer entries than getSize.
        if(w > 0)
          _sorted.put(terms[i],new Double(w));
      }
    } catch (Exception e){
      e.printStackTrace();
    }
    return _sorted;
  }

    /**
     * This is the cosine of the two weight vectors over the union of their terms. For example,
     * {a:1, b:1} against {a:1} gives 1/√2 ≈ 0.707. The result is 0 when either vector has no
     * positive weight.
     */
    public double getSimilarity(TermVector tv) {
    double sum1 = 0;
    double sum2 = 0;
    double sum3 = 0;
    
    Set<String> union = new HashSet<String>();
    union.addAll(Arrays.asList(getTerms()));
    union.addAll(Arrays.asList(tv.getTerms()));
    for(String t : union) {
      double tfidf1 = getTermWeight(t);
      double tfidf2 = tv.getTermWeight(t);
      sum1 += tfidf1 * tfidf2;
      sum2 += tfidf1 * tfidf1;
      sum3 += tfidf2 * tfidf2;
    }
    double div = Math.sqrt(sum2*sum3);
    if(div == 0)
      return 0;
    else
      return sum1 / div;
  }

}
