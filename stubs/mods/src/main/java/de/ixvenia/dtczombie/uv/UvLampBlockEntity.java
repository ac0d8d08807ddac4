// Stand-in for de.ixvenia.dtczombie.uv.UvLampBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.uv;

public class UvLampBlockEntity {
}
