// Stand-in for de.ixvenia.dtcruinwerk.motion.MotionBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcruinwerk.motion;

public class MotionBlockEntity {
}
