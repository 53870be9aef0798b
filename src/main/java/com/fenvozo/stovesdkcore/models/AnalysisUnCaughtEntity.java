/*
 * Holds one crash record that is filled field by field through setters. It has no getters, so
 * outside code can read its values only through reflection-based serialization such as Gson.
 */
package com.fenvozo.stovesdkcore.models;

/**
 * A crash saved by StoveUncaughtExceptionHandler and sent on the next initialize.
 */
public class AnalysisUnCaughtEntity {
    private String exception;
    private String message;
    private String stack_trace;
    private String thread;
    private long occurred_at;
    private String game_version;

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStack_trace(String stack_trace) {
        this.stack_trace = stack_trace;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public void setOccurred_at(long occurred_at) {
        this.occurred_at = occurred_at;
    }

    public void setGame_version(String game_version) {
        this.game_version = game_version;
    }
}
