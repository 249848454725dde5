package Neptune.montecarlo;

import java.util.Scanner;

public class Simplex {
	int ncolumns, nrows;
	static Scanner sc = new Scanner(System.in);
	double[][] tableau;
	boolean[] isBasic, isNeeded;
	double minimum;
	double[] x;
	boolean print = true;
	double[][] pli;
	double[] mom; // Order of required moments.  For example,  mom[4] = 0.1  means that x^4 should have an expectation of 0.1
	
	/* Solve an "ordinary" problem of the type
	 
	 w = max cx  s.t. Ax <= b
	 
	 for n variables and r equality constraints.
	 
	 The relationship to the "standard" problem, assumed by the Simplex code, is as follows:
	 
	 w = -minimum; y = -x;  then -min c y  s.t. Ay + I s = b, y,s >= 0
	 => max  c y  s.t. Ay + I s = b, y,s >= 0.
	 
	 */
	


	public static void main(String[] args)  {
		try {
		

		// w = max cx  s.t. Ax <= b  
		// Alternatively, min cx  s.t. -Ax >= -b

		
		double[][] aMatrix = {
				{3,2,1},
				{2, 5,3}
		};
		double[] b = {
				10,15	};
		double[] c = {
				-2,-3,-4	};
		
		Simplex s = new Simplex(aMatrix, b, c, aMatrix, b);
		s.print();
		}  catch (Exception e1)  {
			e1.printStackTrace(System.out);;
			}
		return;
		
}
	
	Simplex(double[][] a, double[] b, double[] c, double[][] p, double[] m) throws Exception {
		// a = A matrix with n columns and r rows  (one row of constraints per column)
		// b = b vector with length r
		// c = c vector with length n
		// mom is the vector of power law moments required to be reproduced.
		// pli is the power law index for each desired moment
		// x = solution vector, with length n
		// ncolumns = n; nrows = r; minimum = min(w)
		// Even if you are looking for a max
		// tableau = Simplex structure
		
		pli = p; mom = m; // Note that i index is in terms of x components in range 1..n, not 0..(n-1)
		nrows = a.length;
		
		if(c.length != a[0].length) throw new Exception("Setup error: Objective vector (c) has length " + c.length +
					", which is not equal to the number of columns in the A matrix, " + a[0].length);
		if(b.length < nrows || (a.length < nrows)) throw new Exception("Setup error: b vector  has length " + b.length +
				" and the number of rows in the A matrix is " + a.length + ".  These are not long enough for the desired number of rows: " + nrows); 
		ncolumns = a[0].length;
		isNeeded = new boolean[nrows+2];
		for(int i=0; i < isNeeded.length; i++) isNeeded[i] = true;
		isNeeded[0] = false;
		isNeeded[1] = false;
		for(int i=2; i < isNeeded.length; i++) isNeeded[i] = true;
		// Row 0 is the phase-I objective, row 1 the real objective and rows 2 onward the
		// constraints. Columns 0 and 1 mark the two objective rows, columns 2..n+1 hold the
		// variables, the next r columns are artificial unit columns, and the last column is the
		// right-hand side. For n=3, r=2 this gives 4 x 8.
		tableau = new double[nrows +2][ncolumns + nrows + 3];
		tableau[0][0] = 1;
		tableau[1][1] = 1;
		// The objective is stored negated, so c = {-2,-3,-4} from main becomes 2, 3, 4 in row 1.
		for(int j=0; j < c.length; j++)  tableau[1][j+2] = -c[j];
		for(int i=0; i<nrows; i++) {
			for(int j=0; j < ncolumns; j++) {
				tableau[i+2][j+2] = a[i][j];
			}
		}
		for(int i=0; i<nrows; i++) {
			tableau[i+2][tableau[0].length-1] = b[i];
		}
		for(int j=0; j < nrows; j++) {
			tableau[0][j+ncolumns+2] = -1.;
			tableau[j+2][j+ncolumns+2] = 1;
		}
		if(print) printArray(" Tableau ", tableau);
		if(print) checkMoments(1);
		tableau = phaseI();
		if(print) printArray(" After collapse ", tableau);
		if(print) checkMoments(2);
		findBasic();
		phaseII();
		if(print) printArray(" Final tableau ", tableau);

		interpretResults(0);
		if(print) checkMoments(0);
		if(print) print();
	}
		void interpretResults(int printed) {

		double[] xpart = new double[ncolumns];
		minimum = tableau[0][tableau[0].length-1];
		for(int j=0; j < ncolumns; j++) {
			// Column is j+2, or j+1 once phaseI has dropped its objective row and column
			xpart[j] = extract(j + tableau.length - nrows);
		}
		x = xpart;
	}
		
	double extract(int j) {
		// Extract the result of the j^th column in the Simplex
		// Return 0, if this column holds anything other than zeros and ones,
		// and -1 if it holds no one at all
		// j runs from 0 to tableau[0].length-1
		// Note:  This j is the actual column number, counting from zero.

		int column = -1;
		for(int i=0; i< tableau.length; i++) {
			// Any entry other than 0 or 1 makes the variable read as 0. With several 1s, the last
			// such row wins.
			if(tableau[i][j] != 0 && tableau[i][j] != 1) return 0;
			if(tableau[i][j] == 1) {
				column = i; 
			}
		}
		return column == -1 ? -1 : tableau[column][tableau[0].length-1];		
	}
		
	double[][] phaseI() throws Exception {
		phaseIPriceOut();
		if(print) printArray(" After initial price out", tableau);
		if(print) checkMoments(1);
		// desired-1 is the row index the next pivot should fill. The value 3 means row 2, the
		// first constraint row.
		int desired = 3;  // Desired change in active columns in a pivot 
		System.out.println(" Desired is " + desired);
		int imax=findBasic();
		// Repeats while the highest basic column index is at least ncolumns.
		while(imax >= ncolumns) {
			int ipc = -1;
			try {
				ipc = findPivotColumn1(desired);
			while(desired-1 < isNeeded.length && !isNeeded[desired-1]) {
				desired++;
			}
				System.out.println(" Desired is now " + desired);
		}	catch (Exception e) {
			// No pivot column exists with a new column to be filled
			e.printStackTrace(System.out);
				break;
		}
			if(print) System.out.println("  Pivot col is " + (ipc+1));
			
			int ipr = findPivotRow(ipc);
			if(print) System.out.println("  Pivot row is " + (ipr+1) + " = " + tableau[ipr][ipc]);
			pivot(ipr, ipc);

			if(print) printArray(" After pivot ", tableau);
			if(print) checkMoments(1);
			imax=findBasic();

		}
	
		// Keeps rows 1 onward, columns 1..n+1 and the right-hand side, so 4 x 8 becomes 3 x 5 for
		// n=3, r=2. The old real objective row becomes row 0.
		double[][] tnew = new double[tableau.length-1][tableau[0].length-1-nrows]; // Drop the first row and column and the slack columns.  
		// So will have r+1 rows and n+2 columns
		
		for(int i=1; i<tableau.length; i++) {
			for(int j=1; j<ncolumns+2; j++) {
				tnew[i-1][j-1] = tableau[i][j]; 
			}
			tnew[i-1][tnew[0].length-1] = tableau[i][tableau[0].length-1];
		}
		
		return tnew;
	}
		
	void phaseII() throws Exception {
		if(print) System.out.println(" PhaseII called");		
		 int ncol = -1;
		 while(true) {
			 findBasic();
			 ncol = -1;
			 try {
				 ncol = findPivotColumn2();
			 }	catch (Exception e) {
				// findPivotColumn throws an error if it fails
				 return;
			 }
			 
			if(print) System.out.println("  Pivot col is " + (ncol+1));
			int ipr = findPivotRow(ncol);
			if(print) System.out.println("  Pivot row is " + (ipr+1) + " = " + tableau[ipr][ncol]);
			pivot(ipr, ncol);

			if(print) printArray(" After pivot ", tableau);
			if(print) checkMoments(0);
		}

	}
	
	void pivot(int row, int col) {
		// The flag is cleared for every column with a 1 in the pivot row before that row is
		// rescaled.
		for(int i=0; i < tableau[0].length; i++) if(isBasic[i] && tableau[row][i] == 1) isBasic[i] = false;
		double pivotm = tableau[row][col];
		// pivotm is positive here, since findPivotRow only picks rows with a positive entry in
		// col.
		for(int j=0; j<tableau[0].length; j++) tableau[row][j] /= pivotm;
		for(int i=0; i<tableau.length; i++) {
			if(i == row) continue;
			double m = tableau[i][col];
			for(int j=0; j<tableau[0].length; j++) {
				tableau[i][j] -= m*tableau[row][j];
			}
		}
		isBasic[col] = true;
	}
	
	int findPivotRow(int col) throws Exception {
		// Minimum ratio test over the constraint rows.
		int min = -1; double datum = 1e30;
		int i = tableau.length - nrows;
		for(int i1 = i; i1 < tableau.length; i1++) {
			// Only positive pivot entries and non-negative right-hand sides take part, so a row
			// with a zero right-hand side can be chosen.
			if(tableau[i1][col] <= 0 || tableau[i1][tableau[0].length-1] < 0) continue;		
			double quant = tableau[i1][tableau[0].length-1]/tableau[i1][col];			
			if(quant < datum) {min= i1; datum = quant;}
		}
		if(min==-1) {
			throw new Exception(" In findPivotRow: None found");
		}
		
		return min;
	}
	
	int findPivotColumn1(int desired) throws Exception {
		int[] bestRow = new int[tableau[0].length];
		System.out.print(" Still needed: ");
		for(int j=0; j < isNeeded.length; j++) if(isNeeded[j]) System.out.print((j+1) + " ");
		System.out.println("  (end)");
		int count = 0;
		System.out.println(" tableau[0].length " + tableau[0].length);
		// In the constructor's layout colmax equals n+3, so the scan covers columns 1..n+3 (1..6
		// for n=3), which reaches the first artificial columns.
		int colmax = (tableau[0].length - tableau.length + 2);
		for(int j=1; j < ( 1 +colmax); j++) {
			// Face the not basic columns.
			if(isBasic[j] || tableau[0][j] <= 0 ) continue;
			if(!isBasic[j]) {
				// Column j+1 not basic
				bestRow[j] = findPivotRow(j);
				if(print) System.out.println(" Best " + (j+1) + " " + (bestRow[j]+1));
				// A column whose ratio test lands on the row still wanted is taken at once, and
				// that row is marked filled.
				if(bestRow[j] == desired-1) {isNeeded[bestRow[j]] = false; return j; }
				count++;
			}
		}
		if(count==0) {
			throw new Exception(" In findPivotColumn: None found");
		}
		for(int j=0; j<bestRow.length; j++) {
			// Finally check if the best does fill a requirement
			if(isNeeded[bestRow[j]]) {
				isNeeded[bestRow[j]] = false;
				if(print) System.out.println(" 2 Found one!");
				if(print) System.out.println(" No longer need " + (bestRow[j]+1));
				return j;
			}
		}
		for(int j=0; j<bestRow.length; j++) {
			if(bestRow[j] != 0) {
				if(print) System.out.println(" 2 Found one!");
				if(print) System.out.println(" No longer need " + (bestRow[j]+1));
				return j;
			}
		}
	
		return -1;
		}
	
	int findPivotColumn2() throws Exception {
		for(int j=1; j<tableau[0].length-1; j++) {
			// Face the not basic columns.  Do not remove column 1.
			if(isBasic[j] || tableau[0][j] <= 0) continue;
			return j;
		}
		throw new Exception(" In findPivotColumn: None found");
	}
	
	void phaseIPriceOut() {
		
		for(int j=0; j<nrows; j++) {
			for(int i=0; i<tableau[0].length; i++) {
				// Adding every constraint row cancels the -1 under each artificial column, so row
				// 0 becomes the column sums of A and of b. For the example in main these are 5, 7,
				// 4 and a right-hand side of 25.
				tableau[0][i] += tableau[j+2][i];
				
			}
		}
	}

	
	static void printArray(String s, double x[][]) {
		int r = x.length; // rows
		System.out.print("\n\n\n\n\n");
		String ppp = "";
		for(int i=0; i < s.length(); i++) ppp += " ";
		System.out.print(ppp + "  ");
		for(int j=0; j < x[0].length; j++) {
			System.out.printf(" %1$7d", j+1);
			}
		System.out.println("");
		for(int i=0; i< x.length; i++) {
			System.out.printf(s + " %1$2d %2$7.3f", i+1, x[i][0]);
			for(int j=1; j < x[0].length; j++) {
				System.out.printf(" %1$7.3f", x[i][j]);
				}

			System.out.println(" ");
		}
	}
	
	
	void printBasicColumns() {
		System.out.print(" Basic columns are now:");
		for(int i=0; i < tableau[0].length; i++) {if(isBasic[i]) System.out.print(" " + (i+1));}
		System.out.println(" ");
	}
	
	void print() {
		System.out.printf(" Minimum is %1$12.5f \n  at (", minimum);
		for(int i=0; i < x.length; i++) {
			System.out.printf("%1$8.5f", x[i]);
			if(!(i== x.length -1)) System.out.print(",");
		}
		System.out.println(")");
	}
	
	int findBasic() {
		int last = -1;
		isBasic = new boolean[tableau[0].length];
		for(int j=0; j < ncolumns; j++)isBasic[j] = false;
		// Column 0 and the right-hand side column are never marked basic. Row 0 is left out of the
		// test, and a column counts only if all its entries are 0 or 1 and they sum to 1 within
		// 1e-4.
		for(int j=1; j<tableau[0].length-1; j++) {
			boolean isBasicCandidate = true;
			double sum = 0;
			// Test criteria
			for(int i=1; i < tableau.length; i++) {
				sum += tableau[i][j];
				if(tableau[i][j] != 0 && (tableau[i][j] != 1)) isBasicCandidate = false;
			}
			isBasic[j] = isBasicCandidate;
			if(Math.abs(sum-1) > .0001) isBasic[j] = false;
			if(isBasic[j] && j > last) last = j;
		}
		if(print) printBasicColumns();
		// Returns -1 when no column is basic.
		return last;
	}
	
	double[] getX() {
		return x;
	}

	void checkMoments(int printed)  {
		interpretResults(printed); // Sets x from the current tableau.
		double sum;
		printVector(" x ", x);
		for(int i=0; i < nrows; i++) {
			sum = 0;
			for(int j=0; j < ncolumns; j++) {
				// pli needs at least nrows rows of ncolumns entries, and mom at least nrows
				// entries.
				sum += x[j]*pli[i][j];			
			}
			System.out.printf(" Moment of order %1$3d is %2$12.8f vs %3$12.8f\n", i, sum, mom[i]);
		}
	}
	
	static void printVector(String string, double[] aCol) {
		int ncolumns = aCol.length;

		for(int i=0; i< ncolumns; i++) {
			System.out.printf(string + " %1$3d   %2$12.5e\n", i, aCol[i]);
			}
	}
}
