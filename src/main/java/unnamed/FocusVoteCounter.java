/*
 * Tallies counts and votes for ten slots and picks a winning slot; selectBest runs findPeak first,
 * so maxCount and totalCounts are refreshed before the votes are compared.
 */
package unnamed;

final class FocusVoteCounter {

	int[] counts, votes;
	double[] scores;
	int maxCount, maxVotes, totalCounts,  prevIndex, peakIndex, resultIndex, sumVotes;
	double topScore;

	FocusVoteCounter()
	{
		counts = new int[10];
		scores = new double[10];
		votes = new int[10];
		for(int i = 0; i < 10; i++)
		{
			counts[i] = 0;
			scores[i] = -100;
			votes[i] = 0;
		}
		topScore = -100000;
		prevIndex = -1;
		maxCount = -1;
		maxVotes = -1;
		totalCounts = 0;
		sumVotes = 0;
		resultIndex = -1;
		peakIndex = -1;
	}

	/**
	 * Returns the first slot with the most votes, so votes {0,3,5,5,...} give slot 2; it returns
	 * -1 when no vote is positive, and leaves the top and total votes in maxVotes and sumVotes.
	 */
	final int selectBest() {
		
		resultIndex = -1;
		
		findPeak();

		maxVotes = 0;
		sumVotes = 0;
		for(int i = 0; i < 10; i++)
		{
			if(votes[i] > maxVotes)
			{
				resultIndex = i;
				maxVotes = votes[i];
				
			}
			else if(counts[i] > maxCount)
			{
				if(votes[i] == maxVotes)
				{
					resultIndex = i;
					maxVotes = votes[i];
				}
			}
			sumVotes += votes[i];

		}
		
		return resultIndex;
	}


	
	/**
	 * peakIndex is the first slot with the highest count, or -1 if all are zero. totalCounts sums
	 * the counts.
	 */
	final int findPeak()
	{
		
		peakIndex = -1;
		maxCount = 0;
		totalCounts = 0;
		
		for(int i = 0; i<10; i++)
		{
			if(counts[i] > maxCount)
			{
				maxCount = counts[i];
				peakIndex = i;
			}
			
			totalCounts += counts[i];
		}
		
		return peakIndex;
	}
	
}
