/*
 * Tests ClampedCounter: the counter helper configures each counter with an initial value, a min
 * and a max, and every check asserts that configure, setValue, add and reset keep the value within
 * that range.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClampedCounterTest {
    private ClampedCounter counter(int initial, int min, int max) {
        ClampedCounter c = new ClampedCounter();
        c.configure(initial, min, max);
        return c;
    }

    @Test public void configureClampsTheInitialValue() {
        // The initial value 5 lies above the max 3, so configure stores 3.
        assertEquals(3, counter(5, 0, 3).getValue());
    }

    @Test public void setValueClampsToBothBounds() {
        ClampedCounter c = counter(0, -2, 10);
        assertEquals(10, c.setValue(11));
        assertEquals(-2, c.setValue(-3));
        assertEquals(4, c.setValue(4));
    }

    @Test public void addClampsTheSum() {
        ClampedCounter c = counter(8, 0, 10);
        // 8 + 5 = 13 passes the max 10, so add returns 10; then 10 - 25 = -15 is raised to the min
        // 0.
        assertEquals(10, c.add(5));
        assertEquals(0, c.add(-25));
    }

    @Test public void resetRestoresTheInitialValue() {
        ClampedCounter c = counter(4, 0, 10);
        c.add(3);
        c.reset();
        assertEquals(4, c.getValue());
    }
}
