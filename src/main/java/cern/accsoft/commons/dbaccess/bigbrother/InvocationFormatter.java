package cern.accsoft.commons.dbaccess.bigbrother;

/**
 * Formats the method signature to display inside the db.
 *
 */
public interface InvocationFormatter {
    /**
     * Formats a method invocation signature.
     *
     * @param methodName the method name.
     * @param targetClass the class on which the method has been declared on
     * @return the formatted method signature.
     */
    String format(String methodName, Class<?> targetClass);
}
