// Stand-in for de.ixvenia.dtcdecor.spec.BlockSpec (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcdecor.spec;

public class BlockSpec {
}
