/*
 * Exception that prints a fixed notice to standard output when constructed.
 */
package Neptune.io;

public class NoKoffiOutputFile extends Exception{

    NoKoffiOutputFile(){
        System.out.println("No KOFFI output file has been defined using openOutput");
    }
}
