package callback;

public interface ChoiceCallback {

    /**
     * "yes" when the last pending item is taken, "no" otherwise.
     */
    void onChoice(String choice);
}
