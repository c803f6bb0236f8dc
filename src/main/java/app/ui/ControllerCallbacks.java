package app.ui;

/**
 * Holds the AdManager that FreeKeyCodeThread reads through owner; the class declares no methods of
 * its own.
 */
public class ControllerCallbacks implements r1.n_2 {
    public final AdManager owner;

    public ControllerCallbacks(AdManager owner) {
        this.owner = owner;
    }
}
