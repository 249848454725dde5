package Neptune.montecarlo;

/** Descrete PDF of integers starting at non-zero "initial" value.
 */
public class IntegerPDF extends DiscretePDF {
/* Usage: IntegerPDF PDF = new IntegerPDF(double[] width, int start);
 *        
 */
  /** start value.
   */
   int initial;
  
  public static void main(String[] x) {
    try {
      double[] width = {4, 2, 4};
      IntegerPDF integerPDF = new IntegerPDF(width, 1);
      integerPDF.print();
      
      // Debug test choose.
      double s1 = 0;
      double s2 = 0;
      int NT = 10000;
      for (int it=0; it<NT; it++) {
        double r = integerPDF.choose(Math.random());
        s1 += r;
        s2 += r*r;
      }
      s1 /= NT;
      // Standard error of the mean: sqrt(variance / NT), with variance taken as the mean of r
      // squared minus the mean squared.
      s2 = Math.sqrt(s2/NT - s1*s1)/Math.sqrt(NT);
      System.out.printf("Total %1$12.5f +/- %2$12.5f\n", s1, s2);
    } catch (Exception e) {
      System.out.println(e.toString());
    }
  }
  
  public IntegerPDF() {
  }

  /** Constructor, initialize PDF
   * @param  width  width array of each pdf value. One key for each element.
   * @param  start  start value.
   * @throws Exception 
   */
  public IntegerPDF(double[] width, int start) throws Exception {
    initial = start;
// Consecutive integers from start as endpoints.
    endpoint = new double[width.length];
    for (int i=0; i<width.length; i++) {
      // Endpoints are consecutive integers from start; width {4,2,4} with start 1 gives endpoints
      // 1, 2, 3.
      endpoint[i] = i + start;
    }
// Copy pdf.
    pdf = new double[width.length];
    // Element-by-element copy, so later changes to the caller's width array do not reach pdf.
    for (int i=0; i<pdf.length; i++) {
      pdf[i] = width[i];
    }
// Compute the total weight.
    count = pdf.length;
    sum   = complete(); 
  }
}
