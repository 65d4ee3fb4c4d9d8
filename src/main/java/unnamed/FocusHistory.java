package unnamed;

import java.util.Vector;

final class FocusHistory {

	double minScore, minLimit, topScore;
	double[] scores, weights, thresholds;
	int bestCount, bestIndex, prevIndex, secondIndex, lastIndex;
	Vector history;
	int[] counts;
	double bestScore;
	Vector samples;

	
	/**
	 * Ten slots. Thresholds start at -100, the other arrays at 0, and indices at -1 for none.
	 */
	FocusHistory()
	{
		int i;
		
		samples = new Vector();
		history = new Vector();
		counts = new int[10];
		scores = new double[10];
		weights = new double[10];
		thresholds = new double[10];
		for(i = 0; i < 10; i++)
		{
			counts[i] = 0;
			scores[i] = 0;
			weights[i] = 0;
			thresholds[i] = -100;
		}
		topScore = -100000;
		lastIndex = -1;
		bestCount = -1;
		bestScore = -100000;
		bestIndex = -1;
		prevIndex = -1;
		minScore = 100000;
		secondIndex = -1;
		minLimit = 100000;
	}
	
	/**
	 * Returns the slot with the highest count, the earlier slot on ties unless lastIndex is tied.
	 * With all counts zero it returns lastIndex, or -1 when lastIndex is -1. bestCount ends
	 * holding the highest count.
	 */
	final int getBestIndex()
	{
		int j = -1;
		
		bestCount = 0;
		
		for(int i = 0; i < 10; i++)
		{
			if(counts[i] > bestCount)
			{
				bestCount = counts[i];
				j = i;
			}
			else if(counts[i] == bestCount)
			{
				// On a tie prefer the last used index
				if(lastIndex == i)
				{
					bestCount = counts[i];
					j = i;
				}
			}
		}
		
		return j;
	} 

	


	
}
