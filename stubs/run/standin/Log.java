/*
 * The print-and-record log every stand-in TV keeps (runs and tests only): each line it gets is printed
 * as "<name> stand-in <address>: <line>" and recorded for the stand-in's received() and await().
 */
package standin;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class Log {
    private final String prefix;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** @param name how the stand-in calls itself, e.g. "Roku" */
    Log(String name, String address) {
        prefix = name + " stand-in " + address + ": ";
    }

    /** Prints the line without recording it. */
    void print(String line) {
        System.out.println(prefix + line);
    }

    /** Prints the line and records it. */
    void record(String line) {
        print(line);
        received.add(line);
    }

    BlockingQueue<String> received() {
        return received;
    }

    /** Takes recorded lines until {@code line} arrives; false if it does not within the time. */
    boolean await(String line, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            if (line.equals(received.poll(left, TimeUnit.MILLISECONDS))) {
                return true;
            }
        }
        return false;
    }
}
