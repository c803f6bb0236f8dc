package app.ui;

/**
 * Mutable box for one string. Anyone holding the reference can replace mValue after construction.
 */
public class TextHolder {
    public String mValue;

    public TextHolder(String value) {
        mValue = value;
    }
}
