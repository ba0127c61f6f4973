/*
 * Lets a caller receive one string result through onResult.
 */
package app.renmevel;

public interface ResultCallback {



    public void onResult(String result);


}
