/*
 * Scores how alike strings are from their Levenshtein edit distance and uses that score to pick
 * the closest candidates to an input. LD computes the edit distance, and
 * calculateSimilarityBetweenStrings turns it into a score from 0 to 1. contactFiltering ranks
 * candidates by 1 minus that score and keeps those within contactThres. calculateSimilarity
 * averages the score over every pair in a list. One shared instance comes from get().
 */
package com.selnoren.scanner.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Distance {
	/**
	 * Returns the smallest of the three edit costs compared in LD.
	 */
	private int Minimum(int a, int b, int c)                            
	{                                                                   
		int mi;                                                           
			                                                                
		mi = a;                                                           
		if (b < mi) {                                                     
			mi = b;                                                         
		}                                                                 
		if (c < mi) {                                                     
			mi = c;                                                         
		}                                                                 
		return mi;                                                        
	}
	
	/**
	 * Applies the same ranking and cut-off as contactFiltering, including contactThres.
	 */
	public int appFiltering(String raw, String[] cand, String[] res,
			Double[] dis, int maxReturns) {
		return contactFiltering(raw, cand, res, dis, maxReturns);
	}

    /**
     * Fills res and dis with up to maxReturns candidates in ascending distance and returns how
     * many were written; when given, both arrays need at least maxReturns slots. Spaces are
     * ignored when comparing: "Jon Smith" against "John Smith" has distance 1 and similarity 16/17
     * ≈ 0.94, so its key is ≈ 0.06 and it is kept. The stored text keeps its spaces.
     */
    public int contactFiltering(String raw, String[] cand, String[] res, Double[] dis, int maxReturns){
        // A TreeMap keeps keys ascending, so iteration goes from most to least similar; candidates
        // with equal scores share one list in input order.
        TreeMap<Double, ArrayList<String>> disMap = new TreeMap<Double, ArrayList<String>>();
        raw = raw.replace(" ", "");
        for(String c : cand){
            String cc = c.replace(" ", "");
            Double key = 1.0 - calculateSimilarityBetweenStrings(raw, cc);
            ArrayList<String> val = disMap.get(key);
            if(val == null){
                val = new ArrayList<String>();
                disMap.put(key, val);
            }
            val.add(c);
        }
        //gather the first maxReturns records to return
        Integer num = 0;
        Iterator<Map.Entry<Double, ArrayList<String>>> it = disMap.entrySet().iterator();
        // A null array is replaced by a local one so the loop can still run; the caller then gets
        // only the count.
        if(res == null){
            res = new String[maxReturns];
        }
        if(dis == null){
            dis = new Double[maxReturns];
        }
        while(it.hasNext() && num < maxReturns){
            Map.Entry<Double, ArrayList<String>> entry = it.next();
            // Keys rise, so the first key above 0.2 (similarity below 0.8) ends the scan.
            if(entry.getKey() > Distance.contactThres){ //exclusion
                break;
            }
            ArrayList<String> val = entry.getValue();
            // num counts across all lists, so a group of ties may be cut partway once maxReturns
            // is reached.
            for(Integer ii = 0; ii < val.size() && num < maxReturns; ++num, ii++){
                res[num] = val.get(ii);
                dis[num] = entry.getKey();
            }
        }
        return num;
    }

	/**
	 * Uses a dynamic-programming table where d[i][j] is the edit distance between the first i
	 * characters of s and the first j of t, using (n+1)*(m+1) ints. Each cell takes the cheapest
	 * of delete, insert or substitute, and substitution is free when the characters match. For
	 * example, kitten and sitting give 3.
	 */
	public int LD(String s, String t)                                 
	{                                                                   
	/*Param : string to compare to s*/                              
	/*Param : compare string t*/                                    
	/*Returns: Levenshtein distance between s and t*/       
			                                                                
	int d[][];                            /*matrix*/                
	int n;                                /*length of s*/           
	int m;                                /*length of t*/           
	int i;                                /*iterates through s*/    
	int j;                                /*iterates through t*/    
	char s_i;                             /*ith character of s*/    
	char t_j;                             /*jth character of t*/    
	int cost;                             /*cost*/                  
			                                                                
	/*Step 1*/                                                      
			                                                                
	n = s.length ();                                                  
	m = t.length ();                                                  
	// An empty string is as many insertions away as the other string's length, so no table is
	// needed.
	if (n == 0) {                                                     
		return m;                                                       
	}                                                                 
	if (m == 0) {                                                     
		return n;                                                       
	}                                                                 
	d = new int[n+1][m+1];                                            
			                                                                
	/*Step 2*/                                                      
			                                                                
	for (i = 0; i <= n; i++) {                                        
		// Fills the first column and row, because the distance from a prefix to the empty string
		// is the prefix's length.
		d[i][0]=i;                                                      
	}                                                                 
			                                                                
	for (j = 0; j <= m; j++) {                                        
		d[0][j]=j;                                                      
	}                                                                 
			                                                                
	/*Step 3*/                                                      
			                                                                
	for (i = 1; i <= n; i++) {                                        
			                                                                
		s_i = s.charAt (i - 1);                                         
			                                                                
		/*Step 4*/                                                    
			                                                                
		for (j = 1; j <= m; j++) {                                      
			                                                                
			t_j = t.charAt (j - 1);                                       
			                                                                
			/*Step 5*/                                                  
			                                                                
			if (s_i == t_j) {                                             
				cost = 0;                                                   
			}                                                             
			else {                                                        
				cost = 1;                                                   
			}                                                             
			                                                                
			/*Step 6*/                                                  
			                                                                
			d[i][j] = Minimum (d[i-1][j]+1, d[i][j-1]+1, d[i-1][j-1] + cost);
		}                                                               
	}                                                                 
			                                                                
	/*Step 7*/                                                      
			                                                                
	return d[n][m];                                                   
	}

    /**
     * Takes the mean similarity over every unordered pair, so 3 items give 3 pairs; fewer than two
     * items give 0.
     */
    public double calculateSimilarity(List<String> ideas) {
    	double ret = 0;
    	int count = 0; double sum = 0;
    	for(int i=0; i<ideas.size()-1; i++){
    		String s1 = ideas.get(i);
    		for(int j=i+1; j<ideas.size(); j++){
    			String s2 = ideas.get(j);
    			sum += calculateSimilarityBetweenStrings(s1, s2);
    			count++;
    		}
    	}
    	if(count > 0)
    		ret = sum/count;
    	return ret;
    }

    /**
     * The score is 2 × (longer length − distance) / (sum of lengths). For kitten and sitting,
     * distance 3 and longer length 7 give 2×4/13 ≈ 0.615; identical strings give 1.
     */
    public double calculateSimilarityBetweenStrings(String s1, String s2){
    	int distance = LD(s1, s2);
    	int x = (s1.length() > s2.length() ? s1.length() : s2.length()) - distance;
    	return ((double)(x*2))/(s1.length() + s2.length());
    }
    
    /**
     * Lazily creates the single instance; the constructor is private, so this is the only way to
     * get one.
     */
    public static Distance get(){
    	if(mInst == null)
    		mInst = new Distance();
    	return mInst;
    }
    
    private Distance(){}
    
    private static Distance mInst = null;
    /**
     * The maximum distance the filtering methods keep, which means a similarity of at least 0.8.
     */
    static final Double contactThres = 0.2;
    static final Double appThres = 0.2;
}
