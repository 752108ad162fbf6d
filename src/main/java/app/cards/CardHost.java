package app.cards;

/**
 * The screen that hosts a game; KlondikeGame reads its settings and saved game through it.
 */
public interface CardHost {
}
