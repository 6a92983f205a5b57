package util;

import java.util.Random;

public class MathUtils {
    private static final Random random = new Random();

    /**
     * A random whole number between min and max, both ends included; the ends may come in either order
     */
    public static int randomInt(int min, int max) {
        int low = Math.min(min, max);
        int high = Math.max(min, max);
        // The bound of nextInt is exclusive, so the +1 makes high itself a possible result.
        return low + random.nextInt(high - low + 1);
    }
}
