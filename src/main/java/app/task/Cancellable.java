package app.task;

public interface Cancellable {

    /**
     * Set the timeout.
     *
     * @param timeout the timeout
     */
    void setTimeout(long timeout);

    void cancel();

}
