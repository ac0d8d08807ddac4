// Stand-in for com.ixnovik.prologue.game.Station (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.prologue.game;

public class Station {
}
