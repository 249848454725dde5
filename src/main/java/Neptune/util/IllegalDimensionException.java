package Neptune.util;

/** Exception to be thrown when an operation is given operands
 * of incompatible dimensions.
 */
public class IllegalDimensionException extends Exception {

    /**
     * Use the message constructor to say which dimensions disagreed.
     */
    public IllegalDimensionException() {
    }

    public IllegalDimensionException(String message) {
        super(message);
    }
}
