package fr.evdaro.quranmp3;

/**
 * How the player gets its tracks: by streaming them.
 */
public enum PlayerType
{
	/**
	 * Its name is the value stored under the PLAYER_TYPE preference.
	 */
	STREAM
}
