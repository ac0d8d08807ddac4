// Stand-in for de.ixvenia.dtccore.port.SwingAnimationType (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.port;

/** Swing animation styles of held items. */
public enum SwingAnimationType { NONE, WHACK, STAB }
