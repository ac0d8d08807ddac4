// Stand-in for de.ixvenia.b7arsenal.client.anim.GunAnimator (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.b7arsenal.client.anim;

public class GunAnimator {
}
