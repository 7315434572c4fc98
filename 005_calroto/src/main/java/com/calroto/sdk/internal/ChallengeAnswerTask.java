/*
 * Sends an identity token in answer to an authentication challenge on a background thread. On the
 * main thread it then either reports a failure to the client or calls the client's authenticate.
 * Only the first params entry is used.
 */
package com.calroto.sdk.internal;

import android.os.AsyncTask;

import com.calroto.transport.auth.SessionAuth;

final class ChallengeAnswerTask extends AsyncTask<ChallengeAnswerTask.ChallengeAnswerParams, Void, ChallengeAnswerTask.ChallengeAnswerResult> {
    private LayerClientImpl client;

    public ChallengeAnswerTask(LayerClientImpl client) {
        this.client = client;
    }

    private static ChallengeAnswerResult answerChallenge(ChallengeAnswerParams... params) {
        ChallengeAnswerParams challengeAnswerParams = params[0];
        ChallengeAnswerResult result = new ChallengeAnswerResult();
        try {
            // Any exception, checked or runtime, is stored in the result rather than escaping
            // doInBackground.
            challengeAnswerParams.authentication.answerChallenge(challengeAnswerParams.identityToken);
        } catch (Exception ex) {
            result.error = ex;
        }

        return result;
    }

    @Override
    protected void onPostExecute(ChallengeAnswerResult result) {
        if (result.error != null) {
            result.error.printStackTrace();
            client.alertAuthenticationError(0, result.error.getMessage());
        } else {
            // Success only means answerChallenge returned without throwing; this task reports no
            // user ID itself.
            client.authenticate();
        }

    }

    @Override
    protected ChallengeAnswerResult doInBackground(ChallengeAnswerParams... params) {
        return answerChallenge(params);
    }

    public static final class ChallengeAnswerParams {
        SessionAuth authentication;
        String identityToken;

        public ChallengeAnswerParams(SessionAuth authentication, String identityToken) {
            this.authentication = authentication;
            this.identityToken = identityToken;
        }
    }

    public static final class ChallengeAnswerResult {
        Exception error;
    }
}
