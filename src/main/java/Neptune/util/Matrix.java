/*
 * Holds a row-major grid of doubles with its row and column counts. It offers element access,
 * scaling, transposition, column extraction, printing, and a copy with a leading column of ones. A
 * matrix can also be loaded from a named list of numbers read through Koffi. Inversion,
 * multiplication, addition and subtraction pass this object to static methods of
 * MatrixMathematics, which build and return new Matrix objects.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

/**
 *  This class models a Matrix and insulates multiple Matrix
 *  manipulations including multiplication, multiplication by a constant, addition,
 *  subtraction, transposition and inversion. The actual math
 *  is done by the MatrixMathematics class, which works independently
 *  of this class.
 */

public class Matrix {
	private int nrows;
	private int ncols;
	private double[][] data;
	/**
	 * Keeps the given array itself, not a copy, so later changes to it show through; the column
	 * count comes from the first row.
	 */
	public Matrix(double[][] array) {
		data = array;
		nrows = array.length;
		ncols = array[0].length;
	}
	public Matrix(int nrows, int ncols) {
		this.nrows = nrows;
		this.ncols = ncols;
		data = new double[nrows][ncols];
	}
  public Matrix(Koffi file, String name, int nrows) throws Exception {
    this.nrows = nrows;
    double x[] = file.readDoubles(name);
    // Integer division sets the column count; for example 7 numbers with nrows 2 give ncols 3, the
    // check fails, and the message lists only the first 6 numbers.
    ncols = x.length/nrows;
    if (x.length != nrows*ncols) {
      StringBuffer err = new StringBuffer();
      err.append("Input from keyword "+name+" does not come out evenly for "+nrows+"x"+ncols+" matrix:\n");
      int k=0;
      for (int i=0;i<nrows;i++) {
        for (int j=0;j<ncols;j++) {
          err.append(x[k]+" ");
          k++;
        }
        err.append("\n");
      }
      throw new Exception("\nError: "+err.toString());
    }//bad input
    data = new double[nrows][ncols];
		int k=0;
    // Fills row by row, so consecutive input values run across a row.
    for (int i=0;i<nrows;i++) {
      for (int j=0;j<ncols;j++) {
        data[i][j]=x[k];
        k++;
      }//j
    }//i
  }

	public int getNrows() {
		return nrows;
	}
	/**
	 * Changes only the stored count, not the array, and the loops in this class then use the new
	 * value.
	 */
	public void setNrows(int nrows) {
		this.nrows = nrows;
	}
	public int getNcols() {
		return ncols;
	}
	public void setNcols(int ncols) {
		this.ncols = ncols;
	}
	/**
	 * Returns the backing array, so writes to it change this matrix.
	 */
	public double[][] getValues() {
		return data;
	}
	public void setValues(double[][] values) {
		data = values;
	}
	public void setValueAt(int i, int j, double value) {
		data[i][j] = value;
	}
	public double getValueAt(int i, int j) {
		return data[i][j];
	}

	public boolean isSquare() {
		return (nrows == ncols) ? true : false;
	}

	/**
	 * Returns the side length for a square matrix and -1 otherwise.
	 */
	public int size() {
		if (isSquare())
			return nrows;
		else
			return -1;
	}


	public Matrix multiplyByConstant(double k) {	
		Matrix output = new Matrix(nrows, ncols);
		for (int i=0; i<nrows; i++) {
			for (int j=0; j<ncols; j++) {	
				output.setValueAt( i, j , data[i][j]*k );
			}
		}
		return output;
	}

	/**
	 * Builds a copy one column wider whose column 0 is all 1 and whose other columns are the
	 * originals shifted right by one; for example row [4,5] becomes [1,4,5].
	 */
	public Matrix insertColumnWithValue1() {
		Matrix m = new Matrix(getNrows(),getNcols()+1);
		
		for (int i=0; i<m.getNrows(); i++) {
			for (int j=0; j<m.getNcols(); j++) {

								if (j==0) {
										m.setValueAt( i, j , 1 );
								} else {
										double v = getValueAt(i,(j-1));
										m.setValueAt( i, j , v );
								}
			}
		}
		return m;
	}
	
  public void print(String title) {
    // Only the header depends on ncols; a matrix with zero columns prints no header.
    if (ncols==1) System.out.println("\n Vector "+title+":\n");
    if (ncols >1) System.out.println("\n Matrix "+title+":\n");
    int ii=0;
    for (int i=0;i<nrows;i++) {
      for (int j=0;j<ncols;j++) {
        System.out.print(data[i][j]+" ");
      }
      System.out.println("");
    }//i
  }
  public void print(LimitedPrintStream out, String title) {
    if (ncols==1) out.println("\n Vector "+title+":\n");
    if (ncols >1) out.println("\n Matrix "+title+":\n");
    int ii=0;
    for (int i=0;i<nrows;i++) {
      for (int j=0;j<ncols;j++) {
        out.print(data[i][j]+" ");
      }
      out.println("");
    }//i
  }

	public double[] getColumn(int colIndex) {
		double[] column = new double[nrows];
		for (int i=0; i<nrows; i++) {
			column[i] = getValueAt(i, colIndex);
		}
		return column;
	}
	public Matrix getMatrixColumn(int colIndex) {
		Matrix column = new Matrix(nrows, 1);
		for (int i=0; i<nrows; i++) {
			column.setValueAt(i, 0, getValueAt(i, colIndex));
		}
		return column;
	}
	/**
	 * Inverse, product, difference and sum each return a new matrix and leave this one unchanged.
	 */
	public Matrix inverse() throws Exception {
		return MatrixMathematics.inverse(this);
	}

	public Matrix multiply(Matrix another) throws Exception {
		return MatrixMathematics.multiply(this, another);
	}

	public Matrix subtract(Matrix another) throws Exception {
		return MatrixMathematics.subtract(this, another);
	}
	public Matrix add(Matrix another) throws Exception {
		return MatrixMathematics.add(this, another);
	}
	public Matrix transpose() {
		Matrix output = new Matrix(ncols, nrows);
		for (int i=0; i<nrows; i++) {
			for (int j=0; j<ncols; j++) {
				output.setValueAt(j, i, data[i][j]);
			}
		}
		return output;
	}
}
