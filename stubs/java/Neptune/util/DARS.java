package Neptune.util;

/**
 * Stand-in for the DARS add-in that the Editor's DARS menu item runs on a .dars file. The add-in
 * is an optional outside program (the Editor catches NoClassDefFoundError around the call) and
 * what it does is not in this code, so this stand-in hands the text back unchanged.
 */
public class DARS {
    public static String dars(String text) {
        return text;
    }
}
