/*
 * Answers an authentication challenge with the identity token carried in Args, as a SimpleTask
 * whose result type is Void, so success yields null. Any exception from answerChallenge is
 * replaced by a LayerException of type UNKNOWN with a fixed message.
 */
package com.calroto.sdk.internal.tasks;

import com.calroto.execution.task.SimpleTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.auth.Authentication;

public class AnswerTask extends SimpleTask {

    public AnswerTask(SimpleTask.CompleteCallback callback, Args args) {
        super(callback, args);
    }

    @Override
    protected final Object runTask(Object args) throws Exception {
        return answerChallenge((Args) args);
    }

    private static Void answerChallenge(Args args) throws Exception {
        try {
            args.authentication.answerChallenge(args.identityToken);
        } catch (Exception e) {
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not answer challenge");
        }

        return null;
    }

    public static class Args {

        private final Authentication authentication;
        /**
         * Handed unchanged to Authentication.answerChallenge.
         */
        private final String identityToken;

        public Args(Authentication authentication, String identityToken) {
            this.authentication = authentication;
            this.identityToken = identityToken;
        }
    }
}
