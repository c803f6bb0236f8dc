package app.ui;

/**
 * Mutable box for one string. Anyone holding the reference can replace value after construction.
 */
public class TextHolder {
    public String value;

    public TextHolder(String value) {
        this.value = value;
    }
}
