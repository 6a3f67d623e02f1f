// Stand-in for the Flutter embedding's method result; keeps what was answered for the caller.
package messaging;

import channel.CallResult;

public final class ReplyingResult implements CallResult {
    public boolean answered;
    public boolean implemented;
    public Object value;

    @Override
    public void success(Object value) {
        this.answered = true;
        this.implemented = true;
        this.value = value;
    }

    @Override
    public void notImplemented() {
        this.answered = true;
        this.implemented = false;
        this.value = null;
    }
}
