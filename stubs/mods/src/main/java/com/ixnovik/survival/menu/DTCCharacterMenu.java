// Stand-in for com.ixnovik.survival.menu.DTCCharacterMenu (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.menu;

public class DTCCharacterMenu {
}
