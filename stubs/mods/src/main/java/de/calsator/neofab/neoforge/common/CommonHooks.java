// Stand-in for de.calsator.neofab.neoforge.common.CommonHooks (outside code that cannot be had here); members as the pack calls them.
package de.calsator.neofab.neoforge.common;

public class CommonHooks {
}
