package Neptune.util;

/** Exception for when a matrix inverse is taken of a non-square matrix */
public class NoSquareException extends Exception {
  public NoSquareException() {}
  /**
   * Thrown by MatrixMathematics.determinant, and so reached through cofactor and inverse.
   */
  public NoSquareException(String msg) {super(msg);}
}//NoSquareException
