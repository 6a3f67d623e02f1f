// Stand-in for the media library's holder of the current player and its media details.
package player;

import media.MediaDetails;

public final class PlayerHolder {
    public final Player player = new Player();

    public static final class Player {
        public MediaDetails mediaDetails;
    }
}
