package data;

/**
 * Placeholder for loaded game data (PlayerStats.loader); nothing creates one yet.
 */
public class Loader {
	public void release() {
	}
}
