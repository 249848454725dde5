package Neptune.io;

/**
 * Thrown when a length is written in neither FT nor IN.
 * The message is printed at construction time and is not stored as the exception message.
 */
public class NotFTIN extends Exception {

    /**
     * Nothing is passed to Exception, so getMessage() returns null; the text only reaches standard
     * output.
     */
    NotFTIN(String text) {
        System.out.println("Length " + text + " contains neither FT nor IN.");
    }
}
