// Stand-in for de.ixvenia.blockframe.core.state.NioRunStateIo (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.blockframe.core.state;

public class NioRunStateIo {
}
