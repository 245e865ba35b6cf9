/*
 * Pointer control: moves and scrolls by a distance, given as two numbers or a PointF, plus KeyCode
 * moves that release ends.
 */
package capability;

import android.graphics.PointF;

public interface MouseControl extends Capability {
    void move(double dx, double dy);

    void move(PointF distance);

    void move(KeyCode keyCode);

    void scroll(double dx, double dy);

    void scroll(PointF distance);

    void release(KeyCode keyCode);
}
