/*
 * Exception carrying the keyword that was not found, which toString places in a fixed sentence;
 * its constructor is visible only inside Neptune.io.
 */
package Neptune.io;

public class KoffiKeywordNotFound extends Exception {

    public String keyword;

    KoffiKeywordNotFound(String uhoh) {
        keyword = uhoh;
    }

    public String toString() {
        return new String(" KOFFI keyword " + keyword + " not found.");
    }

    public static void main(String[] args) {
        KoffiKeywordNotFound foo = new KoffiKeywordNotFound("test");

    }
}
