// Stand-in for tv.danmaku.ijk.media.player.IjkLibLoader (ijkplayer): loads the player's native libraries.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}
