// Stand-in for Facebook's Android SDK 3 (a sign-in service; not served here): runs requests off the
// main thread and calls their callbacks on it.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {
    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    @Override
    protected List<Response> doInBackground(Void... params) {
        List<Response> responses = new ArrayList<Response>();
        for (Request request : requests) {
            responses.add(request.executeAndWait());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<Response> responses) {
        for (int i = 0; i < requests.length; i++) {
            if (requests[i].getCallback() != null) {
                requests[i].getCallback().onCompleted(responses.get(i));
            }
        }
    }
}
