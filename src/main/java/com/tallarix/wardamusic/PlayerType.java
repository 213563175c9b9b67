package com.tallarix.wardamusic;

/**
 * How the player gets its tracks.
 */
enum PlayerType {
	STREAM
}
