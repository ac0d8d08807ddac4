// Stand-in for de.ixvenia.dtcfurniture.api.power.PowerLink (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.api.power;

public class PowerLink {
}
