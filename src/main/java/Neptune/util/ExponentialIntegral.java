/*
 * Evaluates the exponential integral E_n(x). Order 1 uses a fifth-degree polynomial minus ln x for
 * x up to 1, and a rational function times e^-x / x above 1. Each higher order calls ExpInt for
 * the order below and applies a recurrence. main prints E_5 for x from 0 to 2 in steps of 0.1.
 */
package Neptune.util;

/**
 *  Computes the exponential integral E_n(x) by a polynomial approximation
 *  for order 1 and upward recurrence for higher orders.
 */
class ExponentialIntegral {

    public static void main( String[] args) {
       try {
          System.out.println(" test");
          for(double x=0.0; x<2.01; x+=0.1) {
             System.out.println(" x "+x+" "+ExpInt( 5,x));
          }
       } catch(Exception e) {
          e.printStackTrace(System.out);
          System.out.println( e.toString());
       }
    }
    /**
     * Coefficients c0..c5, lowest power first, of the polynomial used for order 1 when x <= 1.
     */
    static double Coefficients[] = {-0.57721566,0.99999193,-0.24991055,0.05519968,-0.00976004,0.00107857};
    static double aCoefficients[] = {8.5733287401,18.059016973,8.6347608925,0.2677737343};
    static double bCoefficients[] = {9.5733223454,25.6329561486,21.0996530827,3.9584969228};
    static double ExpInt( int order, double x) throws Exception {
       double returnValue = 0.0;
       if(order < 1) {
          throw new Exception(" Error in ExpInt: Order<1 not allowed");
       }
       if( order == 1) {
          double value;
          if( x <= 1.0) {
             double sum = Coefficients[5];
             // Horner's rule: starting from c5, this builds c0 + c1*x + ... + c5*x^5.
             for( int i=4; i>-1; i--) {
                sum = sum*x + Coefficients[i];
             }
             // At x = 0 the log term makes E_1 infinite; higher orders skip the x*E_{n-1} term
             // there.
             value = sum - Math.log(x);
          } else {
          	double numerator = 1.0;
          	double denominator = 1.0;
          	// Both quartics are monic, e.g. numerator = x^4 + a0*x^3 + a1*x^2 + a2*x + a3.
          	for( int i=0; i<4; i++) {
          		numerator = numerator*x + aCoefficients[i];
          		denominator = denominator*x + bCoefficients[i];
          	}
          	value = numerator/denominator / x * Math.exp(-x);
          }
          return value;
       } else {
          // Recurrence E_n = (e^-x - x*E_{n-1})/(n-1); at x = 0, order 5 gives 1/4 = 0.25.
          return (Math.exp(-x)-(x == 0.0 ? 0.0 : x* ExpInt(order-1,x)))/(order-1.0);
       }
    }
}
