// Stand-in for de.ixvenia.dtcfurniture.api.power.PowerConfig (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.api.power;

public class PowerConfig {
}
