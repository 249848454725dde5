/*
 * Integrates the function f over [0,1] with an adaptive midpoint rule; f uses the substitution s =
 * -ln t and reads the shared static x and order. For orders 0 to 9, main sweeps x upward from 0 in
 * steps of 0.1. It repeats calculate then split until no segment splits or the sum changes by a
 * relative 1e-6, then prints the result minus e^(-2x). calculate must run before split, because
 * split reads value and segmentValue.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.util.Vector;

/**
 *  Integrates a function
 */
class Integrate {

   /**
    * Each segment is stored as a centre x and a width dx; main starts with two halves that cover
    * [0,1].
    */
   static Vector<Segment> seg = new Vector<Segment>();
   static double[] segmentValue;
   static double lowerBound;
   static double upperBound;
   static double constant;
   
   /**
    * Makes f recompute constant for the current x and order on its next call; main resets it for
    * each order.
    */
   static boolean firstCall = true;
   static boolean converged = false;
   static double value = 0.0;
   static double x = 0.0;
   static int order = 5;

   public static void main( String[] args) {
      try {
      	   LimitedPrintStream theOutput = new LimitedPrintStream("vint.csv");
    	   x = 0.0;
    	   for( int step=0; step<100; step++) {
           System.out.print("\nx="+x);
           theOutput.print("\nx="+x);
       for(order=0; order<10; order++) {
           seg.clear();
           seg.add( new Segment( 0.25, 0.5));
           seg.add( new Segment( 0.75, 0.5));
           value = 0.0;
           // The huge starting value keeps the first pass from counting as converged.
           double oldValue = 1.e30;
           double atol = 1.e-6;
           firstCall = true;
           converged = false;
           while( ! converged) {
              value = calculate();
              converged = split();
              if( Math.abs( 1.0-(value/oldValue)) < atol) converged = true;
              oldValue = value;
           }
           System.out.print( ","+ (value-Math.exp(-2*x)));
           theOutput.print( ","+ (value-Math.exp(-2*x)));
       }
    	   x += 0.1;
    	   }
      } catch(Exception e) {
         e.printStackTrace(System.out);
      }
   }
   static double calculate() {
      double v = 0.0;
      // Midpoint rule: each segment contributes f at its centre times its width.
      segmentValue = new double[seg.size()];
      for( int i=0; i<seg.size(); i++) {
          Segment sg = seg.get(i);
          segmentValue[i] = f( sg.x) * sg.dx;
          v += segmentValue[i];
      }
      return v;
   }
   /** Halves every segment contributing more than its share; true when none was split. */
   static boolean split() {
      int  n = seg.size();
      // Only the first n segments are checked, so halves added here wait for the next pass and
      // segmentValue indexes still line up.
      for( int i=0; i<n; i++) {
          Segment sg = seg.get(i);
          if( (segmentValue[i]/value) > (1.0/n)) {
             sg.dx /= 2.0;
             // E.g. centre 0.25 width 0.5 becomes centre 0.125 width 0.25, and the added segment
             // sits at 0.375, together covering [0,0.25] and [0.25,0.5].
             sg.x -= sg.dx/2.0;
             seg.add( new Segment( sg.x + sg.dx, sg.dx));
          }
      }
      if( seg.size() == n) {
      	return true;
      } else {
      	return false;
      }
   }
   
   /**
    * Halves every segment regardless of its value, and returns true once there are more than 1000
    * segments.
    */
   static boolean split1() {
      int  n = seg.size();
      for( int i=0; i<n; i++) {
          Segment sg = seg.get(i);
             sg.dx /= 2.0;
             sg.x -= sg.dx/2.0;
             seg.add( new Segment( sg.x + sg.dx, sg.dx));
      }
      if( seg.size() > 1000) {
      	return true;
      } else {
      	return false;
      }
   }

   static class Segment {
       double x;
       double dx; 
       Segment( double x, double dx) {
          this.x = x;
          this.dx = dx;
       }
   }
   static double f( double t) {
       if(firstCall) {
          firstCall = false; 
          lowerBound = 0.0;
          upperBound = 1.0;
           // e^-x / order!; e.g. x = 0.5 and order 2 give about 0.303.
           constant = Math.exp(-x)/factorial(order);
       }
       double s = (- Math.log(lowerBound + t * (upperBound - lowerBound)));
       return Math.pow(s,(2*order))/Math.pow((x+s),order) * (upperBound - lowerBound) * constant;
   }
   
   /**
    * Requires x >= 0; int results stay exact only up to 12!, and orders here reach 9.
    */
   static int factorial( int x) {
       if(x==0) return 1;
       if(x==1) return 1;
       return x*factorial(x-1);
   }
}
