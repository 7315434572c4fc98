package com.calroto.transport.messaging;

public class TransportException extends Exception {
    StatusCode mCode;
    
    public TransportException(StatusCode code) {
        super(code.toString());
        this.mCode = code;
    }
    
    public TransportException(StatusCode code, String reason) {
        super(code.toString() + ": " + reason);
        this.mCode = code;
    }
    
    public StatusCode getCode() {
        return mCode;
    }
}
