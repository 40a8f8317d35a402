package app.pelmelia.constants;

/** The answer of one API endpoint; index is the endpoint's attempt, for failover. */
public interface CallbackAPI {
    void onSuccess(String result, int statusCode, int index);

    /**
     * The arguments come in a different order than in onSuccess: the index is first.
     */
    void onFailure(int index, int statusCode, String result, Throwable error);
}
