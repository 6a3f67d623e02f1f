// Stand-in for a plug-in callback that receives one value from the channel.
package listeners;

public interface ValueListener {
    void onChannelResult(Object value);
}
