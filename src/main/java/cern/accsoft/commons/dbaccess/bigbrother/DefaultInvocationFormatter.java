package cern.accsoft.commons.dbaccess.bigbrother;

/**
 * Default invocation formatter used by {@link BigBrotherInterceptor}. Modify the signature by making some character transformations in order
 * to have it inside the 32-char range.
 *
 */
public class DefaultInvocationFormatter implements InvocationFormatter {

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(String methodName, Class<?> targetClass) {
        // now shorten the method name if possible
        if (targetClass == null) {
            // Without a class the raw method name is used unshortened.
            return methodName;
        }

        // Example: "DefaultDeviceFinderImpl" becomes "DeviceF", so "findAll" gives
        // "DeviceF.findAll" (15 chars).
        String className = targetClass.getSimpleName()
                .replace("Default", "").replace("Impl", "")
                .replace("Finder", "F")
                .replace("Persister", "P")
                .replace("Repository", "R")
                .replace("Executor", "E");
        // Over 32 chars falls back to the bare method name, which itself may still exceed 32.
        String result = className + "." + methodName;
        // return the method name if the transformed name is too long.
        return (result.length() <= DefaultBigBrotherExecutor.SIGNATURE_MAX_SIZE) ? result : methodName;
    }
}
