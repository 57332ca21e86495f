package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * How the player reaches remote tracks. Its ordinal travels as the PLAYER_TYPE extra of the
 * AudioService intents and broadcasts.
 */
public enum PlayerType {
	/** Remote tracks are played straight from the network. */
	STREAM
}
