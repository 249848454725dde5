/*
 * Reads doubles "a" and "b" from a Koffi built on "test.inp" and prints them, or any exception
 * with its stack trace.
 */
package Neptune.io;

class Test{
    public static void main(String[] args) {
try{
    Koffi hoo = new Koffi("test.inp");
    double aaa = hoo.readDouble("a");
    double bbb = hoo.readDouble("b");
    System.out.println(" a = "+aaa+", b = "+bbb);
}catch(Exception e){
    System.out.println(" Error found. "+e.toString());
    e.printStackTrace();
}
}
}
