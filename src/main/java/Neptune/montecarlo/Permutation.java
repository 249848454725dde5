/*
 * Enumerates each increasing sequence of choices distinct indices from 0 to total-1 in
 * lexicographic order; for 7 and 3 that is 35 sequences, 0 1 2 through 4 5 6. next returns
 * previous, the same array every call, and prepares the following sequence in nextOne, so check
 * more before each next.
 */
package Neptune.montecarlo;

public class Permutation {


	private int total;
	private int choices;
	private int[] previous=null;
	private int[] nextOne=null;
	boolean thereAreMore = true;
	int count=0;

	public static void main(String[] args){
		try{
			Permutation perm = new Permutation(7,3);

			int count=0;
			while(perm.more()){
				count++;
				perm.next();
				System.out.println(count+": "+perm.list());
			}
		}
		catch(Exception e){
			e.printStackTrace(System.out);
		}
	}


	public Permutation(int total_, int choices_) throws Exception{
		if(choices_ > total_){
			throw new Exception(" Setup error: Number of choices ("+choices_+
								") exceeds the total length ("+total_+")");
		}
		total = total_;
		choices = choices_;
	}

	public int[] next() throws Exception {

		count++;

		if(previous==null){
			previous = new int[choices];
			nextOne = new int[choices];
			//
			// Initialize to the first sequence
			for(int i=0; i<choices; i++){
				previous[i] = i;
			}
			for(int i=0; i<previous.length; i++) nextOne[i]=previous[i];
			addto(choices-1);
		}
		else{
			for(int i=0; i<previous.length; i++) previous[i]=nextOne[i];
			addto(choices-1);
		}

		return previous;

	}

	private void addto(int recipient ) throws Exception {

		nextOne[recipient]++;

		// Position r may reach at most total-choices+r; overflowing carries to the position before
		// and resets this one just above it, so 0 1 6 becomes 0 2 3. Overflow at position 0 ends
		// the enumeration.
		if(nextOne[recipient] == total+recipient-choices+1){
			if(recipient==0) thereAreMore=false;
			else {
				addto(recipient-1);
				nextOne[recipient]=nextOne[recipient-1]+1;
			}
		}
	}

	public String list(){
		StringBuffer line = new StringBuffer();
		
		for(int i=0; i<choices; i++){
			line.append(previous[i]+" ");
		}
		
		return line.toString();
	}


	public boolean more(){
		return thereAreMore;
	}
	

}
