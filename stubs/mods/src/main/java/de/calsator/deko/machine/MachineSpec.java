// Stand-in for de.calsator.deko.machine.MachineSpec (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.machine;

public class MachineSpec {
}
