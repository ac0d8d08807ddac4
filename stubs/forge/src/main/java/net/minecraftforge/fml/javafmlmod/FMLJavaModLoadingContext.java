// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
