/*
 * Running this task always fails with AbstractMethodError, and stubAction always throws
 * NullPointerException.
 */
package ads;

import android.os.AsyncTask;

public class StubIntegerTask extends AsyncTask<Void, Integer, Integer> {

  @Override
  protected Integer doInBackground(final Void... params) {
    throw new AbstractMethodError();
  }

  public void stubAction() {
    throw new NullPointerException();
  }
}
