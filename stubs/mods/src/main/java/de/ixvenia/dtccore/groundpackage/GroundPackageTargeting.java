// Stand-in for de.ixvenia.dtccore.groundpackage.GroundPackageTargeting (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.groundpackage;

public class GroundPackageTargeting {
}
