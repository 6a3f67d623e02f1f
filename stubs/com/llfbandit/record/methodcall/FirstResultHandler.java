// Stand-in for the audio record plug-in's first result handler.
package com.llfbandit.record.methodcall;

public interface FirstResultHandler {
    void onResult(Object value);
}
