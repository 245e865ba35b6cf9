/*
 * A single callback, fired after the dialog's text has reached the TV.
 */
package interaction;

/**
 * Told when the text dialog has sent its text to the TV.
 */
public interface TextInputCallback {

    void onTextSubmitted();
}
