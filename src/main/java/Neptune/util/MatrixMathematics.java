/*
 * Static arithmetic on Matrix objects: element-wise sum and difference, product, transpose,
 * recursive determinant, cofactors and inverse. The inverse is built from the other methods as the
 * transposed cofactor matrix scaled by one over the determinant. Determinant and cofactor both
 * work on minors built by createSubMatrix. Each method returns a new Matrix.
 */
package Neptune.util;

/**
 * This class contains static methods that support
 * manipulations of Matrix objects.
 */
public class MatrixMathematics {
  /**
   * The constructor is private, so the class is used only through its static methods.
   */
  private MatrixMathematics() {
  }
	public static Matrix transpose(Matrix x) {
		Matrix output = new Matrix(x.getNcols(), x.getNrows());
		for (int i=0; i<x.getNrows(); i++) {
			for (int j=0; j<x.getNcols(); j++) {
				output.setValueAt(j, i, x.getValueAt(i, j));
			}
		}
		return output;
	}
	public static Matrix inverse(Matrix x) throws NoSquareException {
		// Forms the adjugate (transpose of the cofactor matrix) and divides by the determinant;
		// for [[a,b],[c,d]] the result is [[d,-b],[-c,a]] times 1/(ad-bc).
		return transpose(cofactor(x)).multiplyByConstant(1 / determinant(x));
	}
	/**
	 * Determinant by cofactor expansion along the first row.
	 */
	public static double determinant(Matrix x) throws NoSquareException {
		if (!x.isSquare())
			throw new NoSquareException("matrix need to be square.");
		// The empty minor of a 1x1 matrix, whose cofactor is then 1.
		if (x.size() == 0) {
			return 1;
		}
		if (x.size() == 1) {
			return x.getValueAt(0, 0);
		}
		if (x.size() == 2) {
			return (x.getValueAt(0, 0) * x.getValueAt(1, 1) - x.getValueAt(0,
					1)
					* x.getValueAt(1, 0));
		}
		double sum = 0;
		// Expands along row 0 with alternating signs, recursing on each minor one size smaller
		// until the 2x2 formula applies.
		for (int i = 0; i < x.getNcols(); i++) {
			sum += changeSign(i) * x.getValueAt(0, i)
			        * determinant(createSubMatrix(x, 0, i));
		}
		return sum;
	}
	private static int changeSign(int i) {
		if (i % 2 == 0) {
			return 1;
		} else {
			return -1;
		}
	}
	/**
	 * Copies every element except one row and one column into a matrix one smaller each way;
	 * dropping row 0 and column 1 of a 3x3 keeps rows 1,2 and columns 0,2, and r and c start at -1
	 * and advance only on kept entries.
	 */
	public static Matrix createSubMatrix(Matrix x, int excluding_row,
			int excluding_col) {
		Matrix mat = new Matrix(x.getNrows() - 1, x.getNcols() - 1);
		int r = -1;
		for (int i = 0; i < x.getNrows(); i++) {
			if (i == excluding_row)
				continue;
			r++;
			int c = -1;
			for (int j = 0; j < x.getNcols(); j++) {
				if (j == excluding_col)
					continue;
				mat.setValueAt(r, ++c, x.getValueAt(i, j));
			}
		}
		return mat;
	}
	public static Matrix cofactor(Matrix x) throws NoSquareException {
		Matrix mat = new Matrix(x.getNrows(), x.getNcols());
		for (int i = 0; i < x.getNrows(); i++) {
			for (int j = 0; j < x.getNcols(); j++) {
				Matrix minor = createSubMatrix(x, i, j);
				// The product of the two signs is +1 when i+j is even and -1 when it is odd.
				mat.setValueAt(i, j, changeSign(i) * changeSign(j)
						* determinant(minor));
			}
		}
		return mat;
	}

	public static Matrix add(Matrix x, Matrix y) throws IllegalDimensionException {
		if (x.getNcols() != y.getNcols() || x.getNrows() != y.getNrows()) {
			throw new IllegalDimensionException(
					"Two matrices should be the same dimension.");
		}
		Matrix output = new Matrix(x.getNrows(), x.getNcols());
		for (int i = 0; i < x.getNrows(); i++) {
			for (int j = 0; j < x.getNcols(); j++) {
				double value = x.getValueAt(i, j) + y.getValueAt(i, j);
				output.setValueAt(i, j, value);
			}
		}
		return output;
	}
	public static Matrix subtract(Matrix x, Matrix y) throws IllegalDimensionException {
		return add(x, y.multiplyByConstant(-1));
	}

	/**
	 * Each output entry is the dot product of row i of x with column j of y, summed over the
	 * columns of x.
	 */
	public static Matrix multiply(Matrix x, Matrix y){
		Matrix output = new Matrix(x.getNrows(), y.getNcols());
		for (int i = 0; i < output.getNrows(); i++) {
			for (int j = 0; j < output.getNcols(); j++) {
				double sum = 0;
				for (int k = 0; k < x.getNcols(); k++) {
					sum += x.getValueAt(i, k) * y.getValueAt(k, j);
				}
				output.setValueAt(i, j, sum);
			}
		}
		return output;
	}
}
