// Stand-in for the media library's ComponentHolder type.
package player;

public class ComponentHolder {
}
