package app.remote.protocol;

/**
 * Receives the result of a device command together with the command's code.
 */
public interface ItemComparator {

    int onCommandResult(Object result, Object commandCode);
}
