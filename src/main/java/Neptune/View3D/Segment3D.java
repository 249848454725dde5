package Neptune.View3D;

import Neptune.io.LimitedPrintStream;

class Segment3D {
  // A compressed form of distinct lines/segments of the plan form

  int first, second;                         
  float xcenter;      // x component of center
  float width;       // width of segment

    Segment3D(int first, int second) {
	this.first = first; this.second = second;   
   }

  Segment3D() {} // default constructor

    void print(LimitedPrintStream ps) {
	ps.ff(" @iiii @iiii ", first, second);
    }

  /**
   * Prints only the first count entries; a count above the array length throws.
   */
  static void printArray(Segment3D [] segs,int count){
    LimitedPrintStream ps=new LimitedPrintStream(System.out);
    ps.ffln(" ");
    for(int i=0; i< count; i++){
        ps.ff("\n Segment " +i+":");
	segs[i].print(ps);
    }
   }
   public static void main(String[] args) {
    Segment3D test=  new Segment3D(0,1);
	test.print(new LimitedPrintStream(System.out));
   }

}// end Class Segment3D
