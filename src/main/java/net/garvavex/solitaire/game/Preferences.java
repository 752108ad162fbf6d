package net.garvavex.solitaire.game;

/**
 * Where a game keeps its settings and its saved position. Puts are valid only between edit() and
 * commit().
 */
public interface Preferences
{
	String getString(String name, String defaultValue);
	void putString(String name, String value);
	void putInt(String name, int value);
	int getInt(String name, int defaultValue);
	void commit();
	void edit();
}
