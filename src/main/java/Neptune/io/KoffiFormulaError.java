/*
 * Exception carrying the formula text, which toString wraps in angle brackets after a fixed KOFFI
 * label; only Neptune.io code can construct it.
 */
package Neptune.io;

public class KoffiFormulaError extends Exception  {

    public String formula;

    KoffiFormulaError(String name) {
        formula = name;
    }

    public String toString() {
        return new String(" KOFFI formula error in formula: <" + formula + ">");
    }

    public static void main(String[] args) {
        KoffiFormulaError foo = new KoffiFormulaError("test");

    }
}
