// Stand-in for net.neoforged.fml.loading.FMLEnvironment (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
