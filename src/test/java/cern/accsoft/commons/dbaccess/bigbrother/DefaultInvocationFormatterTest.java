/*
 * Checks how DefaultInvocationFormatter joins a shortened class name and a method name with a dot;
 * the two empty classes serve only for their names.
 */
package cern.accsoft.commons.dbaccess.bigbrother;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Tests of {@link DefaultInvocationFormatter}.
 */
class DefaultInvocationFormatterTest {

    private final InvocationFormatter formatter = new DefaultInvocationFormatter();

    @Test
    void shortensTheClassNameAndFallsBackToTheMethodName() {
        assertEquals("DeviceF.findAll", formatter.format("findAll", DefaultDeviceFinderImpl.class));
        assertEquals("ARE.run", formatter.format("run", DefaultARepositoryExecutor.class));
        // A long method name comes back without the class part, and a null class gives just the
        // method name.
        String longName = "findAllDevicesOfTheWholeAccelerator";
        assertEquals(longName, formatter.format(longName, DefaultDeviceFinderImpl.class));
        assertEquals("findAll", formatter.format("findAll", null));
    }

    private static class DefaultDeviceFinderImpl {
    }

    private static class DefaultARepositoryExecutor {
    }
}
