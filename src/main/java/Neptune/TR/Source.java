/*
 * Abstract supplier of starting particle states; subclasses build each new TRState.
 */
package Neptune.TR;

public abstract class Source {
    public abstract TRState chooseSource();
}
