// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
