/*
 * Exception that, when constructed, prints the keyword with its found and required entry counts.
 */
package Neptune.io;

public class KoffiNotEnoughData extends Exception {

    KoffiNotEnoughData(String keyword, int required, int found) {
        System.out.println("KOFFI keyword " + keyword + " contains " + found + " entries.  " + required + " required.");
    }
}
