// Stand-in for the audio record plug-in's second result handler.
package com.llfbandit.record.methodcall;

public interface SecondResultHandler {
    void onResult(Object value);
}
